/*
 * Exposes static methods that a Unity player activity can call to drive the SDK through
 * EeatSdkMain. Most entries construct an EeatSdkMain with the activity before calling its static
 * method; _VERIFY, _adInit and _test do not. _EEAF parses sales, records the call's values, and
 * queues sendConversion on the UI thread, so it returns before anything is sent.
 */
package jp.co.belvotor.eeatunityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.belvotor.eeatsdk.EeatLogger;
import jp.co.belvotor.eeatsdk.EeatSdkMain;

public class EeatPluginUnityActivity extends UnityPlayerActivity{

	/**
	 * Holds the activity from the latest _EEAF call.
	 */
	static Activity act;


	/**
	 * Returns its input with a fixed prefix, e.g. "hi" becomes "Java Native Static hi".
	 */
	public static String _test(Activity activity, String text){
		EeatLogger.d("_test called!");
		return "Java Native Static " + text;
	}

	public static void _adInit(Activity activity){
		EeatSdkMain.adInit(activity);
		EeatLogger.d("_adinit");
	}

	/**
	 * The last _EEAF call's values. The Runnables send their own call's values instead, since a
	 * second call can come before the first Runnable runs.
	 */
	static int getSales;
	static String getCp;
	static String getUid;


	public static void _EEAF(Activity activity, String cp , String uid , String sales) {
		act = activity;
		EeatLogger.d("_EEAT");

		new EeatSdkMain(act);

		// An empty or non-numeric sales string, e.g. "12a", is sent as 0; the non-numeric case is
		// also logged as an error.
		int _sales = 0;
		if (!sales.equals("")) {
			try {
				_sales = Integer.parseInt(sales);
			} catch (NumberFormatException nfe) {
				EeatLogger.e("Not Number String sales" + ":" + sales);
			}
		}

		EeatLogger.d("sales:"+Integer.toString(_sales));

		getCp = cp;
		getUid = uid;
		getSales = _sales;
		final int callSales = _sales;

		// A cp of "0" means CPI, which uses the sendConversion overload without sales.
		if(cp.equals("0")){  //CPI


			EeatLogger.d("CPI");

			activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						EeatSdkMain.sendConversion(activity, cp, uid);
					}
				});

			EeatLogger.d("CPI End");

		} else{
			EeatLogger.d("CPA");

			activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						EeatSdkMain.sendConversion(activity, cp, uid, callSales);
					}
				});
		}

		EeatLogger.d("CPA END");

	}

	/**
	 * Requests a daily-active report; whether one is actually sent is decided inside EeatSdkMain.
	 */
	public static void _DAU(Activity activity) {
		EeatLogger.d("_DAU");
		new EeatSdkMain(activity);
		EeatSdkMain.sendActiveUser(activity);
	}

	/**
	 * Resets the stored conversion state through EeatSdkMain.
	 */
	public static void _RESET(Activity activity) {
		EeatLogger.d("_RESET");
		new EeatSdkMain(activity);
		EeatSdkMain.resetStatus(activity);
	}

	/**
	 * Calls the manifest check directly, without constructing EeatSdkMain first.
	 */
	public static void _VERIFY(Activity activity) {
		EeatLogger.d("_VERIFY");
		EeatSdkMain.verifyAndroidManifest(activity);
	}


}
