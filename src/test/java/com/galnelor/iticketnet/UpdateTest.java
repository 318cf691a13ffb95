/*
 * Checks the update flow. When the server reports a newer version, the app's start offers the
 * update, confirming starts UpdateService, and the service downloads the package and posts a
 * notification whose tap either installs the file or, after a failure, opens the main screen.
 * download drives this shared path for both outcomes. A second test checks that the update alarm
 * is set and cancelled according to the check-updates preference.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galnelor.iticketnet.service.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A newer server version offers the update; its download and its alarm. */
public class UpdateTest extends AppTest {

    @Test
    public void downloadSavesTheUpdateAndOffersItsInstall() throws Exception {
        // The package is saved under the app's external files folder with the same name as the
        // server path it is downloaded from.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "iTN_Andriod.apk");
        // On success, tapping the notification opens the saved file.
        download("下载完成,点击安装。", intent -> Uri.fromFile(apk).equals(intent.getData()));
        // The saved bytes equal APK, the package the test server serves.
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // a folder where the file goes makes its write fail
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "iTN_Andriod.apk").mkdirs();
        // On failure, the notification's tap opens the main screen and carries no file.
        download("下载失败。", intent -> intent.getData() == null
                && ITicketNetActivity.class.getName().equals(intent.getComponent().getClassName()));
    }

    /** Confirms the offered update from the app's start, runs the service, waits for its notification and its stop. */
    private void download(String text, Predicate<Intent> tap) throws Exception {
        // Version 2 is newer than the app's own, so the launch intent gets newVersion and the
        // update dialog appears.
        startServer(2);
        ITicketNetActivity main = launch();
        assertTrue(main.getIntent().getBooleanExtra("newVersion", false));
        assertEquals(main.getString(R.string.service_new_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Robolectric only records a started service, so the test builds UpdateService itself with
        // that intent and runs its start.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download finishes after the start call returns, so the test waits until notification
        // 0 has the expected text and tap intent.
        waitFor(() -> {
            Notification n = shadowOf(notifications).getNotification(0);
            return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && tap.test(shadowOf(n.contentIntent).getSavedIntent());
        });
        // The service stops itself once the notification is posted.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void scheduleFollowsTheCheckUpdatesPreference() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        UpdateService.schedule(context);
        // With check-updates off, schedule sets no alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // commit writes the preference at once, so the next schedule call sees it on.
        ITicketNetApplication.mPref.edit().putBoolean(Preferences.CHECK_UPDATES_KEY, true).commit();
        UpdateService.schedule(context);
        // The alarm's PendingIntent holds the service intent, which the test then starts by hand.
        Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // the server's version is the app's own: the scheduled start downloads nothing
        UpdateService service = Robolectric.buildService(UpdateService.class, scheduled).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(0));
        // unschedule cancels the alarm that schedule set.
        UpdateService.unschedule(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
