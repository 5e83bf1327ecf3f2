/*
 * Fixes the path to fingerprint after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class FingerprintUrlBuilder extends UrlBuilder {

	public FingerprintUrlBuilder(Context context) {
		super(context, "fingerprint");
	}
}
