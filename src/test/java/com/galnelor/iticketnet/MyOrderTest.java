/*
 * Checks My Orders and the order detail screen against the test server: an unpaid order's row, its
 * info dialog and its pay button, a failed load that is retried and then ends in a logout, and the
 * detail text for a paid and a voided order. Orders are made through the buy helper, which leaves
 * the new order in ITicketNetApplication.ticketOrder, and the detail screens built here show that
 * shared order.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** My orders and the order detail. */
public class MyOrderTest extends AppTest {

    @Test
    public void ordersWithDetailAndPay() throws Exception {
        TicketPayActivity pay = buy(1, 0);
        String orderNo = ITicketNetApplication.ticketOrder.orderNo;
        // Back from the pay screen leads to My Orders. Its list loads from the server, so the test
        // waits for the one row.
        click(pay, R.id.top_back);
        MyOrderActivity orders = next(pay, MyOrderActivity.class);
        waitFor(() -> adapter(orders, R.id.orderlist).getCount() == 1);

        View row = row(orders, R.id.orderlist, 0);
        // The row text ends with the unpaid status, because nothing has paid the order.
        assertTrue(((TextView) row.findViewById(R.id.ticket_layout)).getText().toString().endsWith("未支付"));
        row.findViewById(R.id.ticket_layout).performClick();
        // Tapping the row opens a dialog whose message includes the order number.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(orderNo));

        assertEquals(View.VISIBLE, row.findViewById(R.id.btnOrderDo).getVisibility());
        // The pay button on an unpaid row reopens the pay screen for that order, and makes it the
        // shared order again.
        row.findViewById(R.id.btnOrderDo).performClick();
        next(orders, TicketPayActivity.class);
        assertEquals(orderNo, ITicketNetApplication.ticketOrder.orderNo);
    }

    @Test
    public void failedLoadRetriesThenTimeoutLogsOut() throws Exception {
        // The server never issued this session id, so order calls made with it are answered with
        // the timeout error.
        ITicketNetApplication.session = new Session();
        ITicketNetApplication.session.sessionid = "EXPIRED";
        ITicketNetActivity main = launch();
        // With the server stopped, the first load fails and the list header offers a retry.
        server.stop();
        click(main, R.id.footer_btn_myorder);
        MyOrderActivity orders = next(main, MyOrderActivity.class);
        waitFor(() -> "加载失败，点击重试".equals(headerText(orders)));
        // After the restart the retry reaches the server, which still does not know EXPIRED. The
        // timeout answer makes the app drop the session and open login, with My Orders as the
        // screen to return to.
        startServer(1);
        click(orders, R.id.pull_to_refresh_header);
        LoginActivity login = next(orders, LoginActivity.class);
        assertNull(ITicketNetApplication.session);
        assertEquals("myorder", login.getIntent().getStringExtra("back_activity"));
    }

    @Test
    public void detailForEachStatus() throws Exception {
        TicketPayActivity pay = buy(1, 0);
        Ticket order = ITicketNetApplication.ticketOrder;
        // markPaid changes only the server's record of the order. The detail screen is told of the
        // payment through its pay_success extra, and shows order number, pickup password and seat
        // 1.
        server.markPaid(order.orderNo);
        MyOrderDetailActivity paid = detail("true");
        assertEquals("订单号:" + order.orderNo + "\n取票密码:" + order.orderPass + "\n座位号:1",
                text(paid, R.id.tvOrderInfo));
        assertEquals(View.GONE, paid.findViewById(R.id.btnContiuePay).getVisibility());

        // Status 3 is set directly on the shared order. With pay_success false, the detail screen
        // then shows the voided-order text.
        order.status = "3";
        assertEquals("该订单已经作废", text(detail("false"), R.id.tvOrderInfo));
    }

    /**
     * Builds and resumes a detail screen whose pay_success extra is the given string, not a
     * boolean.
     */
    private static MyOrderDetailActivity detail(String paySuccess) {
        Intent intent = new Intent().putExtra("pay_success", paySuccess);
        return Robolectric.buildActivity(MyOrderDetailActivity.class, intent).setup().get();
    }
}
