package jp.co.belvotor.eeatsdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

/**
 * The SDK's entry point: every call goes to one shared tracker.
 */
public class EeatSdkMain {

	private static EeatTracker tracker = new EeatTracker();

	/**
	 * Each URI that the tracker posts is loaded in a WebView on the main thread.
	 */
	public EeatSdkMain(final Activity activity) {
		tracker.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				tracker.openWebView(activity, (String) msg.obj);
			}
		});
	}

	public static void sendConversion(Activity activity, String cp, String uid) {
		sendConversion(activity, cp, uid, 0);
	}

	/**
	 * Runs on a worker thread, since the caller is the UI thread, where network access is refused.
	 */
	public static void sendConversion(final Activity activity, final String cp, final String uid, final int sales) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return tracker.sendConversion(activity, cp, uid, sales);
			}
		}.execute();
	}

	public static void adInit(Activity activity) {
		tracker.setAdInit(activity);
	}

	public static void sendActiveUser(Activity activity) {
		tracker.sendDailyActiveUser(activity);
	}

	public static void resetStatus(Activity activity) {
		tracker.resetStatus(activity);
	}

	/**
	 * Returns whether the manifest requests INTERNET and names eeaf_url; each one missing is logged.
	 */
	public static boolean verifyAndroidManifest(Activity activity) {
		boolean internet = false;
		boolean url = false;
		try {
			PackageManager pm = activity.getPackageManager();
			String[] permissions = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			internet = permissions != null && Arrays.asList(permissions).contains(Manifest.permission.INTERNET);
			Bundle metaData = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			url = metaData != null && metaData.containsKey("eeaf_url");
		} catch (PackageManager.NameNotFoundException e) {
			EeatLogger.e(e.getMessage());
		}
		if (!internet) {
			EeatLogger.e("android.permission.INTERNET is not set in AndroidManifest.xml");
		}
		if (!url) {
			EeatLogger.e("meta-data eeaf_url is not set in AndroidManifest.xml");
		}
		return internet && url;
	}
}
