package jp.co.belvotor.eeatunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays a Unity game's part: calls the plug-in as the game's scripts do, against the EEAF server
 * of the manifest's eeaf_url. Run it as the README says, with the stand-in server started.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		// The SDK's worker runs in place, so each call has finished when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String cp = System.getProperty("cp", "1");
		String uid = System.getProperty("uid", "user1");
		String sales = System.getProperty("sales", "100");
		Activity activity = Robolectric.buildActivity(EeatPluginUnityActivity.class).setup().get();

		System.out.println("_test: " + EeatPluginUnityActivity._test(activity, "hello"));
		EeatPluginUnityActivity._VERIFY(activity);
		EeatPluginUnityActivity._adInit(activity);
		EeatPluginUnityActivity._EEAF(activity, "0", uid, "");
		EeatPluginUnityActivity._EEAF(activity, cp, uid, sales);
		EeatPluginUnityActivity._DAU(activity);
		EeatPluginUnityActivity._RESET(activity);
		shadowOf(Looper.getMainLooper()).idle();

		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("browser opened: " + intent.getDataString());
		}
	}
}
