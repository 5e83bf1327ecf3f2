/*
 * Fixes the path to cpi after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class CpiUrlBuilder extends UrlBuilder {

	public CpiUrlBuilder(Context context) {
		super(context, "cpi");
	}
}
