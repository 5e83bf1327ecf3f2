package jp.co.belvotor.eeatsdk;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Gives a 2xx answer's body as text; any other status is logged with the URL and thrown.
 */
public class ResponseHandler extends BasicResponseHandler {

	private final String url;

	public ResponseHandler(EeatTracker tracker, String url) {
		this.url = url;
	}

	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		try {
			return super.handleResponse(response);
		} catch (HttpResponseException e) {
			EeatLogger.e("status " + e.getStatusCode() + ": " + url);
			throw e;
		}
	}
}
