/*
 * Fixes the path to first after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class FirstRequestUrlBuilder extends UrlBuilder {

	public FirstRequestUrlBuilder(Context context) {
		super(context, "first");
	}
}
