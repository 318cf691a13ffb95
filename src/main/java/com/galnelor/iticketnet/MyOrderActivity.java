/*
 * Shows the signed-in member's bus ticket orders in a pull-to-refresh list. Each refresh runs
 * GetDataTask, which fetches one page of orders in the background using the shared session, then
 * on the UI thread turns each row into a Ticket added to the adapter. A server timeout error
 * instead clears the shared session and sends the user to LoginActivity. Per-row button listeners
 * read a Ticket back from the adapter by position, either to show its details or to store it in
 * ITicketNetApplication.ticketOrder before opening the payment screen.
 */
package com.galnelor.iticketnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnelor.iticketnet.util.DateTimeHelper;
import com.markupartist.android.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity {
	private static final String TAG = "MyOrderActivity";
	
	private PullToRefreshListView mlistview;
	private OrderAdapter<Ticket> mAdapterOrder;

	/**
	 * Offset of the next page sent to the server; it only grows, by limit, after a page that does
	 * not reach totalCount.
	 */
	private int start = 0;
	/**
	 * Page size sent as the limit parameter; unless the server reports more than 99999 orders, the
	 * first successful refresh removes the pull header.
	 */
	private int limit = 99999;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder);
		
		//标题
		TextView mTitleButton = (TextView)findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_myorder);
        mTitleButton.getPaint().setFakeBoldText(true);
        
		mlistview = (PullToRefreshListView)findViewById(R.id.orderlist);
		mlistview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		mAdapterOrder = new OrderAdapter<Ticket>(this,R.layout.order);
		mAdapterOrder.setNotifyOnChange(false);
		mlistview.setAdapter(mAdapterOrder);  
		mlistview.doFresh();
		mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			}
		});
		
		bindFooterButtonEvent();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The result stays empty if the request throws. onPostExecute then fails at
			// getJSONArray("rows"), so the list is unchanged and the refresh ends with a failure text.
			JSONObject result = new JSONObject();
			String url;
			try{				
				// The session comes from a shared static: its sessionid goes into the URL path and
				// its userid selects whose orders are listed; if it is null the exception is
				// caught below and the empty result is returned.
				Session session = ITicketNetApplication.session;
				url = new StringBuilder(Configuration.getBaseURL())
						.append("BusTicketOrder.go;jsessionid=")
						.append(session.sessionid)
						.append("?method=showOrderByCust&memberId=")
						.append(ITicketNetApplication.session.userid)
						.append("&start=").append(start)
						.append("&limit=").append(limit).toString();
				result = ITicketNetApplication.http.getJSONObject(url);
			}catch(Exception e){
				Log.e(TAG,e.getMessage(),e);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
				try {
					// A server-side session timeout arrives as error "timeout"; the shared session
					// is dropped so later screens need a new login, and back_activity names this
					// screen for LoginActivity.
					if(result.has("error")&& "timeout".equals(result.getString("error"))){
						ITicketNetApplication.session = null;
			            Intent intent = new Intent(MyOrderActivity.this,LoginActivity.class);
			            intent.putExtra("back_activity", "myorder");
			            // 启动Intent
			            MyOrderActivity.this.startActivity(intent);
			            finish();
			            return;
					}
					
					//get json array data from json object
					JSONArray arr = result.getJSONArray("rows");
					for(int i = 0;i<arr.length();i++){						
						JSONObject json = arr.getJSONObject(i);
						Ticket ticket = new Ticket();
						// BusTime is split by position: the first ten characters become the date
						// and everything from index 11 the time, so the character at index 10 is
						// dropped as a separator.
						ticket.date =  json.getString("BusTime").substring(0, 10);
						ticket.time = json.getString("BusTime").substring(11);
						ticket.sellSationName = json.getString("SellStationName");
						ticket.endSationName = json.getString("EndStationName");
						ticket.priceFull = Float.valueOf(json.getString("FullPrice"));
						ticket.busId = json.getString("BusId");
						ticket.fullCount  = json.getInt("FullTicketCount");
						ticket.childCount = json.getInt("ChildrenTicketCount");
						ticket.orderNo = json.getString("OrderId");
						ticket.status = json.getString("Status");
						ticket.orderTime = DateTimeHelper.parseDateTime(json.getString("OperatorTime"));
						ticket.orderPass = json.getString("Pass");
						ticket.orderSeatList = json.getString("SeatList");
						mAdapterOrder.add(ticket);
					}
					mlistview.onRefreshComplete();
					
					// Paging check, e.g. start 0, limit 99999, totalCount 40: 99999 >= 40, so the
					// header is removed; with totalCount 150000, start moves to 99999 for the next
					// pull.
					if((start+limit)>=result.getInt("totalCount")){
						mlistview.removeHeader();
					}
					else{
						start = start+limit;
					}
				} catch (JSONException e) {
					// The refresh is ended here as on success, then the header shows a
					// failed-load, tap-to-retry text; rows added to the adapter before the failing
					// row stay in the list.
					mlistview.onRefreshComplete();
					mlistview.resetHeaderNoResult("加载失败，点击重试");
					e.printStackTrace();
				}
			 super.onPostExecute(result);
		}
	}
	
	protected void showDetailDialog(Ticket ticket){
		// Shows the order number, ticket pickup password and seat list of one Ticket; the only
		// button just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("订单号:" + ticket.orderNo
				+ "\n取票密码："+ ticket.orderPass
				+ "\n座位号:" + ticket.orderSeatList);
		builder.setTitle("订单明细");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void bindFooterButtonEvent(){
		TextView tvMain = (TextView)findViewById(R.id.footer_btn_main);
        TextView tvMyOrder = (TextView)findViewById(R.id.footer_btn_myorder);
        TextView tvOption = (TextView)findViewById(R.id.footer_btn_option);
        
        //设置当前页按钮为禁用状态
        tvMyOrder.setEnabled(false);

        // Switching to another tab starts its activity and finishes this one, so tab changes do
        // not pile this screen up on the back stack.
        tvMain.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyOrderActivity.this,ITicketNetActivity.class);
				MyOrderActivity.this.startActivity(intent);
				MyOrderActivity.this.finish();
			}
        });
        
        tvMyOrder.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
        });
        
        tvOption.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyOrderActivity.this,SystemActivity.class);
                MyOrderActivity.this.startActivity(intent);
                MyOrderActivity.this.finish();
			}
        });
	}
	
	/**
	 * Consumes Back; other keys get default handling. Back opens the exit dialog only on the first
	 * event, so holding the key does not stack dialogs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK : // 监听back键
			if(event.getRepeatCount() == 0){
				ITicketNetApplication.showExitdialog(this);
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
	
	/**
	 * Bound to one list position at creation; the Ticket is looked up from the adapter only on
	 * click, so it is whatever the adapter holds at that position then.
	 */
	public class DetailButtonListener implements View.OnClickListener{
		private int position;
		DetailButtonListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			showDetailDialog(mAdapterOrder.getItem(position));
		}
	}
	
	public class PayButtonListener implements View.OnClickListener{
		private int position;
		PayButtonListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			// The chosen order travels through the shared static field rather than the Intent,
			// which carries no extras.
			ITicketNetApplication.ticketOrder = mAdapterOrder.getItem(position);
			Intent intent = new Intent(MyOrderActivity.this,TicketPayActivity.class);
			MyOrderActivity.this.startActivity(intent);
		}	
	}
}
