/*
 * Fixes the path to dau after the package parameter added by the base constructor.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;

public class DauUrlBuilder extends UrlBuilder {

	public DauUrlBuilder(Context context) {
		super(context, "dau");
	}
}
