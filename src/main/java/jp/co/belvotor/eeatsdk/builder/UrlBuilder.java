/*
 * Collects query parameters, each encoded with Uri.encode, in the order the setters are called.
 * The base URL is joined to them only in build, which reads eeaf_url from the manifest meta-data.
 */
package jp.co.belvotor.eeatsdk.builder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Builds eeaf_url + "/" + path + "?package=..." and each value that was set, in the order set.
 */
public class UrlBuilder {

	private final Context context;

	private final String path;

	private final StringBuilder query = new StringBuilder();

	protected UrlBuilder(Context context, String path) {
		this.context = context;
		this.path = path;
		add("package", context.getPackageName());
	}

	private UrlBuilder add(String name, String value) {
		// The first parameter gets '?' and later ones get '&'. The constructor adds package first,
		// so every query starts with ?package=.
		query.append(query.length() == 0 ? "?" : "&").append(name).append('=').append(Uri.encode(value));
		return this;
	}

	public UrlBuilder setCp(String cp) {
		return add("cp", cp);
	}

	public UrlBuilder setCpPoint(String cpPoint) {
		return add("cp_point", cpPoint);
	}

	public UrlBuilder setUid(String uid) {
		return add("uid", uid);
	}

	public UrlBuilder setSales(int sales) {
		return add("sales", Integer.toString(sales));
	}

	public UrlBuilder setAdInit(boolean adInit) {
		return add("ad_init", adInit ? "1" : "0");
	}

	public String build() {
		try {
			// The base is looked up again on each build call and is not kept in a field.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String base = metaData == null ? null : metaData.getString("eeaf_url");
			return base + "/" + path + query;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
