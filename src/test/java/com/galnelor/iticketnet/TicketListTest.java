/*
 * Checks the ticket list built from the server's buses for a date. It covers a row's texts and its
 * buy button, which goes to login without a session and to the confirm screen with one. It also
 * covers the header texts for no line and for a failed load, the retry by tapping the header, and
 * buy buttons disabled for a past date.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The ticket list and its buy button. */
public class TicketListTest extends AppTest {

    @Test
    public void rowsFromTheServerAndBuy() throws Exception {
        TicketListActivity list = ticketList();
        // Row 1 is the 14:00 bus, priced 45.5, with 3 seats left.
        View row = row(list, R.id.ticketlist, 1);
        assertEquals("杭州汽车北站-上海", ((TextView) row.findViewById(R.id.tvSellEndStation)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvDateTime)).getText().toString().endsWith(" 14:00"));
        assertEquals("票价:45.5 余票:3", ((TextView) row.findViewById(R.id.tvPriceRetain)).getText().toString());
        assertTrue(row.findViewById(R.id.btnTicketBuy).isEnabled());

        // Without a session, buying goes to login, marked to return to buyTicket. The row's route
        // is kept in the shared order before login.
        row.findViewById(R.id.btnTicketBuy).performClick();
        LoginActivity login = next(list, LoginActivity.class);
        assertEquals("buyTicket", login.getIntent().getStringExtra("back_activity"));
        assertEquals("R02", ITicketNetApplication.ticketOrder.routeId);

        // Any Session object counts as logged in here, even an empty one, so the same button now
        // opens the confirm screen.
        ITicketNetApplication.session = new Session();
        row.findViewById(R.id.btnTicketBuy).performClick();
        next(list, TicketBuyActivity.class);
    }

    @Test
    public void noLineNoResultAndRetryByTap() throws Exception {
        // Saved as proxy, station code and name. With 杭州汽车南站 as departure the query finds no bus
        // to 上海, and the header shows the no-line text.
        ITicketNetApplication.saveSellEndStation("P01,S002,杭州汽车南站", "上海");
        ITicketNetActivity main = launch();
        click(main, R.id.btnDoQuery);
        TicketListActivity noLine = next(main, TicketListActivity.class);
        waitFor(() -> main.getString(R.string.ticket_list_noline).equals(headerText(noLine)));

        // With the server stopped, the same query ends in the no-result text instead.
        server.stop();
        click(main, R.id.btnDoQuery);
        TicketListActivity failed = next(main, TicketListActivity.class);
        waitFor(() -> main.getString(R.string.ticket_list_noresult).equals(headerText(failed)));

        startServer(1);
        // Tapping the header retries at once, showing the refreshing label until the restarted
        // server answers with no line.
        failed.findViewById(R.id.pull_to_refresh_header).performClick();
        assertEquals(main.getString(R.string.pull_to_refresh_refreshing_label), headerText(failed));
        waitFor(() -> main.getString(R.string.ticket_list_noline).equals(headerText(failed)));
    }

    @Test
    public void pastDateIsNotOnSale() throws Exception {
        ITicketNetApplication.saveSellEndStation("P01,S001,杭州汽车北站", "上海");
        ITicketNetActivity main = launch();
        // 2020-01-01 lies before today, so the server marks the day not on sale. Both rows still
        // come back, with their buy buttons disabled.
        pickDate(main, 2020, 0, 1);
        click(main, R.id.btnDoQuery);
        TicketListActivity list = next(main, TicketListActivity.class);
        waitFor(() -> adapter(list, R.id.ticketlist).getCount() == 2);
        assertFalse(row(list, R.id.ticketlist, 0).findViewById(R.id.btnTicketBuy).isEnabled());
    }
}
