/*
 * Opens the payment page for the current order in a WebView with JavaScript enabled, carrying the
 * app's login session over as a cookie. The URL is built from the orderNo of
 * ITicketNetApplication.ticketOrder. The cookie is stored for that URL before loading, and a
 * progress dialog covers the load until the first page finishes. MyWebViewClient keeps navigation
 * inside the WebView and closes the screen once a payment callback address is reached.
 */
package com.galnelor.iticketnet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 在线支付页面
 */
public class TicketPayWebActivity extends BaseActivity {
	private final static String TAG = "TicketPayWebActivity";
	
	private WebView webview;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_pay_web);

		TextView mTitleButton = (TextView) this.findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title_ticket_webpay);
		TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);

        webview = (WebView) this.findViewById(R.id.wvTicketPay);
        webview.getSettings().setJavaScriptEnabled(true);

        // 加载URL地址
        Ticket ticket = ITicketNetApplication.ticketOrder;
        // The same address is used below as the cookie's scope, so the session cookie is sent with
        // this request.
        String url = Configuration.getBaseURL() + "BusTicketTrade.go?method=alipayTrady&isAndroid=true&orderId=" + ticket.orderNo; 

        // 创建CookieSyncManager
        CookieSyncManager.createInstance(this);
        // 创建CookieManager的实例
        CookieManager cookieManager = CookieManager.getInstance();
        // 设置允许保存cookie信息
        cookieManager.setAcceptCookie(true);
        // 设置cookie信息
        cookieManager.setCookie(url, ITicketNetApplication.cookieSession);
        // 同步cookie
        CookieSyncManager.getInstance().sync();

        String cookie = cookieManager.getCookie(url);
        // 会话cookie属于敏感信息，只记录是否设置成功
        Log.d(TAG, "ITicketNetApplication.cookieSession set-->" + (ITicketNetApplication.cookieSession != null) + ",cookie set ------>" + (cookie != null));
        // Indeterminate dialog shown before loading; MyWebViewClient.onPageFinished dismisses it.
        progressDialog = ProgressDialog.show(this, "请稍等...", "网页加载中...", true);
        webview.loadUrl(url);
        webview.setWebViewClient(new MyWebViewClient());

        Button backButton = (Button) this.findViewById(R.id.top_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				TicketPayWebActivity.this.finish();
			}
		});
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history. With no history, default handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
        	webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class MyWebViewClient extends WebViewClient {
    	/**
    	 * Returning true in every case means the WebView never follows a link on its own: callback
    	 * addresses close the activity with nothing loaded, and other addresses are loaded
    	 * explicitly into the same view.
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// 当地址包含支付回调路径时，关闭支付页面
    		if (url.contains("servlet/CallBack")) {
    			TicketPayWebActivity.this.finish();
    		} else {
    			view.loadUrl(url);
    		}
    		return true;
    	}
    	
    	@Override
    	public void onPageFinished (WebView view, String url) {
    		// onPageFinished can fire for every page and redirect, so the isShowing check keeps
    		// later calls from dismissing again.
    		if (progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		super.onPageFinished(view, url);
    	}
    }
}
