/*
 * Shows the password-recovery web page from the server in a WebView, with a progress dialog that
 * stays up until the first page finishes loading. MyWebViewClient keeps navigation inside the
 * reset flow: links whose URL contains "ResetPwd" load in the same view, and any other link closes
 * the screen. The Back key walks back through the page history before it closes the activity, and
 * the top back button closes it at once.
 */
package com.galnelor.iticketnet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 
 * 类说明：找回密码页面
 * 
 */
public class ForgotActivity extends BaseActivity
{
	@SuppressWarnings("unused")
	private static final String TAG = ForgotActivity.class.getSimpleName();
	private WebView webview;
	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		TextView mTitleButton = (TextView) findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title_forgot);
    	TextPaint tp = mTitleButton.getPaint(); 
    	tp.setFakeBoldText(true);
    	
    	webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// The third argument makes the dialog indeterminate; only onPageFinished in
		// MyWebViewClient dismisses it.
		progressDialog = ProgressDialog.show(this, "请稍等...", "网页加载中...", true);
		webview.loadUrl(Configuration.getBaseURL() + "findPasw.jsp");
		webview.setWebViewClient(new MyWebViewClient());
		Button backButton = (Button) findViewById(R.id.top_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps back through the page history; other keys, and Back with no page history, get
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack())
		{
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Any link without "ResetPwd" in its URL ends the recovery flow and closes this
			// screen. Returning true in both branches means the WebView never loads a URL by
			// itself.
			if (!url.contains("ResetPwd")) {
				finish();
			} else {
				view.loadUrl(url);
			}			
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// onPageFinished fires for every page loaded later, after the dialog is already gone,
			// so the check avoids dismissing it again.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			super.onPageFinished(view, url);
		}
	}
}
