/*
 * Drives the login screen with Robolectric against the test server: a correct login reached from
 * the My Orders tab, an empty submit, a wrong password, the Remember checkbox, and the register
 * and forgot-password web pages. Each test moves from one activity to the one it started through
 * AppTest's helpers, and reads the login outcome from the shared ITicketNetApplication fields
 * (session, cookieSession).
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Login, and the register and forgot-password pages. */
public class LoginTest extends AppTest {

    @Test
    public void loginGoesOnToMyOrders() throws Exception {
        ITicketNetActivity main = launch();
        click(main, R.id.footer_btn_myorder);
        // The login helper's password argument decides the outcome: 123456 is accepted, while
        // 654321 in the next test is refused.
        LoginActivity login = login(main, "123456");
        MyOrderActivity orders = next(login, MyOrderActivity.class);
        // Because the login was started from the My Orders tab, a successful login closes the
        // login screen and goes on to My Orders.
        assertTrue(login.isFinishing());
        assertEquals("张三", ITicketNetApplication.session.username);
        assertEquals("330102199001011234", ITicketNetApplication.session.idcard);
        // The cookie kept for later requests is built from the session id the server returned at
        // login.
        assertEquals("JSESSIONID=" + ITicketNetApplication.session.sessionid, ITicketNetApplication.cookieSession);
        assertEquals(main.getString(R.string.app_title_myorder), text(orders, R.id.title));
    }

    @Test
    public void emptyFieldWrongPasswordAndRemember() throws Exception {
        ITicketNetActivity main = launch();
        click(main, R.id.footer_btn_myorder);
        LoginActivity login = next(main, LoginActivity.class);
        // With both fields left empty, the empty-field message is checked straight after the
        // click, with no wait for a reply.
        click(login, R.id.btnDoLogin);
        assertEquals(login.getString(R.string.login_status_null_username_or_password), text(login, R.id.textViewMsg));

        // A second tap on the tab starts a new login screen, which the helper fills with a wrong
        // password.
        click(main, R.id.footer_btn_myorder);
        LoginActivity wrong = login(main, "654321");
        // The logging-in text shows while the request runs, and the refusal replaces it only once
        // the server answers, hence waitFor. The strings come from the first screen's resources,
        // which are the same app resources.
        assertEquals(login.getString(R.string.login_status_logging_in), text(wrong, R.id.textViewMsg));
        waitFor(() -> login.getString(R.string.login_userorpass_error).equals(text(wrong, R.id.textViewMsg)));
        // A refused login leaves no session.
        assertNull(ITicketNetApplication.session);

        ((CheckBox) wrong.findViewById(R.id.cbRemember)).setChecked(true);
        ((TextView) wrong.findViewById(R.id.editPassword)).setText("123456");
        click(wrong, R.id.btnDoLogin);
        next(wrong, MyOrderActivity.class);
        // With Remember checked before a successful login, a newly built login screen opens with
        // the saved mobile and password already filled in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800138000", text(again, R.id.editMobile));
        assertEquals("123456", text(again, R.id.editPassword));

        ((CheckBox) again.findViewById(R.id.cbRemember)).setChecked(false);
        // Logging in again with Remember unchecked clears the saved values, so the next new login
        // screen has an empty mobile field.
        click(again, R.id.btnDoLogin);
        // The screen finishes only after the server's reply, so the test waits for it instead of
        // asserting at once.
        waitFor(again::isFinishing);
        assertEquals("", text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.editMobile));
    }

    @Test
    public void registerAndForgotPages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tvRegister);
        RegisterActivity register = next(login, RegisterActivity.class);
        // The second argument names the member method that the loaded page's form posts to:
        // saveMember here and ResetPwd below. The register URL keeps the slash before
        // webregistrate.jsp, while the forgot URL has none.
        webPage(register, Configuration.getBaseURL() + "/webregistrate.jsp", "saveMember");

        click(login, R.id.tvForgot);
        ForgotActivity forgot = next(login, ForgotActivity.class);
        webPage(forgot, Configuration.getBaseURL() + "findPasw.jsp", "ResetPwd");

        // Back on the first page leaves the screen
        click(login, R.id.tvRegister);
        RegisterActivity again = next(login, RegisterActivity.class);
        // Both the down and the up event are dispatched, as a real key press would send them.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }
}
