/*
 * Checks the search form on the main screen and the StationActivity picker it opens for stations
 * and for cities. A query with both fields set opens the ticket list, and the picked stations are
 * saved and come back on the next launch. A typed departure that was not picked is first looked up
 * in the picker. Picker results are handed back to the main screen by hand through pick, and the
 * picker loads its rows from the server page by page.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The search form and the station and city picker. */
public class SearchTest extends AppTest {

    @Test
    public void queryOpensTheTicketListAndStationsComeBack() throws Exception {
        // ticketList gives a list screen whose intent carries the departure station code and the
        // destination name.
        TicketListActivity list = ticketList();
        Intent query = list.getIntent();
        assertEquals("S001", query.getStringExtra("sellStationCode"));
        assertEquals("上海", query.getStringExtra("endStationName"));
        assertEquals(2, adapter(list, R.id.ticketlist).getCount());

        // A new launch refills both fields from the stations the query saved.
        ITicketNetActivity again = launch();
        assertEquals("杭州汽车北站", text(again, R.id.autoCompleteSellSation));
        assertEquals("上海", text(again, R.id.autoCompleteEndStation));
    }

    @Test
    public void emptyDepartureThenEmptyDestination() throws Exception {
        ITicketNetActivity main = launch();
        // With the departure empty, the query shows a prompt instead of starting anything. With
        // the departure typed but the destination empty, it shows the next prompt, and still no
        // activity starts.
        click(main, R.id.btnDoQuery);
        assertEquals(main.getString(R.string.query_input_sellstation), text(main, R.id.textViewProgress));
        ((TextView) main.findViewById(R.id.autoCompleteSellSation)).setText("北站");
        click(main, R.id.btnDoQuery);
        assertEquals(main.getString(R.string.query_input_endsellstation), text(main, R.id.textViewProgress));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void datePickerFillsTheDate() throws Exception {
        ITicketNetActivity main = launch();
        // Months count from 0, so 2027, 0, 5 fills in 2027-01-05.
        pickDate(main, 2027, 0, 5);
        assertEquals("2027-01-05", text(main, R.id.editTextDate).trim());
    }

    @Test
    public void pickStationAndCity() throws Exception {
        ITicketNetActivity main = launch();
        click(main, R.id.btnStationSelect);
        StationActivity stations = next(main, StationActivity.class);
        // The picker opens on the hot-station title and loads three rows. Its search then narrows
        // them to the one station containing 南站.
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 3);
        assertEquals(main.getString(R.string.query_hot_station), text(stations, R.id.tvTitle));
        ((TextView) stations.findViewById(R.id.editSearch)).setText("南站");
        click(stations, R.id.btnSearch);
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 1);
        pick(main, stations, 0);
        assertEquals("杭州汽车南站", text(main, R.id.autoCompleteSellSation));

        click(main, R.id.btnCitySelect);
        // The city button opens the same StationActivity, with the hot-city title and four rows.
        StationActivity cities = next(main, StationActivity.class);
        waitFor(() -> adapter(cities, R.id.stationlist).getCount() == 4);
        assertEquals(main.getString(R.string.query_hot_city), text(cities, R.id.tvTitle));
        pick(main, cities, 3);
        assertEquals("南京", text(main, R.id.autoCompleteEndStation));
    }

    @Test
    public void typedDepartureIsLookedUpThenQueried() throws Exception {
        ITicketNetActivity main = launch();
        ((TextView) main.findViewById(R.id.autoCompleteSellSation)).setText("北站");
        ((TextView) main.findViewById(R.id.autoCompleteEndStation)).setText("上海");
        // The departure was typed, not picked, so the query opens the picker with search results
        // instead of the ticket list. Picking the single match goes straight on to the ticket list
        // with that station's and proxy's codes.
        click(main, R.id.btnDoQuery);
        StationActivity stations = next(main, StationActivity.class);
        assertEquals(main.getString(R.string.query_search_result), text(stations, R.id.tvTitle));
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 1);
        pick(main, stations, 0);
        TicketListActivity list = next(main, TicketListActivity.class);
        assertEquals("S001", list.getIntent().getStringExtra("sellStationCode"));
        assertEquals("P01", list.getIntent().getStringExtra("proxyCode"));
    }

    @Test
    public void stationsComePageByPageAndAFailedLoadSaysSo() throws Exception {
        // Twenty-five stations are more than the 20 rows the server sends per page, so the first
        // load shows 20 and the next page brings the other 5.
        File data = File.createTempFile("stations", ".txt");
        data.deleteOnExit();
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            // Each line has the form station|P01|S101|车站1, up to S125 and 车站25.
            lines.append("station|P01|S").append(100 + i).append("|车站").append(i).append('\n');
        }
        Files.write(data.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        startServer(1, data);
        ITicketNetActivity main = launch();
        click(main, R.id.btnStationSelect);
        StationActivity stations = next(main, StationActivity.class);
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 20);

        server.stop();
        // With the server down, tapping the header to load more fails and offers a retry. The
        // retry after the restart adds rows 21 to 25.
        click(stations, R.id.pull_to_refresh_header);
        waitFor(() -> "加载失败，点击重试".equals(headerText(stations)));
        startServer(1, data);
        click(stations, R.id.pull_to_refresh_header);
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 25);
        // Position 20, counted from 0, is the first row of the second page.
        assertEquals("车站21", adapter(stations, R.id.stationlist).getItem(20).toString());

        // a search asks for its own first page
        ((TextView) stations.findViewById(R.id.editSearch)).setText("车站2");
        click(stations, R.id.btnSearch);
        // 车站2 is contained in 车站2 and in 车站20 to 车站25, which makes seven names, all on the first
        // page of the new search.
        waitFor(() -> adapter(stations, R.id.stationlist).getCount() == 7);
    }

    /** Taps a row of the picker and hands its result back to the main screen. */
    private static void pick(Activity main, StationActivity picker, int position) {
        // The row is clicked through the ListView with no row view, and the picker sets its result
        // and finishes.
        list(picker, R.id.stationlist).performItemClick(null, position, 0);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver a finished activity's result to its caller by itself, so
        // receiveResult hands it to the main screen, with the picker's own intent as the request.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }
}
