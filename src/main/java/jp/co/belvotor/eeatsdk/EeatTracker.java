/*
 * Reports install (CPI), action (CPA) and daily-active conversions. It does so by opening a
 * tracking URL in a browser, passing it to a registered Handler, or issuing a plain HTTP GET. The
 * routing depends on flags kept in the private SharedPreferences file "eeafRequestPreference":
 * request_send, cpi_done, brws_flag, cp_point, dau_date and ad_init. sendConversion is the main
 * entry: for cp "0" with no first request yet, it fetches a JSON reply whose status picks the CPI
 * path; for any other cp, brws_flag picks between a GET and a browser-off report. The static
 * status field records the last path taken.
 */
package jp.co.belvotor.eeatsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import jp.co.belvotor.eeatsdk.builder.BrowserOffUrlBuilder;
import jp.co.belvotor.eeatsdk.builder.CpaUrlBuilder;
import jp.co.belvotor.eeatsdk.builder.CpiUrlBuilder;
import jp.co.belvotor.eeatsdk.builder.DauUrlBuilder;
import jp.co.belvotor.eeatsdk.builder.FingerprintUrlBuilder;
import jp.co.belvotor.eeatsdk.builder.FirstRequestUrlBuilder;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * EEAF 計測タグ SDK
 * 
 */
public class EeatTracker{

	//型
	public static ConversionType status;

	/**
	 * Receives fingerprint URIs through postUri; setHandler must be called before the fingerprint
	 * path runs, since it starts out null.
	 */
	private Handler handler;

	/**
	 * Formats the current date as year-month-day, so each calendar day yields one string for the
	 * DAU comparison in isNewDay.
	 */
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Milliseconds, set by loadTimeout from the app's meta-data before requests are built.
	 */
	private int timeout = 0;

	private HttpParams params = null;

	@SuppressLint("UseSparseArrays") private Map<Integer, String> errMap = new StatusMap(this);


	/**
	 * Builds the HTTP parameters once, from a throwaway DefaultHttpClient, and reuses them for
	 * every requestUrl call. Because the result is cached, the timeout is whatever loadTimeout had
	 * set at the first call.
	 */
	private HttpParams getParams(){
		if (this.params == null){
			DefaultHttpClient client = new DefaultHttpClient();

			this.params = client.getParams();
			HttpConnectionParams.setSocketBufferSize(this.params, 4096);
			HttpConnectionParams.setConnectionTimeout(this.params, this.timeout);
			HttpConnectionParams.setSoTimeout(this.params, this.timeout);
			HttpProtocolParams.setVersion(this.params, HttpVersion.HTTP_1_1);
		}
		return this.params;
	}


	/**
	 * Targets the stock browser activity explicitly only when NetworkUtils.useDefaultBrowser
	 * agrees and that class can be loaded; otherwise a generic ACTION_VIEW intent lets the system
	 * pick. FLAG_ACTIVITY_NEW_TASK is set because the context need not be an Activity.
	 */
	private void openUri(Context context, Uri uri) {

		EeatLogger.d("request uri: "+uri.toString());
		if(NetworkUtils.useDefaultBrowser(context)){
			if(isClassAvailable("com.android.browser.BrowserActivity")){
				EeatLogger.d("android default browser is exist");
				Intent intent = new Intent();
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(uri);
				intent.setAction(Intent.ACTION_VIEW);

				context.startActivity(intent);
			} else {
				EeatLogger.d("android default browser is not exist");
				startViewIntent(context, uri);
			}
		} else {
			startViewIntent(context, uri);
		}
	}

	/**
	 * brws_flag later decides the CPA route: true sends a GET through sendCpaRequest, false sends
	 * a browser-off report.
	 */
	private void setBrowserFlag(Context context, Boolean flag){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("brws_flag", flag);
		editor.commit();
	}

	private void startViewIntent(Context context, Uri uri){
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.setData(uri);
		context.startActivity(myIntent);
	}

	/**
	 * A ClassNotFoundException is swallowed, so a missing class simply yields false.
	 */
	private boolean isClassAvailable(String cname){
		Class clz = null;

		try{
			clz = Class.forName(cname);
		}catch(ClassNotFoundException e){

		}
		return clz != null;
	}

	private void saveCpPoint(Context context, String cp){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cp_point", cp);
		editor.commit();
	}

	/**
	 * Success only means requestUrl returned a non-null body; here oid is passed to setCpPoint,
	 * not a stored cp point.
	 */
	private boolean sendBrowserOffRequest(Context context, String cp, String oid, int sales) {
		BrowserOffUrlBuilder builder = new BrowserOffUrlBuilder(context);
		String browserOffUrl = builder.setCp(cp).setCpPoint(oid).setSales(sales).build();
		String response = requestUrl(browserOffUrl);
		EeatLogger.d("BrowerOFF:"+browserOffUrl);
		return response != null;
	}

	private void loadTimeout(Context context){
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo app;
		try {
			app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// This reads the "timeout" meta-data value in milliseconds, and uses 5000 when the key
			// or all meta-data is absent.
			timeout = app.metaData == null ? 5000 : app.metaData.getInt("timeout", 5000);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name also falls back to the 5000 ms default.
			timeout = 5000;
		}
	}

	private boolean isRequestSent(Context context) {
		SharedPreferences prefs = getPreferences(context);

		return prefs.getBoolean("request_send", false);
	}

	/**
	 * Defaults to true, so a CPA sent before any CPI step takes the GET route.
	 */
	private boolean getBrowserFlag(Context context) {
		SharedPreferences prefs = getPreferences(context);

		return prefs.getBoolean("brws_flag", true);

	}

	/**
	 * Holds the "flag" value from the first request's reply, or "0" if no CPI step stored one.
	 */
	private String getCpPoint(Context context) {
		SharedPreferences prefs = getPreferences(context);

		return prefs.getString("cp_point", "0");
	}

	private void setRequestSent(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("request_send", true);
		editor.commit();
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("eeafRequestPreference", Context.MODE_PRIVATE);
	}

	/**
	 * Any exception, such as a null or non-JSON reply or a missing key, is logged and turns into
	 * false. The CPI branches otherwise return true whatever happens, while the CPA branches
	 * return the result of their request.
	 */
	public Boolean sendConversion(Context context, String cp, String oid, int sales){
		loadTimeout(context);
		boolean sent = true;

		try{
			EeatLogger.d("eeaf send conversion started");
			if((!isRequestSent(context)) && (cp.equals("0"))){
				EeatLogger.d("first request");

				// Marked before the request is made, so DAU reporting is enabled even if the first
				// request then fails.
				setCpiDone(context);

				FirstRequestUrlBuilder firstUrlBu = new FirstRequestUrlBuilder(context);
				String firstUrl = firstUrlBu.build();
				String response = requestUrl(firstUrl);
				EeatLogger.e("debug_mode "+firstUrl);
				// The reply must hold string values under status, flag and debug; a missing key
				// throws and ends in false.
				JSONObject json = new JSONObject(response);
				String str_status = json.getString("status");
				String str_flag = json.getString("flag");

				String str_debug = json.getString("debug");
				// A nonzero debug value, e.g. "1", switches EeatLogger to debug mode; "0" turns it
				// off. A non-integer value throws.
				if (Integer.parseInt(str_debug) != 0) {
					EeatLogger.setDebugMode(context, true);
				} else {
					EeatLogger.setDebugMode(context, false);
				}

				EeatLogger.d("Response : " + response);
				EeatLogger.d("Status :" + str_status);
				EeatLogger.d("flag:" + str_flag);

				// Recorded only after the reply has been parsed. A failed first request is
				// therefore retried on the next cp "0" call, while a successful one sends later
				// calls to the CPI_NO_FIRST_REQUEST branch.
				setRequestSent(context);

				// Status "1" opens the CPI URL in a browser, "2" does fingerprinting plus the
				// browser, and any other value sends a server-side browser-off report.
				if (str_status.equals("1")) {
					sendCpiRequest(context, cp, oid, sales, str_flag);
				} else
				if (str_status.equals("2")) {
					sendCpiFingerprinting(context, cp, oid, sales, str_flag);
				} else {
					sendCpiBrowserOff(context, cp, oid, sales);
				}
			} else {
				if (!cp.equals("0")) {
					EeatLogger.d("CPA : "+ cp);
					if (getBrowserFlag(context)) {
						sent = sendCpaRequest(context, cp, oid, sales);
					} else {
						sent = sendCpaBrowserOff(context, cp, oid, sales);
					}
				} else {
					status = ConversionType.CPI_NO_FIRST_REQUEST;
					EeatLogger.d("It is not the first request to CPI");
				}
			}
		}catch(Exception e){
			EeatLogger.d(e.getMessage());

			return false;
		}

		EeatLogger.d("request end");
		return sent;
	}

	/**
	 * Creates a new client per call on the shared params, and shuts its connection manager down in
	 * finally. The body comes from ResponseHandler; any exception is logged and gives null.
	 */
	public String requestUrl(String url) {
		HttpGet get = new HttpGet(url);
		DefaultHttpClient client = new DefaultHttpClient(getParams());
		get.setHeader("Connection", "Keep-Alive");

		try {
			return client.execute(get, new ResponseHandler(this, url));
		} catch (Exception e) {
			EeatLogger.e("android.permission.INTERNET might not be set in AndroidManifest.xml. Or you are offline right now." + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	// 登録済みハンドラへURIを渡す
	public void postUri(Uri uri) {
		// Only the URI's string form travels in msg.obj.
		Message msg = new Message();
		msg.obj = uri.toString();
		this.handler.sendMessage(msg);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sends only once CPI has been marked done and only on the first call of a given date. It
	 * returns true even if the GET fails.
	 */
	public boolean sendDailyActiveUser(Context context) {
		loadTimeout(context);
		Calendar cal = Calendar.getInstance();
		String today = sdf.format(cal.getTime());
		boolean sent = false;

		if (isCpiDone(context) && isNewDay(context, today)) {
			DauUrlBuilder dauUrlBu = new DauUrlBuilder(context);
			String dauUrl = dauUrlBu.build();
			requestUrl(dauUrl);
			sent = true;
		}
		return sent;
	}

	/**
	 * Storing today's date is a side effect of this check. With the default "" stored, the first
	 * call on "2024-01-01"-style input returns true and later calls with the same string return
	 * false.
	 */
	public boolean isNewDay(Context context, String today) {
		boolean res= false;
		if(!today.equals(getDauDate(context))){
			saveDauDate(context, today);
			res = true;
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Opens the URL and returns without waiting for a result. The reply flag is stored as
	 * cp_point, and brws_flag is set to true so that later CPAs go out as GETs carrying that
	 * point.
	 */
	public boolean sendCpiRequest(Context context, String cp, String oid, int sales, String cp_point) {
		status = ConversionType.CPI;
		CpiUrlBuilder builder = new CpiUrlBuilder(context);

		String cpiUrl = builder.setCp(cp).setCpPoint(cp_point).setUid(oid).setAdInit(isAdInit(context)).build();
		EeatLogger.d("CPI Request URL "+cpiUrl);
		Uri uri = Uri.parse(cpiUrl);
		openUri(context, uri);
		saveCpPoint(context, cp_point);
		setBrowserFlag(context, true);
		return true;
	}

	public void setCpiDone(Context context){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("cpi_done", true);
		editor.commit();
	}

	public void saveDauDate(Context context, String today){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("dau_date", today);
		editor.commit();
	}

	/**
	 * Sets brws_flag to false so that later CPAs also use browser-off reports. It returns true
	 * whether or not the request succeeded.
	 */
	public boolean sendCpiBrowserOff(Context context, String cp, String oid, int sales) {
		status = ConversionType.CPI_BROWSER_OFF;
		sendBrowserOffRequest(context, cp, oid, sales);
		setBrowserFlag(context, false);
		return true;
	}

	/**
	 * Uses two URLs: the fingerprint URL goes to the Handler, then the CPI URL is opened in a
	 * browser. The repeated saves write the same values.
	 */
	public boolean sendCpiFingerprinting(Context context, String cp, String oid, int sales, String cp_point){
		status = ConversionType.CPI_FINGERPRINTING;
		FingerprintUrlBuilder fingerBuilder = new FingerprintUrlBuilder(context);
		String fingerUrl = fingerBuilder.setCp(cp).setCpPoint(cp_point).setUid(oid).setAdInit(isAdInit(context)).build();
		EeatLogger.d("EEAF:cpi:"+fingerUrl);
		Uri fingerUri = Uri.parse(fingerUrl);

		postUri(fingerUri);
		saveCpPoint(context, cp_point);
		setBrowserFlag(context, true);

		EeatLogger.d("CPI+BrowsOFF+AdTruth"+fingerUrl);

		CpiUrlBuilder builder = new CpiUrlBuilder(context);
		String cpiUrl = builder.setCp(cp).setCpPoint(cp_point).setUid(oid).setAdInit(isAdInit(context)).build();
		EeatLogger.d("EEAF:cpi "+cpiUrl);
		Uri uri = Uri.parse(cpiUrl);
		openUri(context, uri);
		saveCpPoint(context, cp_point);
		setBrowserFlag(context, true);

		EeatLogger.d("CPI+BrowsON "+cpiUrl);

		return true;
	}

	/**
	 * Builds an off-screen WebView with JavaScript enabled and loads the URL. Any exception is
	 * logged rather than thrown.
	 */
	@SuppressLint("SetJavaScriptEnabled") public void openWebView(Context context, String url){
		EeatLogger.d("request uri: "+url);
		WebView _webView;

		try{
			EeatLogger.d("_webView 1");
			_webView = new WebView(context);
			_webView.setWebViewClient(new WebViewClient());
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.loadUrl(url);
			EeatLogger.d("_webView 5");
		} catch(Exception e){
			EeatLogger.e("webView error:"+e.getMessage());
		}

	}

	public boolean isCpiDone(Context context) {
		SharedPreferences prefs = getPreferences(context);

		return prefs.getBoolean("cpi_done", false);
	}

	public boolean sendCpaBrowserOff(Context context, String cp, String oid, int sales) {
		status = ConversionType.CPA_BROWSER_OFF;
		return sendBrowserOffRequest(context, cp, oid, sales);
	}

	public String getDauDate(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getString("dau_date", "");
	}

	/**
	 * Sends the cp_point stored by the CPI step, which is "0" if that step never stored one.
	 */
	public boolean sendCpaRequest(Context context, String cp, String oid, int sales) {
		status = ConversionType.CPA;
		CpaUrlBuilder cpaBuilder = new CpaUrlBuilder(context);
		String cpaUrl = cpaBuilder.setCp(cp).setCpPoint(this.getCpPoint(context)).setUid(oid).setSales(sales).setAdInit(isAdInit(context)).build();
		EeatLogger.d("EEAF:cpa:"+cpaUrl);
		return requestUrl(cpaUrl) != null;
	}

	/**
	 * Makes every later CPA take the browser-off route.
	 */
	public void resetBrowserFlag(Context context) {
		setBrowserFlag(context, false);
	}

	public boolean isAdInit(Context context){
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean("ad_init", false);
	}

	/**
	 * Once set, ad_init is passed as AdInit on the CPI, fingerprint and CPA URLs. The method
	 * always returns true.
	 */
	public Boolean setAdInit(Context context){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ad_init", true);
		editor.commit();
		return true;
	}

	/**
	 * Clears request_send, dau_date, ad_init and cpi_done so that the next cp "0" conversion
	 * repeats the first request. brws_flag and cp_point are left untouched.
	 */
	public void resetStatus(Context context){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("request_send", false);
		editor.putString("second_chk", "null");
		editor.putBoolean("one_send", false);
		editor.putBoolean("two_send", false);
		editor.putBoolean("three_send", false);
		editor.putString("dau_date", "");
		editor.putBoolean("ad_init", false);
		editor.putBoolean("cpi_done", false);
		editor.commit();
	}

}
