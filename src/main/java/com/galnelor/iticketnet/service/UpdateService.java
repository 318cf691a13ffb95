/*
 * Checks for and installs updates to the app's own APK in the background. An alarm set by schedule
 * starts the service, and onStartCommand runs CheckVersionTask, which fetches ver.json.jsp off the
 * main thread and compares its verCode with the installed one. A newer code leads to
 * processNewVersion, which posts notification 0 and has downFile stream the APK into the external
 * files directory on a plain thread, refreshing that notification with progress. The thread
 * reports back through updateHandler, which shows an install or failure message and stops the
 * service. processNewVersion must set the shared notification fields before downFile reads them.
 */
package com.galnelor.iticketnet.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galnelor.iticketnet.Configuration;
import com.galnelor.iticketnet.ITicketNetActivity;
import com.galnelor.iticketnet.ITicketNetApplication;
import com.galnelor.iticketnet.Preferences;
import com.galnelor.iticketnet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	private CheckVersionTask mCheckVersionTask;

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Start Once");

		updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mCheckVersionTask = new CheckVersionTask();
		mCheckVersionTask.execute();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		//not used...
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "Server Created");
		super.onCreate();
	}

	/**
	 * Sets a one-shot alarm that starts this service after the configured number of minutes, and
	 * does nothing when update checks are off. The interval is stored as a string, so a
	 * non-numeric value makes parseInt throw.
	 */
	public static void schedule(Context context) {
		SharedPreferences preferences = ITicketNetApplication.mPref;

		boolean checkUpdates = preferences.getBoolean(Preferences.CHECK_UPDATES_KEY, false);

		if (!checkUpdates) {
			Log.d(TAG, "Check update preference is false.");
		} else {
			String updateMinString = preferences.getString(Preferences.CHECK_UPDATE_INTERVAL_KEY,
					context.getString(R.string.pref_check_updates_interval_default));
			int nextRunDelay = Integer.parseInt(updateMinString);
			Intent serviceIntent = new Intent(context, UpdateService.class);

			// The same component and request code 0 make this match the PendingIntent that
			// unschedule builds, and FLAG_CANCEL_CURRENT replaces any earlier one.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Get a calendar for next run, then add delay mins.
			Calendar nextRun = new GregorianCalendar();
			// For example, an interval of "60" read at 10:00 gives an alarm at 11:00 local time.
			nextRun.add(Calendar.MINUTE, nextRunDelay);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
			String dateString = formatter.format(nextRun.getTime());
			Log.d(TAG, "Schedule, next run at " + dateString);

			// Schedule the next alarm.
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			if (checkUpdates) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, nextRun.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC, nextRun.getTimeInMillis(), pendingIntent);
			}
		}
	}

	/**
	 * Builds an Intent equal to the one schedule uses, so that the cancel below removes its alarm.
	 */
	public static void unschedule(Context context) {
		Intent serviceIntent = new Intent(context, UpdateService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);

		// Cancel the current alarm.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Log.d(TAG, "Cancelling alarms.");
		alarmManager.cancel(pendingIntent);
	}

	private void processNewVersion() {
		updateIntent = new Intent(UpdateService.this, ITicketNetActivity.class);
		updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, updateIntent, 0);
		// Notification id 0 is reused for every later update, so each notify replaces this
		// notification instead of adding another.
		updateNotification = new Notification(R.drawable.notify_tweet, "开始下载", System.currentTimeMillis());
		updateNotification.setLatestEventInfo(UpdateService.this, this.getString(R.string.app_name), "0%", updatePendingIntent);
		updateNotificationManager.notify(0, updateNotification);
		// This call must come after the notification fields above are set, because the download
		// thread updates them.
		downFile(Configuration.getBaseURL() + "iTN_Andriod.apk");
	}

	void downFile(final String url) {
		new Thread() {
			public void run() {
				// The message assumes success. The catch block switches it to DOWNLOAD_FAIL, so
				// any exception on this thread reports failure instead of completion.
				Message message = updateHandler.obtainMessage();
				message.what = DOWNLOAD_COMPLETE;

				try {
					File file = null;

					InputStream is = ITicketNetApplication.http.getStream(url);
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						file = new File(getExternalFilesDir(null), "iTN_Andriod.apk");

						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;

						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							// Progress is the bytes read so far over that count plus what
							// available() reports as left. For example, 2048 bytes read with 6144
							// available gives 2048*100/8192 = 25%.
							count += ch;
							//下载进度
							updateNotification.setLatestEventInfo(UpdateService.this, "正在下载", (count * 100 / (count + is.available()))+"%",
									updatePendingIntent);
							updateNotificationManager.notify(0, updateNotification);
						}
						is.close();
					}
					fileOutputStream.flush();
					fileOutputStream.close();
					updateHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * The Handler is created on the main thread, which constructs the service, so messages sent
	 * from the download thread are handled on the main thread.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				//安装文件
				Uri uri = Uri.fromFile(new File(getExternalFilesDir(null), "iTN_Andriod.apk"));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// Replacing the pending intent makes a tap on the notification open the downloaded
				// APK with the package installer.
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				updateNotification.setLatestEventInfo(UpdateService.this, UpdateService.this.getString(R.string.app_name),
						"下载完成,点击安装。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				stopSelf();
				break;
			// There is no break here, so after the failure text is posted, control falls through
			// to default, which also stops the service.
			case DOWNLOAD_FAIL:
				//下载失败
				updateNotification.setLatestEventInfo(UpdateService.this, UpdateService.this.getString(R.string.app_name),
						"下载失败。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
			default:
				stopSelf();
			}
		}
	};

	/**
	 * Yields true only when the server's verCode parses and is greater than the installed version
	 * code.
	 */
	private class CheckVersionTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			// jObj starts as an empty object, so if the fetch throws, getString below throws and
			// the task returns false. A null return skips the comparison and also yields false.
			JSONObject jObj = new JSONObject();
			boolean newVersion = false;//是否需要更新版本
			try {
				jObj = ITicketNetApplication.http.getJSONObject(Configuration.getBaseURL() + "ver.json.jsp");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			if (jObj != null) {
				int newVerCode;
				try {
					newVerCode = Integer.parseInt(jObj.getString("verCode"));
					// The value is unused, but a missing verName makes the whole response count as
					// invalid.
					jObj.getString("verName");
				} catch (Exception e) {
					return false;
				}

				int vercode = Configuration.getVerCode(UpdateService.this);
				// For example, a server verCode of "12" against an installed 11 gives true, and
				// equal codes give false.
				if (newVerCode > vercode) {
					newVersion = true;
				}
			}

			return newVersion;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				processNewVersion();
			} else {
				stopSelf();
			}
		}

	}
}
