/*
 * Opens the member's session on the server's page by putting the session id into the URL path as
 * ;jsessionid=, so ITicketNetApplication.session must be set before this screen starts.
 */
package com.galnelor.iticketnet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * The server's modify-password page for the logged-in member. Only its save step loads in place;
 * any other link closes the screen.
 */
public class ModifyPwdActivity extends BaseActivity {
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the register layout, which holds the title, the back button and the webview.
		setContentView(R.layout.register);

		TextView mTitleButton = (TextView) findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title_modifypwd);
		mTitleButton.getPaint().setFakeBoldText(true);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		progressDialog = ProgressDialog.show(this, "请稍等...", "网页加载中...", true);
		webview.loadUrl(Configuration.getBaseURL() + "modifyPasw.jsp;jsessionid="
				+ ITicketNetApplication.session.sessionid);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL without "ModifyPwd" closes the screen; returning true in both cases
				// keeps the WebView from loading the link on its own.
				if (!url.contains("ModifyPwd")) {
					finish();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the first finished page finds the dialog showing; later pages skip the
				// dismiss.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				super.onPageFinished(view, url);
			}
		});

		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
