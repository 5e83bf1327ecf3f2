package jp.co.belvotor.eeatsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class NetworkUtils {

	/**
	 * True when the stock browser is the default handler of http URLs.
	 */
	public static boolean useDefaultBrowser(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && "com.android.browser".equals(info.activityInfo.packageName);
	}
}
