/*
 * Reads the server's base address from a system property on every call, and the app's versionCode
 * from the package manager.
 */
package com.galnelor.iticketnet;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Server address and app version.
 */
public class Configuration {

	/**
	 * System property that points the app at its ticket server.
	 */
	public static final String BASE_URL_PROPERTY = "iticketnet.baseurl";

	private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

	/**
	 * The server's base address, ending in "/".
	 */
	public static String getBaseURL() {
		String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The versionCode of the manifest, or -1 when it can't be read.
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Any server verCode of 0 or more then compares above this.
			return -1;
		}
	}
}
