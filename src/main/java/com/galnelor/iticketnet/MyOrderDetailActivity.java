/*
 * Shows one order, taken from the shared ITicketNetApplication.ticketOrder, with a line of trip
 * details and a status text. When opened with extra pay_success set to "true" it first asks the
 * server for the order's current status, synchronously in onCreate, and overwrites the ticket's
 * status. Both the back key and the top back button open MyOrderActivity anew and finish this
 * screen.
 */
package com.galnelor.iticketnet;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class MyOrderDetailActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder_detail);
	
		TextView tvOrderInfo = (TextView)findViewById(R.id.tvOrderInfo);
		TextView tvTicketInfo = (TextView)findViewById(R.id.tvTicketInfo);
		
		//标题
		TextView mTitleButton = (TextView)findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_myorder_detail);
        mTitleButton.getPaint().setFakeBoldText(true);
        
        Ticket ticket = ITicketNetApplication.ticketOrder;
        Session session = ITicketNetApplication.session;
        
		// Only the exact string "true" triggers the status refresh; if the request or parse fails
		// the exception is printed and the previous status is kept.
		Bundle bundle = this.getIntent().getExtras();
		String paySuccess = bundle.getString("pay_success");
		if("true".equals(paySuccess)){
			try {
				String url = new StringBuilder(Configuration.getBaseURL())
						.append("BusTicketOrder.go;jsessionid=")
						.append(session.sessionid)
						.append("?method=getOrderStatus&orderId=")
						.append(ticket.orderNo)
						.toString();
				JSONObject json = ITicketNetApplication.http.getJSONObject(url);
				ticket.status = json.getString("status");
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		tvTicketInfo.setText(ticket.date + ", "+ticket.sellSationName
				+"-"+ ticket.endSationName + "," + ticket.time
				+ "出发" + ",票价:" + ticket.priceFull);
		// Status codes: "1" shows pickup details, "3" shows a voided notice, and any other value,
		// including null, is treated as unpaid and reveals the continue-pay button.
		if("1".equals(ticket.status)){ //1 已购
			tvOrderInfo.setText("订单号:" + ticket.orderNo
					+ "\n取票密码:"+ ticket.orderPass
					+ "\n座位号:" + ticket.orderSeatList);
		}else if("3".equals(ticket.status)){ //3 已作废
			tvOrderInfo.setText("该订单已经作废");
		}else{
			tvOrderInfo.setText("该订单未收到网银的支付信息, 请核查是否已经支付");
			Button btn = (Button)findViewById(R.id.btnContiuePay);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// No extras are passed; the payment screen is opened while ticketOrder still
					// holds this order.
					Intent intent = new Intent(MyOrderDetailActivity.this, TicketPayActivity.class);
					MyOrderDetailActivity.this.startActivity(intent);
				}
			});
		}
		
		Button backButton = (Button)findViewById(R.id.top_back);
		backButton.setText("返回我的订单");
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK : // 监听back键
			goBack();
			return true;
		}
		
		// Other keys are reported as unhandled without calling the superclass.
		return false;
	}
	
	private void goBack(){
		Intent intent = new Intent(MyOrderDetailActivity.this,MyOrderActivity.class);
		MyOrderDetailActivity.this.startActivity(intent);
		finish();
	}

}
