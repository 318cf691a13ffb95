/*
 * Checks the order confirm screen. Seats are numbered on from those already sold for the same bus
 * and date, and a new order opens the pay screen. A zero count is refused on the screen itself,
 * while a count above the seats left is refused by the server.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;

/** The order screen. */
public class OrderTest extends AppTest {

    @Test
    public void ordersOpenPayWithTheirSeats() throws Exception {
        // The first order of two full tickets takes seats 1 and 2, so the second order on the same
        // bus gets 3 and 4.
        buy(2, 0);
        assertEquals("1,2", ITicketNetApplication.ticketOrder.orderSeatList);
        TicketPayActivity pay = buy(2, 0);
        Ticket order = ITicketNetApplication.ticketOrder;
        assertEquals("3,4", order.orderSeatList);
        // The server zero-pads the pickup password to six digits.
        assertEquals(6, order.orderPass.length());
        assertEquals(2, order.fullCount);
        assertEquals(pay.getString(R.string.app_title_ticket_pay), text(pay, R.id.title));
    }

    @Test
    public void zeroCountsAndServerRefusal() throws Exception {
        TicketBuyActivity confirm = confirm(1);
        ((Spinner) confirm.findViewById(R.id.spTicketFull)).setSelection(0);
        click(confirm, R.id.btnTicketSubmit);
        assertEquals(confirm.getString(R.string.ticket_confirm_buycount_error), text(confirm, R.id.tvTicketConfirmMsg));
        assertNull(ITicketNetApplication.ticketOrder.orderNo);

        ((Spinner) confirm.findViewById(R.id.spTicketFull)).setSelection(2);
        ((Spinner) confirm.findViewById(R.id.spTicketChild)).setSelection(2);
        click(confirm, R.id.btnTicketSubmit);
        // Two full plus two child tickets ask for 4 seats while 3 are left. The server's refusal
        // text is appended to the failure message, and no pay screen starts.
        String refused = confirm.getString(R.string.ticket_confirm_submit_failure) + "余票不足，仅剩3张";
        waitFor(() -> refused.equals(text(confirm, R.id.tvTicketConfirmMsg)));
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }
}
