package eeafstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for the EEAF measurement server, an ad service that is not rebuilt here. It answers
 * /first with the given status, flag and debug, every other path with an empty 200, and hands on
 * the path and query of each request.
 * Run: java stubs/eeafstub/EeafServer.java PORT STATUS FLAG DEBUG
 */
public class EeafServer {

	public static HttpServer start(int port, String status, String flag, String debug, Consumer<String> requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			requests.accept(request);
			byte[] body = (request.startsWith("/first")
					? "{\"status\":\"" + status + "\",\"flag\":\"" + flag + "\",\"debug\":\"" + debug + "\"}"
					: "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], System.out::println);
		System.out.println("EEAF stand-in listening on " + args[0]);
	}
}
