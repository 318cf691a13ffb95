/*
 * Gives every screen an untitled window; the screens shown call super.onCreate before
 * setContentView, so the feature is requested first.
 */
package com.galnelor.iticketnet;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of every screen. The screens draw their own header, so no window title is shown.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
