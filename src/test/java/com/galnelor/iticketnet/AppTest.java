/*
 * Serves tickets from stubs/tickets.txt through a TicketServer started on a free port before each
 * test and stopped after it, and clears the logged-in state held in ITicketNetApplication. Helpers
 * chain the app's screens: each takes the intent a screen started, checks its target class and
 * builds that activity from it, idling the main looper while background tasks finish. ticketList,
 * confirm and buy build on one another, so a test can start at any step of a purchase, logging in
 * when needed.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.TicketServer;

/**
 * Starts the server stand-in on a free port for each test, points the app at it, and walks the
 * app from screen to screen through the intents each one starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Passed to every TicketServer as the update package body.
     */
    static final byte[] APK = "update package 2.0\n".getBytes();

    TicketServer server;

    @Before
    public void startServer() throws IOException {
        startServer(1);
        // Static fields outlive a test, so a login from one test would otherwise carry into the
        // next.
        ITicketNetApplication.session = null;
        ITicketNetApplication.ticketOrder = null;
        ITicketNetApplication.cookieSession = null;
    }

    void startServer(int verCode) throws IOException {
        startServer(verCode, new File("stubs/tickets.txt"));
    }

    void startServer(int verCode, File data) throws IOException {
        // Stops the running server first, so restarting within a test leaves one port in use.
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system choose a free port; versionName is "1." plus the code, e.g. "1.2"
        // for code 2.
        server = new TicketServer(0, data, verCode, "1." + verCode, APK);
        // Set after the server starts so the URL holds its real port; Configuration reads the
        // property on every call.
        System.setProperty(Configuration.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The activity that from starts next, created from that very intent. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued; getNextStartedActivity then takes it, so each intent is
        // used once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher's activity, found through the manifest's MAIN/LAUNCHER, then the main screen. */
    static ITicketNetActivity launch() throws ClassNotFoundException {
        // Gives the launcher intent from the manifest, so the test follows whichever class is
        // declared there.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galnelor.iticketnet");
        Activity prerun = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // The launcher activity is expected to open the main screen on its own.
        return next(prerun, ITicketNetActivity.class);
    }

    /** The ticket list for 杭州汽车北站 to 上海 today, through the main screen's saved stations. */
    static TicketListActivity ticketList() throws ClassNotFoundException {
        // Saved before launch so the main screen finds the stations when it is created.
        ITicketNetApplication.saveSellEndStation("P01,S001,杭州汽车北站", "上海");
        ITicketNetActivity main = launch();
        click(main, R.id.btnDoQuery);
        TicketListActivity list = next(main, TicketListActivity.class);
        // The list loads on a background task; the count here excludes the header.
        waitFor(() -> adapter(list, R.id.ticketlist).getCount() > 0);
        return list;
    }

    /** Logs in on the login screen that from opened. */
    static LoginActivity login(Activity from, String password) {
        LoginActivity login = next(from, LoginActivity.class);
        ((TextView) login.findViewById(R.id.editMobile)).setText("13800138000");
        ((TextView) login.findViewById(R.id.editPassword)).setText(password);
        // Returns without waiting; the caller's next call waits for the screen login opens.
        click(login, R.id.btnDoLogin);
        return login;
    }

    /** The order screen for a bus of the ticket list, logging in on the way when logged out. */
    static TicketBuyActivity confirm(int bus) throws ClassNotFoundException {
        TicketListActivity list = ticketList();
        row(list, R.id.ticketlist, bus).findViewById(R.id.btnTicketBuy).performClick();
        // Logged in, the list opens the order screen itself; otherwise the login screen opens it
        // after logging in with password 123456.
        return next(ITicketNetApplication.session != null ? list : login(list, "123456"), TicketBuyActivity.class);
    }

    /** Orders the first bus of the ticket list; returns the pay screen. */
    static TicketPayActivity buy(int full, int child) throws ClassNotFoundException {
        TicketBuyActivity confirm = confirm(0);
        ((Spinner) confirm.findViewById(R.id.spTicketFull)).setSelection(full);
        ((Spinner) confirm.findViewById(R.id.spTicketChild)).setSelection(child);
        click(confirm, R.id.btnTicketSubmit);
        return next(confirm, TicketPayActivity.class);
    }

    /** Clicks a button of the newest alert dialog and lets its click run. */
    static void clickDialog(int which) {
        // Idling runs what the click posted to the main looper before the test checks results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the main screen's date dialog. */
    static void pickDate(ITicketNetActivity main, int year, int month, int day) {
        click(main, R.id.editTextDate);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month counts from 0, as in Calendar, so 5 means June.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page loads; its save step stays in the screen, any other link closes it. */
    static void webPage(Activity screen, String url, String saveStep) {
        WebView web = (WebView) screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String save = Configuration.getBaseURL() + "BusTicketMember.go?method=" + saveStep;
        // Calling the client directly acts as if the page followed that link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, save);
        assertEquals(save, shadowOf(web).getLastLoadedUrl());
        assertTrue(!screen.isFinishing());
        // An address without the save step, here index.jsp, must finish the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Configuration.getBaseURL() + "index.jsp");
        assertTrue(screen.isFinishing());
    }

    static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The list's own adapter, without the pull-to-refresh header. */
    static ListAdapter adapter(Activity activity, int listId) {
        // PullToRefreshListView's header makes ListView wrap the adapter; unwrapping gives
        // positions that start at the first ticket.
        return ((HeaderViewListAdapter) list(activity, listId).getAdapter()).getWrappedAdapter();
    }

    static View row(Activity activity, int listId, int position) {
        // A null convertView makes the adapter build a fresh row, with its listeners for that
        // position.
        return adapter(activity, listId).getView(position, null, list(activity, listId));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The pull-to-refresh header's text, or null once the header is gone. */
    static String headerText(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.pull_to_refresh_text);
        // findViewById returns null once removeHeader has taken the header out of the list.
        return text == null ? null : text.getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
