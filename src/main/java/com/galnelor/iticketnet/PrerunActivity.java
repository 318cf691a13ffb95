/*
 * Shows a startup layout while a background task runs the server version check through
 * ITicketNetApplication, then opens ITicketNetActivity and finishes itself so this screen does not
 * remain in the back stack.
 */
package com.galnelor.iticketnet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Checks for a new version, then opens the main activity
 */
public class PrerunActivity extends BaseActivity {
	
	private static final String TAG = "PrerunActivity";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.prerun);
		
		//check new version
		(new GetVersionTask()).execute();
	}
	
	 /**
     * Get Version Data from server task
     */
    private class GetVersionTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params){			
			return ITicketNetApplication.getServerVerCode(PrerunActivity.this, false);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {		
			Intent intent = new Intent();
			intent.setClass(PrerunActivity.this,ITicketNetActivity.class);
			// A true result is passed on as the newVersion extra; on false the extra is simply
			// absent.
			if(result){
				intent.putExtra("newVersion", true);
			}
			PrerunActivity.this.startActivity(intent);
			PrerunActivity.this.finish();
			super.onPostExecute(result);
		}
    }
}
