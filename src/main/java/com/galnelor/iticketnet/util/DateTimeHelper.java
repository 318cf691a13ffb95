/*
 * Turns server timestamps into Date objects, read in the device's default time zone.
 */
package com.galnelor.iticketnet.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeHelper {
	private static final String TAG = "DateTimeHelper";

	/**
	 * Parses the server's "yyyy-MM-dd HH:mm:ss". Returns null when the text does not match.
	 */
	public static Date parseDateTime(String dateTime) {
		try {
			// A new format per call, as one SimpleDateFormat instance keeps parse state of its
			// own.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}
}
