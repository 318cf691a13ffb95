/*
 * Confirms a ticket purchase for the departure held in the application's ticketOrder, and shows it
 * with the session's ID card and mobile number. The user picks 0 to 5 full and child tickets.
 * Submit rejects a choice of 0 and 0, and otherwise starts one TicketSubmitTask unless one is
 * already running. The task writes the counts into the shared ticket and posts a hand-built record
 * to saveOrder with the session id in the URL. On success it stores the order number, pass and
 * seats in the shared ticket and opens the payment screen; on failure it shows a message plus any
 * server error text.
 */
package com.galnelor.iticketnet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketBuyActivity extends BaseActivity {

    private Spinner spTicketChild;

    private Spinner spTicketFull;

    private ArrayAdapter<Integer> adapterChild;

    private ArrayAdapter<Integer> adapterFull;

    private Button mButtonSubmit;

    private TicketSubmitTask mTicketSubmitTask;

    /**
     * Holds the server error text from the last submit; it is cleared before each new task and
     * appended to the failure message.
     */
    private String buyError = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_confirm);

        TextView tvBuyInfo = (TextView) findViewById(R.id.tvBuyInfo);
        TextView tvTicketInfo = (TextView) findViewById(R.id.tvTicketInfo);
        TextView mTitleButton = (TextView) findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_ticket_confirm);
        TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);

        // Both ticketOrder and session are read without null checks, so this screen must only be
        // opened after a departure is chosen and a user is logged in.
        Ticket ticket = ITicketNetApplication.ticketOrder;
        tvTicketInfo.setText(ticket.date + ", " + ticket.sellSationName + "-"
                + ticket.endSationName + "," + ticket.time + "出发" + ",票价:"
                + ticket.priceFull);

        Session session = ITicketNetApplication.session;
        tvBuyInfo.setText("身份证号:" + session.idcard + "\n手机号码:" + session.mobile);

        Button backButton = (Button) findViewById(R.id.top_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        mButtonSubmit = (Button) findViewById(R.id.btnTicketSubmit);
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String fullCount = spTicketFull.getSelectedItem()
                        .toString();
                final String childCount = spTicketChild.getSelectedItem()
                        .toString();

                // The check compares the spinner items' text, so it rejects only the case of no
                // tickets at all; e.g. 0 full with 2 child passes.
                if ("0".equals(fullCount) && "0".equals(childCount)) {
                    updateProgress(getString(R.string.ticket_confirm_buycount_error));
                } else {
                    // A new task starts only when none exists or the last one is no longer
                    // RUNNING, which blocks double submission while a request is in flight.
                    if (mTicketSubmitTask == null
                            || mTicketSubmitTask.getStatus() != AsyncTask.Status.RUNNING) {
                        buyError = "";
                        mTicketSubmitTask = new TicketSubmitTask();
                        mTicketSubmitTask.execute();
                    }
                }
            }
        });

        List<Integer> listFull = new ArrayList<Integer>();
        List<Integer> listChild = new ArrayList<Integer>();

        listFull.add(0);
        listChild.add(0);

        // Each list gets six entries, 0 to 5, so every spinner position equals its ticket count.
        for (int i = 1; i <= 5; i++) {
            listFull.add(i);
            listChild.add(i);
        }

        spTicketFull = (Spinner) findViewById(R.id.spTicketFull);
        spTicketChild = (Spinner) findViewById(R.id.spTicketChild);

        adapterFull = new ArrayAdapter<Integer>(TicketBuyActivity.this,
                android.R.layout.simple_spinner_item, listFull);
        adapterChild = new ArrayAdapter<Integer>(TicketBuyActivity.this,
                android.R.layout.simple_spinner_item, listChild);

        spTicketFull.setAdapter(adapterFull);
        spTicketChild.setAdapter(adapterChild);
        
        // Position 1 holds the value 1, so one full ticket is preselected and submit is valid by
        // default.
        spTicketFull.setSelection(1);

        updateProgress("");
    }

    private void updateProgress(String progress) {
        ((TextView) findViewById(R.id.tvTicketConfirmMsg)).setText(progress);
    }

    private class TicketSubmitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Session session = ITicketNetApplication.session;

                DefaultHttpClient mHttpClient = new DefaultHttpClient();
                // The session id goes into the URL path as ;jsessionid= before the query string,
                // since this fresh client carries no cookies.
                HttpPost mPost = new HttpPost(Configuration.getBaseURL()
                        + "BusTicketOrder.go;jsessionid=" + session.sessionid
                        + "?method=saveOrder");

                String fullCount = spTicketFull.getSelectedItem().toString();
                String childCount = spTicketChild.getSelectedItem().toString();

                Ticket ticket = ITicketNetApplication.ticketOrder;
                // The counts are stored on the shared ticket before the request, so they stay set
                // even if the order then fails.
                ticket.fullCount = Integer.valueOf(fullCount);
                ticket.childCount = Integer.valueOf(childCount);

                // The record is built by hand with unquoted keys and single-quoted strings; the
                // member's own fields are quoted and escaped. Counts and price are bare numbers.
                String json = "{sellStationId:'" + ticket.sellSationCode
                        + "',stationId:'" + ticket.endSationCode + "',busId:'"
                        + ticket.busId + "',busDate:'" + ticket.date
                        + "',fullTicketCount:" + fullCount
                        + ",childrenTicketCount:" + childCount + ",idcard:"
                        + JSONObject.quote(session.idcard) + ",memberName:" + JSONObject.quote(session.username)
                        + ",mobile:" + JSONObject.quote(session.mobile) + ",fullPrice:"
                        + ticket.priceFull + ",sellStationName:'"
                        + ticket.sellSationName + "',stationName:'"
                        + ticket.endSationName + "',proxyId:'"
                        + ticket.proxyCode + "',memberId:'" + session.userid
                        + "'" + ",busStartTime:'" + ticket.time + "'"
                        + ",routeId:'" + ticket.routeId + "',routeName:'"
                        + ticket.routeName + "',isAndroid:'true'" + "}";

                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                pairs.add(new BasicNameValuePair("record", json));

                try {
                    // The whole record is sent as one form field, URL-encoded as UTF-8.
                    mPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpResponse response = mHttpClient.execute(mPost);
                int res = response.getStatusLine().getStatusCode();

                // Any status other than 200, or an empty body, falls through to return false with
                // buyError still empty.
                if (res == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String info = EntityUtils.toString(entity);

                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            // The response counts as success unless success is present and reads
                            // false, so a reply with no success key but with ID, Pass and Seats is
                            // accepted.
                            if (!jsonObject.has("success")
                                    || !"false".equals(jsonObject
                                            .getString("success"))) {
                                // ID, Pass and Seats are then required. A missing one throws
                                // JSONException, which is caught and yields false.
                                ITicketNetApplication.ticketOrder.orderNo = jsonObject
                                        .getString("ID");
                                ITicketNetApplication.ticketOrder.orderPass = jsonObject
                                        .getString("Pass");

                                JSONArray jsonArray = jsonObject
                                        .getJSONArray("Seats");
                                String strSeat = "";
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject j = jsonArray.getJSONObject(i);
                                    // Each seat is added with a leading comma, e.g. seats 3 and 7
                                    // build ,3,7, and substring(1) below drops the first comma to
                                    // give 3,7.
                                    strSeat = strSeat + "," + j.getString("No");
                                }

                                // With no seats, orderSeatList keeps whatever value it had.
                                if (strSeat.length() > 0) {
                                    ITicketNetApplication.ticketOrder.orderSeatList = strSeat
                                            .substring(1);
                                }

                                return true;
                            } else {
                                // The server's error text is kept only on an explicit failure.
                                if (jsonObject.has("error")) {
                                    buyError = jsonObject.getString("error");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // 跳转到支付页面
                Intent intent = new Intent(TicketBuyActivity.this,
                        TicketPayActivity.class);
                TicketBuyActivity.this.startActivity(intent);
                // On success this screen is replaced by the payment screen, so Back does not
                // return to the confirm form.
                TicketBuyActivity.this.finish();
            } else {
                // The message is the failure text followed by the server's error, or by nothing
                // when the request or parsing failed.
                updateProgress(getString(R.string.ticket_confirm_submit_failure)
                        + buyError);
            }

            super.onPostExecute(result);
        }
    }
}
