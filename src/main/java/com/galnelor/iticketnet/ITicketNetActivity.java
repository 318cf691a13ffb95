/*
 * Main ticket search form: the user gives a departure station, a destination and a travel date,
 * then starts a query. The departure needs a proxy code and a station code as well as its name.
 * These come from StationActivity, or from the last search saved in ITicketNetApplication as
 * "proxyCode,stationCode,name". If the user types a name, the query first sends it to
 * StationActivity. When that result comes back with queryList set, onActivityResult runs the query
 * again with the codes filled in. A complete query saves the choice and opens TicketListActivity.
 * The footer opens orders (or login first) and settings.
 */
package com.galnelor.iticketnet;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class ITicketNetActivity extends BaseActivity
{
	private static final String TAG = "ITicketNetActivity";
    /**
     * Intent action used by createIntent to reach this screen.
     */
    private static final String LAUNCH_ACTION = "com.galnelor.iticketnet.TICKET";
        
    /**
     * Request codes that let onActivityResult tell a departure-station result from a
     * destination-city result.
     */
    private static final int STATION_REQUEST_CODE = 1;
    private static final int CITY_REQUEST_CODE = 2;
    
    /**
     * Empty or null means the departure text has not been matched to a station yet, so
     * doQueryTicketInfo looks it up first.
     */
    private String mProxyCode; //代售点编号
    private String mSellStationCode; //出发地编号
    
    private EditText mAutoViewSellSation;
    private EditText mAutoViewEndSation;
    
    private Button mBtnDoQuery;
    private Button mBtnStationSelect;
    private Button mBtnCitySelect;
    private TextView mProgressText;
    
    /**
     * The month is zero-based, as in Calendar; updateDisplay adds one when showing it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    
    private EditText mEditTextDate;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		TextView mTitleButton = (TextView) findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title);
    	TextPaint tp = mTitleButton.getPaint(); 
    	tp.setFakeBoldText(true);
    	
    	bindFooterButtonEvent();
    	
    	//新版本执行下载
    	Bundle bundle = getIntent().getExtras();  
        // Without extras, or without a true "newVersion" flag, no update download starts.
        if (bundle != null) {
        	boolean newVersion = bundle.getBoolean("newVersion");  
	        if(newVersion) {  
	        	ITicketNetApplication.doNewVersionUpdate(ITicketNetActivity.this);	            
	      	}
        }
        
        mAutoViewSellSation = (EditText)findViewById(R.id.autoCompleteSellSation);
        mAutoViewEndSation = (EditText)findViewById(R.id.autoCompleteEndStation);
        
        mAutoViewSellSation.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key on the departure field clears both codes, so edited text is never sent
				// with codes from an earlier pick. Returning false lets the key still reach the
				// field.
				mProxyCode = "";
				mSellStationCode = "";
				return false;
			}        	
        });
        
        mProgressText = (TextView) findViewById(R.id.textViewProgress);
        // Keeps the message text across a configuration change.
        mProgressText.setFreezesText(true);
        mProgressText.setText("");
      
        mEditTextDate = (EditText)findViewById(R.id.editTextDate);	    	
        mEditTextDate.setOnClickListener(new View.OnClickListener()
     	{
         		@Override
         		public void onClick(View view) 
         		{
         			// Id 0 is the only id onCreateDialog builds, as a date picker.
         			showDialog(0);
         		}
     	});
        
        final Calendar c = Calendar.getInstance();
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
	    // The date defaults to today until the user picks another one.
	    updateDisplay();

        
        mBtnDoQuery = (Button)findViewById(R.id.btnDoQuery);
        mBtnDoQuery.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				doQueryTicketInfo();
			}
        });
        
        mBtnStationSelect = (Button)findViewById(R.id.btnStationSelect);
        mBtnStationSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Empty query and queryList false: the user browses the station list, and the
				// result only fills the departure fields without querying.
				doQueryStation(false, "");
			}
        });
        
        mBtnCitySelect = (Button)findViewById(R.id.btnCitySelect);
        mBtnCitySelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				doQueryCity();
			}
        });
        
		// A saved "running" flag is only logged; nothing restarts.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey("running") &&
				savedInstanceState.getBoolean("running") == true) {
			Log.d(TAG, "Was previously logging in. Restart action.");
		}
		
		String sellStationValue = ITicketNetApplication.getSellStation();
		String endStationValue = ITicketNetApplication.getEndStation();
		// The saved value is split on commas: element 0 is the proxy code, 1 the station code, 2
		// the displayed name. The destination is restored only when a departure was saved.
		if (!"".equals(sellStationValue)) {
			String[] arr = sellStationValue.split(",");
			mProxyCode = arr[0];
			mSellStationCode = arr[1];
			mAutoViewSellSation.setText(arr[2]);
			if (!"".equals(endStationValue)) {
				mAutoViewEndSation.setText(endStationValue);
			}
		}
	}
	
	private void bindFooterButtonEvent() {
		TextView tvMain = (TextView)findViewById(R.id.footer_btn_main);
		TextView tvMyOrder = (TextView)findViewById(R.id.footer_btn_myorder);
		TextView tvOption = (TextView)findViewById(R.id.footer_btn_option);
		// The main tab stands for this screen, so it is disabled and its listener does nothing.
		tvMain.setEnabled(false);
		tvMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
			}
		});
		tvMyOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果没登陆过,弹出登陆窗口
				//如果已经登陆过,直接进入我的订单
				Intent i;
				// A non-null session counts as logged in: orders open directly and this screen
				// closes. Otherwise login opens with back_activity "myorder", and this screen
				// stays underneath.
				if (ITicketNetApplication.session != null) {
					i = new Intent(ITicketNetActivity.this, MyOrderActivity.class);
					startActivity(i);
					finish();
				} else {
					i = new Intent(ITicketNetActivity.this, LoginActivity.class);
					i.putExtra("back_activity", "myorder");
					startActivity(i);
				}
			}
		});
		tvOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ITicketNetActivity.this, SystemActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	private void doQueryTicketInfo() {
		String strSellStationName = mAutoViewSellSation.getText().toString().trim();
		String strEndStationName = mAutoViewEndSation.getText().toString().trim();
		if (TextUtils.isEmpty(strSellStationName)) {
			updateProgress(getString(R.string.query_input_sellstation));
		} else if (TextUtils.isEmpty(strEndStationName)) {
			updateProgress(getString(R.string.query_input_endsellstation));
		} else {
			updateProgress("");
			// No station code means the name was typed. StationActivity is asked to match it, and
			// the query resumes in onActivityResult if the result carries queryList.
			if (TextUtils.isEmpty(mSellStationCode)) { //直接输入
				doQueryStation(true, mAutoViewSellSation.getText().toString().trim());
			} else { //下拉选择
                // Same comma-joined format that onCreate splits when restoring, so the next launch
                // refills the fields.
                String sellStaionValue = 
                	mProxyCode + "," + 
                	mSellStationCode.trim() + "," + 
                	mAutoViewSellSation.getText().toString().trim();
                String endStaionValue = mAutoViewEndSation.getText().toString().trim();
                ITicketNetApplication.saveSellEndStation(sellStaionValue, endStaionValue);
                
				Bundle bundle = new Bundle();
				bundle.putString("proxyCode", mProxyCode);
				bundle.putString("sellStationCode", mSellStationCode.trim());
				bundle.putString("sellStationName", strSellStationName);
				bundle.putString("endStationName", strEndStationName);
				// The date text has a trailing space from updateDisplay, which trim removes.
				bundle.putString("date", mEditTextDate.getText().toString().trim());
				
				//发送到TicketList界面
				Intent intent = new Intent(this, TicketListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	private void doQueryStation(boolean queryList, String query) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCity", false); //出发地或到达地
		bundle.putBoolean("queryList", queryList); //直接列表
		bundle.putString("query", query); //搜索字符串
		Intent i = new Intent(this, StationActivity.class);
		i.putExtras(bundle);
		startActivityForResult(i, STATION_REQUEST_CODE);
	}
	
	private void doQueryCity() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCity", true); //出发地或到达地
		Intent i = new Intent(this, StationActivity.class);
		i.putExtras(bundle);
	    startActivityForResult(i, CITY_REQUEST_CODE);
	}
	
	/**
	 * Stores the picked date in the fields and reformats the text box. onCreateDialog uses these
	 * fields as the picker's initial values.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
              public void onDateSet(DatePicker datePicker, int year, 
                                    int monthOfYear, int dayOfMonth) {
            	mYear = year;
              	mMonth = monthOfYear;
              	mDay = dayOfMonth;
                updateDisplay();
              }
	};
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
	    switch (id)
	    {
	    	case 0:
	    		dialog = new DatePickerDialog(
	    			this,
	    			mDateSetListener,
	                mYear, mMonth, mDay);
	        	break;
	    	default:
	    		break;
	    }
	    return dialog;
	 }
	
	/**
	 * Pads one-digit values to two digits: 3 gives "03", 12 stays "12".
	 */
	private String formateTime(int time) {
		String timeStr;
		if(time < 10) {
			timeStr = "0"+String.valueOf(time);
		} else {
			timeStr = String.valueOf(time);
		}
		return timeStr;
	}
	
	private void updateDisplay() {
		// Builds year-month-day with a trailing space. For example, mMonth 0 and mDay 5 give
		// "-01-05 " after the year, since the month is shifted from zero-based.
		mEditTextDate.setText(
	          new StringBuilder()
	                  .append(mYear).append("-")
	                  .append(formateTime(mMonth + 1)).append("-")
	                  .append(formateTime(mDay)).append(" "));
	}
	
	 private void updateProgress(String progress) {
		 mProgressText.setText(progress);
	 }
	
	/**
	 * The context is not used; the intent is resolved by action alone. FLAG_ACTIVITY_CLEAR_TOP
	 * closes activities above a running instance of this screen instead of stacking a new one.
	 */
	public static Intent createIntent(Context context)
	{
		Intent i = new Intent(LAUNCH_ACTION);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first Back press of a hold shows the exit dialog. Back is consumed; other keys
	    // get default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	      ITicketNetApplication.showExitdialog(this);
	    }

	    return keyCode == KeyEvent.KEYCODE_BACK;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{		
		// Only a departure-station result can set this; a city result never starts a query.
		boolean queryList = false;
		
	    if (requestCode == STATION_REQUEST_CODE &&
                resultCode == RESULT_OK) {
            // Replaces both codes and the displayed name with the chosen station, so the codes
            // match the text again.
            Bundle extras = intent.getExtras();
            mProxyCode = extras.getString("proxyCode");
            mSellStationCode = extras.getString("stationCode");
            mAutoViewSellSation.setText(extras.getString("stationName"));
            
            queryList = extras.getBoolean("queryList");
	    } else if (requestCode == CITY_REQUEST_CODE &&
                resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            mAutoViewEndSation.setText(extras.getString("cityName"));
	    }
	    
	    // Finishes a query that began with a typed departure name, now that the station codes are
	    // set.
	    if (queryList) {
	    	doQueryTicketInfo();
	    }
	}
	
}
