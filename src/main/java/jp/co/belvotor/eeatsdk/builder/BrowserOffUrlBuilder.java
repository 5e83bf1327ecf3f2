/*
 * Fixes the path to browser_off after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class BrowserOffUrlBuilder extends UrlBuilder {

	public BrowserOffUrlBuilder(Context context) {
		super(context, "browser_off");
	}
}
