/*
 * Holds the app-wide state in static fields, set up in onCreate before any screen runs: the
 * default preferences, one HttpClient, the logged-in session and the current ticket order. Screens
 * read and write these fields directly, and login sets session and cookieSession together. The
 * version check fetches ver.json.jsp and, when asked, opens the update dialog, whose confirm
 * button starts UpdateService. The exit dialog finishes whichever activity it was shown on.
 */
package com.galnelor.iticketnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galnelor.iticketnet.http.HttpClient;
import com.galnelor.iticketnet.service.UpdateService;

import org.json.JSONObject;

/**
 * The application: state that the screens share, and the dialogs several screens open.
 */
public class ITicketNetApplication extends Application {
	private static final String TAG = "ITicketNetApplication";

	/**
	 * The logged-in member; null means logged out.
	 */
	public static Session session;

	/**
	 * The ticket or order being bought, paid or shown.
	 */
	public static Ticket ticketOrder;

	/**
	 * "JSESSIONID=" + the session id, set at login for the payment page.
	 */
	public static String cookieSession;

	/**
	 * Minutes an unpaid order is kept.
	 */
	public static int autoUnOrder = 30;

	/**
	 * Null until onCreate runs; the station helpers and the login screen all read through it.
	 */
	public static SharedPreferences mPref;

	public static HttpClient http;

	@Override
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		http = new HttpClient();
	}

	public static String getSellStation() {
		return mPref.getString(Preferences.SELLSTATION_KEY, "");
	}

	public static String getEndStation() {
		return mPref.getString(Preferences.ENDSTATION_KEY, "");
	}

	/**
	 * commit writes synchronously, so both stations are stored when this returns.
	 */
	public static void saveSellEndStation(String sellStation, String endStation) {
		mPref.edit()
				.putString(Preferences.SELLSTATION_KEY, sellStation)
				.putString(Preferences.ENDSTATION_KEY, endStation)
				.commit();
	}

	/**
	 * True when the server's verCode is above the app's; false also when the server can't be
	 * read. With showResult the user is answered: the update dialog, or a note that the app is
	 * current.
	 */
	public static boolean getServerVerCode(Context context, boolean showResult) {
		boolean newVersion;
		try {
			// Runs the request on the calling thread, which waits for the reply.
			JSONObject json = http.getJSONObject(Configuration.getBaseURL() + "ver.json.jsp");
			// verCode is read as a string and parsed, so a missing key or a non-number lands in
			// the catch. With server 2 and app 1 this is true; if the app's code reads -1, any
			// server code of 0 or more is newer.
			newVersion = Integer.parseInt(json.getString("verCode")) > Configuration.getVerCode(context);
		} catch (Exception e) {
			Log.e(TAG, "version check failed", e);
			return false;
		}

		if (showResult) {
			if (newVersion) {
				// The cast needs context to be an Activity whenever showResult is set and a newer
				// version exists.
				doNewVersionUpdate((Activity) context);
			} else {
				Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
		}
		return newVersion;
	}

	/**
	 * Offers the new version; confirming starts the download.
	 */
	public static void doNewVersionUpdate(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("软件更新")
				.setMessage(R.string.service_new_version)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startService(new Intent(activity, UpdateService.class));
					}
				})
				.setNegativeButton("暂不更新", null)
				.create().show();
	}

	/**
	 * Asks before leaving; confirming finishes the tab screen, which closes the app.
	 */
	public static void showExitdialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage("确认退出吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton("取消", null)
				.create().show();
	}
}
