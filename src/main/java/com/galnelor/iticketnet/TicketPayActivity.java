/*
 * Shows a confirmation of the pending order before online payment, reading the buyer from
 * ITicketNetApplication.session and the trip from ITicketNetApplication.ticketOrder. Pressing
 * submit runs TicketSubmitTask. A true result shows PayResultDialog and also starts
 * TicketPayWebActivity for the payment page. The dialog's order-detail button moves on to
 * MyOrderDetailActivity, while the on-screen back button and the hardware back key both go to
 * MyOrderActivity and close this screen.
 */
package com.galnelor.iticketnet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

/**
 * 支付信息确认
 */
public class TicketPayActivity extends BaseActivity {
	private TicketSubmitTask mTicketSubmitTask;
	
	private Button mButtonSubmit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_pay);
		
		TextView tvTicketPayDelare = (TextView) this.findViewById(R.id.tvTicketPayDelare);
		String delare = getString(R.string.ticket_pay_delare);
		// The declaration string is a MessageFormat pattern, filled with the value of
		// ITicketNetApplication.autoUnOrder.
		tvTicketPayDelare.setText(MessageFormat.format(delare, ITicketNetApplication.autoUnOrder));
		
		TextView tvPayInfo = (TextView) this.findViewById(R.id.tvTicketPayInfo);
		TextView mTitleButton = (TextView) this.findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title_ticket_pay);
		TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);
        
        Ticket ticket = ITicketNetApplication.ticketOrder;
        // Children are charged the full price: 2 full and 1 child at 30.0 give count 3 and cost
        // 90.0.
        int count = ticket.fullCount + ticket.childCount;
        float cost = count * ticket.priceFull;
        Session session =  ITicketNetApplication.session;
        tvPayInfo.setText("身份证号:" + session.idcard +
        		          "\n手机号码:" + session.mobile +
        		          "\n车次信息:" + ticket.date + " " + ticket.sellSationName + "-" + ticket.endSationName + " " + ticket.time + "出发" +
        		          "\n欲购票数：" + count + " 总金额：" + cost);
        
        mButtonSubmit = (Button) this.findViewById(R.id.btnTicketPaySubmit);
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While an earlier task is still RUNNING the click is ignored; a finished task is
				// replaced by a new one, since an AsyncTask can execute only once.
				if (mTicketSubmitTask != null &&
					mTicketSubmitTask.getStatus() == AsyncTask.Status.RUNNING) {
					return;
				} else {
					mTicketSubmitTask = new TicketSubmitTask();
					mTicketSubmitTask.execute();
				}
			}
		});
		
		Button backButton = (Button) this.findViewById(R.id.top_back);
		backButton.setText("返回我的订单");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				TicketPayActivity.this.goBack();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent to goBack; every other key returns false without calling the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return false;
	}
	
	/**
	 * Starts MyOrderActivity before finishing, so leaving this screen lands on the order list
	 * rather than the previous screen.
	 */
	private void goBack() {
		Intent intent = new Intent(TicketPayActivity.this, MyOrderActivity.class);
		this.startActivity(intent);
		this.finish();
	}
	
	private class TicketSubmitTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean flag) {
			if (flag) {
				// The dialog belongs to this activity, which is not finished here, so it is still
				// waiting on this screen when the payment page closes.
				PayResultDialog dialog = new PayResultDialog(TicketPayActivity.this);
				dialog.show();
				
				Intent intent = new Intent(TicketPayActivity.this, TicketPayWebActivity.class);
				TicketPayActivity.this.startActivity(intent);
				Toast.makeText(TicketPayActivity.this, "正在跳转支付页面..., 请稍后", Toast.LENGTH_LONG).show();
			} else {
				String message = getString(R.string.ticket_confirm_submit_failure);
				updateProgress(message);
			}
			
			super.onPostExecute(flag);
		}
	}
	
	/**
	 * 支付结果对话框
	 */
	public class PayResultDialog extends Dialog {
		
		public PayResultDialog(Context context) {
			super(context);
		}
		
		@Override
		protected void onCreate (Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ticket_pay_dialog);
			setTitle("订单支付是否成功？");
			
			Button btnClose =	(Button) findViewById(R.id.btnClose);
	        btnClose.setHeight(5);
	        btnClose.setOnClickListener(new View.OnClickListener() {
				public void	onClick(View v) {
					PayResultDialog.this.dismiss();
				}
			});
	        
	        Button btnOrderDetail = (Button) findViewById(R.id.btnOrderDetail);
	        btnOrderDetail.setSingleLine(true);
	        btnOrderDetail.setOnClickListener(new View.OnClickListener() {
				public void	onClick(View v) {
					// Dismisses the dialog, then opens order details with pay_success set to the
					// string "true" and finishes this activity so back does not return to the
					// confirmation.
					PayResultDialog.this.dismiss();
					
					// 跳转到订单详情页面
					Intent intent = new Intent(TicketPayActivity.this, MyOrderDetailActivity.class);
					intent.putExtra("pay_success", "true");
					TicketPayActivity.this.startActivity(intent);
					TicketPayActivity.this.finish();
				}
			});
		}
	}
	
	private void updateProgress(String msg) {
		
	}
}
