/*
 * Fixes the path to cpa after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class CpaUrlBuilder extends UrlBuilder {

	public CpaUrlBuilder(Context context) {
		super(context, "cpa");
	}
}
