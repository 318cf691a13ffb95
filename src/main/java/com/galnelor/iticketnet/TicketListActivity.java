/*
 * Lists the buses from one selling station to a destination on one date in a pull-to-refresh list,
 * with the stations and date taken from the launching intent's extras. Each refresh runs
 * GetDataTask, which fetches JSON in the background. Back on the UI thread, it appends one Ticket
 * per returned row and then either advances the paging offset or drops the refresh header. The
 * picked Ticket is passed on through ITicketNetApplication.ticketOrder, which doBuy sets before
 * opening the purchase or login screen.
 */
package com.galnelor.iticketnet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车票列表
 */
public class TicketListActivity extends BaseActivity {
	private final static String TAG = "TicketListActivity";
	
	private PullToRefreshListView mlistview;
	private TicketAdapter<Ticket> mAdapterTicket;
	
	private String proxyCode, sellStationCode, sellStationName,
				   endStationName, date;
	/**
	 * start is the offset of the next request and limit is its size; at 999999, one request
	 * normally covers every row.
	 */
	private int start = 0, limit = 999999;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_list);
		
		Bundle extras = getIntent().getExtras();
		proxyCode = extras.getString("proxyCode");
		sellStationCode = extras.getString("sellStationCode");
		sellStationName = extras.getString("sellStationName");
		endStationName = extras.getString("endStationName");
		date = extras.getString("date");
		
		// 表头
		TextView mTitleButton = (TextView) findViewById(R.id.title);
		mTitleButton.setText(sellStationName + "-" + endStationName + "(" + date + ")");
		TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);
        
        Button backButton = (Button) findViewById(R.id.top_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				TicketListActivity.this.finish();
			}
		});
		
		mlistview = (PullToRefreshListView) findViewById(R.id.ticketlist);
		mlistview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		mAdapterTicket = new TicketAdapter<Ticket>(this, R.layout.ticket);
		mAdapterTicket.setNotifyOnChange(false);
		mlistview.setAdapter(mAdapterTicket);

		mlistview.doFresh();
		
		mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Ticket ticket = mAdapterTicket.getItem(position);
				// Only records the selection; buying goes through doBuy.
				ITicketNetApplication.ticketOrder = ticket;
			}
		});
	}
	
	/**
	 * Stores the chosen ticket first, then opens TicketBuyActivity when a session exists,
	 * otherwise LoginActivity with back_activity set to buyTicket.
	 */
	public void doBuy(int position) {
		Intent intent;

		// 取得订票对象
		ITicketNetApplication.ticketOrder = mAdapterTicket.getItem(position);
		
		// 直接购票
		if (ITicketNetApplication.session != null) {
			intent = new Intent(TicketListActivity.this, TicketBuyActivity.class);
		// 先登录再购票
		} else {
			intent = new Intent(TicketListActivity.this, LoginActivity.class);
			intent.putExtra("back_activity", "buyTicket");
		}
		startActivity(intent);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Starts empty so a failed request still returns an object; onPostExecute then finds
			// no sellStatus key, throws JSONException and shows the no-result header.
			JSONObject json = new JSONObject();

			try {
				// Only endName is URL-encoded; the other values are appended as they are.
				String url = Configuration.getBaseURL() + "BusTicketInfo.go?method=queryTicketInfo"
							 + "&type=android"
							 + "&pszSellStationId=" + sellStationCode
							 + "&endName=" + URLEncoder.encode(endStationName, "UTF-8")
							 + "&pszBusdate=" + date
							 + "&proxyId=" + proxyCode
							 + "&start=" + start
							 + "&limit=" + limit;
				json = ITicketNetApplication.http.getJSONObject(url);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				String sellStatus = json.getString("sellStatus");
				// A missing status counts as "0"; only "1" means no route was found, and any other
				// value goes on to read the rows.
				String status = (json.has("status") ? json.getString("status") : "0");

				// 未找到线路信息
				if ("1".equals(status)) {
					mlistview.onRefreshComplete();
					mlistview.resetHeaderNoResult(getString(R.string.ticket_list_noline));
				} else {
					JSONArray array = json.getJSONArray("rows");
					
					// Values arrive as strings, so price and seat count are parsed from them;
					// sellStatus is read once from the top level and copied onto every ticket.
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Ticket ticket = new Ticket();

						ticket.busId = object.getString("busId");
						ticket.date = object.getString("busDate");
						ticket.time = object.getString("busStartTime");
						ticket.sellSationCode = object.getString("sellStationId");
						ticket.sellSationName = object.getString("sellStationName");
						ticket.endSationCode = object.getString("stationId");
						ticket.endSationName = object.getString("stationName");
						ticket.priceFull = Float.valueOf(object.getString("fullPrice"));
						ticket.saleSeatQuantity = Integer.valueOf(object.getString("saleSeatQuantity"));
						ticket.proxyCode = object.getString("proxyId");
						ticket.routeId = object.getString("routeId");
						ticket.routeName = object.getString("routeName");
						ticket.sellStatus = sellStatus;
						
						mAdapterTicket.add(ticket);
					}

					mlistview.onRefreshComplete();

					// With start 0, limit 999999 and totalCount 40, 0 + 999999 >= 40, so the
					// header is removed and paging stops; only a totalCount above start + limit
					// moves start on to the next page.
					if ( (start + limit) >=json.getInt("totalCount")) {
						mlistview.removeHeader();
					} else {
						start += limit;
					}
				}
			} catch (JSONException e) {
				mlistview.onRefreshComplete();
				mlistview.resetHeaderNoResult(getString(R.string.ticket_list_noresult));
				e.printStackTrace();
			}
			
			super.onPostExecute(json);
		}
	}

	/**
	 * Holds a fixed row position, so a buy button click buys that row's ticket through doBuy.
	 */
	public class BuyButtonListener implements View.OnClickListener {
		private int position;
		
		BuyButtonListener(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			doBuy(position);
		}
	}
}
