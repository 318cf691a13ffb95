/*
 * Shows the registration web page in a WebView, with a progress dialog until a page finishes
 * loading. Back walks the WebView history before leaving the screen. The custom client loads only
 * links whose URL contains saveMember, and closes the screen on any other link.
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

public class RegisterActivity extends BaseActivity {
    private static final String TAG = "RegisterActivity";

    private WebView webview;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        TextView mTitleButton = (TextView) findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_register);
        TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        // The dialog is shown before loading starts and is dismissed in onPageFinished; the true
        // argument makes it indeterminate.
        progressDialog = ProgressDialog.show(this, "请稍等...", "网页加载中...", true);
        webview.loadUrl(Configuration.getBaseURL() + "/webregistrate.jsp");
        webview.setWebViewClient(new MyWebViewClient());

        Button backButton = (Button) findViewById(R.id.top_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            // Returning true consumes Back, so the activity stays open while the page has history
            // to go back to.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Returning true tells the WebView the app handled the link itself, so a saveMember link
         * is loaded into the same view and any other link ends the activity.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("saveMember")) {
                finish();
            } else {
                view.loadUrl(url);
            }
            return true;
        }
        public void onPageFinished(WebView view, String url) {
            // onPageFinished runs for every page, including the saveMember page, but the dialog
            // only needs dismissing once.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            super.onPageFinished(view, url);
        }
    }
}
