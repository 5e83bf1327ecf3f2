/*
 * Calls the plug-in's static entry points on a Robolectric activity, against a local HTTP server
 * whose /first answer sets status, flag and debug. Each test checks the paths and queries the
 * server received, the browser intents the activity started, EeatTracker.status and the EEAF log.
 * The status in the /first answer picks the route: 1 opens the cpi URL in a browser, 2 also logs a
 * fingerprint request, and 0 sends browser_off requests and opens no browser.
 */
package jp.co.belvotor.eeatunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import eeafstub.EeafServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.co.belvotor.eeatsdk.ConversionType;
import jp.co.belvotor.eeatsdk.EeatSdkMain;
import jp.co.belvotor.eeatsdk.EeatTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Calls the plug-in as a Unity game does, against the stand-in EEAF server.
 */
@RunWith(RobolectricTestRunner.class)
public class EeatPluginUnityActivityTest {

	private static final String URL = "http://localhost:18765";

	private static final String QUERY = "?package=jp.co.belvotor.eeatunityplugin";

	/**
	 * The server's handler threads add entries while the test thread reads them, so the list must
	 * tolerate concurrent access.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	private HttpServer server;

	private Activity activity;

	@Before
	public void setUp() {
		// AsyncTask work runs in place, so each _EEAF call has finished its requests by the time
		// it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(EeatPluginUnityActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(String status) throws Exception {
		server = EeafServer.start(18765, status, "7", "1", requests::add);
	}

	private Intent nextBrowser() {
		// Returns the started intents in order, one per call, and null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void cpiStatus1OpensCpiUrlAndCpaCarriesFlag() throws Exception {
		serve("1");
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		Intent browser = nextBrowser();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(URL + "/cpi" + QUERY + "&cp=0&cp_point=7&uid=u1&ad_init=0", browser.getDataString());

		EeatPluginUnityActivity._EEAF(activity, "5", "u1", "300");
		// A cpi call after the first sends no new /first request and opens no browser.
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		assertEquals(ConversionType.CPI_NO_FIRST_REQUEST, EeatTracker.status);
		assertEquals(Arrays.asList("/first" + QUERY, "/cpa" + QUERY + "&cp=5&cp_point=7&uid=u1&sales=300&ad_init=0"), requests);
		assertNull(nextBrowser());
	}

	@Test
	public void cpiStatus2AlsoLoadsFingerprintInWebView() throws Exception {
		serve("2");
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		// Runs the main-looper handler that loads the fingerprint URI in a WebView and writes its
		// debug log line.
		shadowOf(Looper.getMainLooper()).idle();
		String fingerprint = URL + "/fingerprint" + QUERY + "&cp=0&cp_point=7&uid=u1&ad_init=0";
		assertTrue(ShadowLog.getLogsForTag("EEAF").stream().anyMatch(log -> log.msg.equals("request uri: " + fingerprint)));
		assertEquals(URL + "/cpi" + QUERY + "&cp=0&cp_point=7&uid=u1&ad_init=0", nextBrowser().getDataString());
	}

	@Test
	public void otherStatusSendsBrowserOffForCpiAndLaterCpa() throws Exception {
		serve("0");
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		EeatPluginUnityActivity._EEAF(activity, "5", "u1", "300");
		// With status 0, each request goes to browser_off with the uid in cp_point and no uid or
		// ad_init parameter. The cpi call sends sales=0.
		assertEquals(Arrays.asList("/first" + QUERY, "/browser_off" + QUERY + "&cp=0&cp_point=u1&sales=0",
				"/browser_off" + QUERY + "&cp=5&cp_point=u1&sales=300"), requests);
		assertEquals(ConversionType.CPA_BROWSER_OFF, EeatTracker.status);
		assertNull(nextBrowser());
	}

	@Test
	public void serverDownLeavesFirstRequestForNextCpi() throws Exception {
		// No server is listening yet, so this call fails and opens nothing.
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		assertNull(nextBrowser());
		serve("1");
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		// The failed /first request is sent again on the next cpi call.
		assertEquals("/first" + QUERY, requests.get(0));
		assertEquals(ConversionType.CPI, EeatTracker.status);
	}

	@Test
	public void cpaCallsFromGameThreadKeepTheirOwnValuesAndSendBadSalesAsZero() throws Exception {
		serve("1");
		// Calls come from a thread other than the main one, and each request keeps its own cp and
		// uid. Empty sales and non-numeric sales are both sent as sales=0.
		Thread game = new Thread(() -> {
			EeatPluginUnityActivity._EEAF(activity, "5", "u1", "");
			EeatPluginUnityActivity._EEAF(activity, "6", "u2", "abc");
		});
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("/cpa" + QUERY + "&cp=5&cp_point=0&uid=u1&sales=0&ad_init=0",
				"/cpa" + QUERY + "&cp=6&cp_point=0&uid=u2&sales=0&ad_init=0"), requests);
	}

	@Test
	public void noMetaDataSendsNothingAndDoesNotCrash() throws Exception {
		serve("1");
		// Clears the manifest meta-data. The test expects no request and no exception from either
		// call.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		EeatPluginUnityActivity._DAU(activity);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void dauWaitsForCpiThenReportsOnceADay() throws Exception {
		serve("0");
		// Before any cpi call, _DAU sends nothing.
		EeatPluginUnityActivity._DAU(activity);
		assertTrue(requests.isEmpty());
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		EeatPluginUnityActivity._DAU(activity);
		// A second _DAU call after a pause of more than one second still yields only one /dau
		// request.
		Thread.sleep(1100);
		EeatPluginUnityActivity._DAU(activity);
		assertEquals(1, requests.stream().filter(r -> r.equals("/dau" + QUERY)).count());
	}

	@Test
	public void resetRunsFirstRequestAgainAndAdInitMarksUrls() throws Exception {
		serve("1");
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		// After the reset, the next cpi call sends /first again. _adInit then makes both the cpa
		// request and the browser URL carry ad_init=1.
		EeatPluginUnityActivity._RESET(activity);
		EeatPluginUnityActivity._adInit(activity);
		EeatPluginUnityActivity._EEAF(activity, "0", "u1", "");
		EeatPluginUnityActivity._EEAF(activity, "5", "u1", "300");
		assertEquals(Arrays.asList("/first" + QUERY, "/first" + QUERY, "/cpa" + QUERY + "&cp=5&cp_point=7&uid=u1&sales=300&ad_init=1"), requests);
		assertTrue(nextBrowser().getDataString().endsWith("&ad_init=1"));
	}

	@Test
	public void verifyLogsMissingInternetOrEeafUrl() {
		assertTrue(EeatSdkMain.verifyAndroidManifest(activity));
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.requestedPermissions = new String[0];
		info.applicationInfo.metaData.remove("eeaf_url");
		EeatPluginUnityActivity._VERIFY(activity);
		// Both errors are logged, in the order they are checked: INTERNET first, then eeaf_url.
		assertEquals(Arrays.asList("android.permission.INTERNET is not set in AndroidManifest.xml",
				"meta-data eeaf_url is not set in AndroidManifest.xml"),
				ShadowLog.getLogsForTag("EEAF").stream().filter(log -> log.type == Log.ERROR).map(log -> log.msg).collect(Collectors.toList()));
		assertFalse(EeatSdkMain.verifyAndroidManifest(activity));
	}

	@Test
	public void testEchoesText() {
		assertEquals("Java Native Static hi", EeatPluginUnityActivity._test(activity, "hi"));
	}
}
