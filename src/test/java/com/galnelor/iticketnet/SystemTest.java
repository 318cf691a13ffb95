/*
 * Checks the system menu, whose rows are tapped by position through the ListView. Without a
 * session, rows 0 and 1 both lead to login, which returns to the menu. After login, row 0 logs out
 * with a confirmation and row 1 opens the modify-password page. Rows 2 to 4 check for updates,
 * open About and exit.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The system menu. */
public class SystemTest extends AppTest {

    @Test
    public void loginLogoutAndModifyPassword() throws Exception {
        SystemActivity system = systemMenu();
        // Without a session, row 1 leads to login as well, marked to return to system.
        tap(system, 1);
        assertEquals("system", next(system, LoginActivity.class).getIntent().getStringExtra("back_activity"));
        tap(system, 0);
        LoginActivity login = login(system, "123456");
        SystemActivity again = next(login, SystemActivity.class);
        // Once logged in, row 0 reads 注销 instead of 登录.
        assertEquals("注销", menu(again).getAdapter().getItem(0));

        tap(again, 1);
        ModifyPwdActivity modify = next(again, ModifyPwdActivity.class);
        // The modify-password page URL carries the session id in its path as ;jsessionid=, not in
        // a cookie.
        webPage(modify, Configuration.getBaseURL() + "modifyPasw.jsp;jsessionid="
                + ITicketNetApplication.session.sessionid, "ModifyPwd");

        tap(again, 0);
        // Confirming the logout clears the session, and row 0 goes back to 登录.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(ITicketNetApplication.session);
        assertEquals("登录", ((TextView) menu(again).getChildAt(0)).getText().toString());
    }

    @Test
    public void updateAboutAndExit() throws Exception {
        SystemActivity system = systemMenu();
        tap(system, 2);
        // The server first reports the app's own version, so the check only toasts that the app is
        // current. After a restart with version 2, the same row shows the new-version dialog.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        startServer(2);
        tap(system, 2);
        assertEquals(system.getString(R.string.service_new_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        tap(system, 3);
        AboutActivity about = next(system, AboutActivity.class);
        assertTrue(text(about, R.id.version).endsWith("1.0"));
        click(about, R.id.ok_btn);
        assertTrue(about.isFinishing());

        // Exit asks for confirmation, and the positive button finishes the menu.
        tap(system, 4);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(system.isFinishing());
    }

    private static SystemActivity systemMenu() throws ClassNotFoundException {
        ITicketNetActivity main = launch();
        click(main, R.id.footer_btn_option);
        return next(main, SystemActivity.class);
    }

    private static ListView menu(SystemActivity system) {
        return (ListView) system.findViewById(R.id.lvSystemMenu);
    }

    /**
     * Clicks the row at the given position through the ListView itself, with no row view and id 0.
     */
    private static void tap(SystemActivity system, int position) {
        menu(system).performItemClick(null, position, 0);
    }
}
