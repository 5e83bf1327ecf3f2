package jp.co.belvotor.eeatsdk;

import android.content.Context;
import android.util.Log;

/**
 * Errors are always logged; debug lines only while the server's first answer turns debug mode on.
 */
public class EeatLogger {

	private static final String TAG = "EEAF";

	private static boolean debugMode = false;

	public static void setDebugMode(Context context, boolean mode) {
		debugMode = mode;
	}

	public static void d(String msg) {
		if (debugMode) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
