package com.galnelor.iticketnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.os.Environment;

import com.galnelor.iticketnet.service.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 14: a newer server version offers the update; its download and its alarm. */
public class UpdateTest extends AppTest {

    @Test
    public void downloadSavesTheUpdateAndOffersItsInstall() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "iTN_Andriod.apk");
        download(false, "下载完成,点击安装。", intent -> Uri.fromFile(apk).equals(intent.getData()));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        download(true, "下载失败。", intent -> intent.getData() == null
                && ITicketNetActivity.class.getName().equals(intent.getComponent().getClassName()));
    }

    /** Confirms the offered update from the app's start, runs the service, waits for its notification. */
    private void download(boolean serverGone, String text, Predicate<Intent> tap) throws Exception {
        startServer(2);
        ITicketNetActivity main = launch();
        assertTrue(main.getIntent().getBooleanExtra("newVersion", false));
        assertEquals(main.getString(R.string.service_new_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        if (serverGone) {
            server.stop();
        }
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            Notification n = shadowOf(notifications).getNotification(0);
            return text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && tap.test(shadowOf(n.contentIntent).getSavedIntent());
        });
    }

    @Test
    public void scheduleFollowsTheCheckUpdatesPreference() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        UpdateService.schedule(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        ITicketNetApplication.mPref.edit().putBoolean(Preferences.CHECK_UPDATES_KEY, true).commit();
        UpdateService.schedule(context);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        UpdateService.unschedule(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
