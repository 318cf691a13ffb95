/*
 * Checks the app's start, the footer tabs, Back on the main screen and createIntent. With the
 * server at the app's own version, the start shows no update offer, and the main screen's visible
 * texts are collected in view-tree order and printed. The tabs switch screens, or go to login when
 * there is no session, and Back asks for confirmation before closing.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (a newer server version: UpdateTest), the footer tabs and Back, and createIntent. */
public class StartTest extends AppTest {

    /** The README's start: prints what the main screen shows. */
    @Test
    public void start() throws Exception {
        ITicketNetActivity main = launch();
        // The server reports no newer version, so the intent gets no newVersion extra and no
        // update dialog appears.
        assertFalse(main.getIntent().hasExtra("newVersion"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("汽车票查询", text(main, R.id.title));
        StringBuilder shown = new StringBuilder();
        collect(main.getWindow().getDecorView(), shown);
        System.out.println("Main screen:" + shown);
        // The texts are joined in view-tree order, so this also checks the order of the form
        // fields, the query button and the footer tabs. An empty field counts through its hint.
        assertTrue(shown.toString().contains("出发地 | 选择 | 目的地 | 选择 | " + text(main, R.id.editTextDate).trim()
                + " | 查询 | 车票查询 | 我的订单 | 系统设置"));
    }

    /**
     * Walks the view tree depth first and appends each visible TextView's text, or its hint when
     * the text is empty, joined by " | ", with a leading space before the first. For example, 出发地
     * then 选择 give " 出发地 | 选择". A hidden TextView is skipped, but a ViewGroup is walked whatever
     * its visibility, so visible children of a hidden group still count.
     */
    private static void collect(View view, StringBuilder shown) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView tv = (TextView) view;
            String text = (tv.getText().length() > 0 ? tv.getText() : tv.getHint() == null ? "" : tv.getHint())
                    .toString().trim();
            if (!text.isEmpty()) {
                shown.append(shown.length() > 0 ? " | " : " ").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    @Test
    public void footerTabsAndBack() throws Exception {
        ITicketNetActivity main = launch();
        click(main, R.id.footer_btn_myorder);
        // Without a session, the My Orders tab starts login, marked to return to myorder.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("myorder", login.getStringExtra("back_activity"));

        click(main, R.id.footer_btn_option);
        SystemActivity system = next(main, SystemActivity.class);
        // Opening the system tab finishes the main screen rather than keeping it behind.
        assertTrue(main.isFinishing());
        click(system, R.id.footer_btn_main);
        next(system, ITicketNetActivity.class);

        ITicketNetActivity again = launch();
        // Back asks for confirmation. The negative button keeps the screen open, and the positive
        // button on a second Back finishes it.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void createIntentBringsTheMainScreen() {
        Intent intent = ITicketNetActivity.createIntent(RuntimeEnvironment.getApplication());
        assertEquals(ITicketNetActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // The intent resolves to the main screen and carries FLAG_ACTIVITY_CLEAR_TOP, so the
        // screens above an existing main screen are cleared.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
