/*
 * Checks a mobile number and password with the server on a background LoginTask, whose
 * TaskListener drives the screen: it disables the button and shows a status while the request
 * runs, then reports the result. On success the session and its cookie go into
 * ITicketNetApplication, the credentials are stored or erased according to the checkbox, and the
 * screen opens the one the caller named before finishing. The register and forgot-password links
 * open their own screens.
 */
package com.galnelor.iticketnet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelor.iticketnet.task.GenericTask;
import com.galnelor.iticketnet.task.TaskListener;
import com.galnelor.iticketnet.task.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member login. Afterwards goes on by the "back_activity" extra: "buyTicket", "myorder" or
 * "system".
 */
public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";

	private EditText mEditMobile;
	private EditText mEditPassword;
	private CheckBox mCbRemember;
	private TextView mTextMsg;
	private Button mBtnLogin;

	/**
	 * Null when the caller gave no extra; login then just finishes and the caller shows again.
	 */
	private String mBackActivity;

	private LoginTask mLoginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		TextView mTitleButton = (TextView) findViewById(R.id.title);
		mTitleButton.setText(R.string.app_title_login);
		mTitleButton.getPaint().setFakeBoldText(true);

		mBackActivity = getIntent().getStringExtra("back_activity");

		mEditMobile = (EditText) findViewById(R.id.editMobile);
		mEditPassword = (EditText) findViewById(R.id.editPassword);
		mCbRemember = (CheckBox) findViewById(R.id.cbRemember);
		mTextMsg = (TextView) findViewById(R.id.textViewMsg);

		// 记住的账号
		String mobile = ITicketNetApplication.mPref.getString(Preferences.USERNAME_KEY, "");
		// An empty stored mobile means nothing was remembered, so the fields stay blank and the
		// box unchecked.
		if (!"".equals(mobile)) {
			mEditMobile.setText(mobile);
			mEditPassword.setText(ITicketNetApplication.mPref.getString(Preferences.PASSWORD_KEY, ""));
			mCbRemember.setChecked(true);
		}

		mBtnLogin = (Button) findViewById(R.id.btnDoLogin);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		findViewById(R.id.tvForgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
			}
		});
	}

	private void doLogin() {
		String mobile = mEditMobile.getText().toString().trim();
		String password = mEditPassword.getText().toString().trim();
		// Trimmed values are checked, so a field of spaces counts as empty and never reaches the
		// server.
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
			mTextMsg.setText(R.string.login_status_null_username_or_password);
			return;
		}
		// A second tap while the request runs is ignored; a finished task is replaced by a new
		// one, since an AsyncTask can run only once.
		if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		mLoginTask = new LoginTask(mobile, password);
		mLoginTask.setListener(mLoginTaskListener);
		mLoginTask.execute();
	}

	private void onLoginSuccess(Session session) {
		ITicketNetApplication.session = session;
		ITicketNetApplication.cookieSession = "JSESSIONID=" + session.sessionid;

		// Unchecking the box also wipes an account remembered earlier.
		if (mCbRemember.isChecked()) {
			ITicketNetApplication.mPref.edit()
					.putString(Preferences.USERNAME_KEY, mEditMobile.getText().toString().trim())
					.putString(Preferences.PASSWORD_KEY, mEditPassword.getText().toString().trim())
					.commit();
		} else {
			ITicketNetApplication.mPref.edit()
					.remove(Preferences.USERNAME_KEY)
					.remove(Preferences.PASSWORD_KEY)
					.commit();
		}

		// Any other value of back_activity, null included, opens nothing.
		Intent intent = null;
		if ("buyTicket".equals(mBackActivity)) {
			intent = new Intent(this, TicketBuyActivity.class);
		} else if ("myorder".equals(mBackActivity)) {
			intent = new Intent(this, MyOrderActivity.class);
		} else if ("system".equals(mBackActivity)) {
			// The system menu underneath is made anew, so its first row reads 注销.
			intent = new Intent(this, SystemActivity.class);
			// Activities above the existing system menu, this one included, are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (intent != null) {
			startActivity(intent);
		}
		finish();
	}

	private final TaskListener mLoginTaskListener = new TaskListener() {
		@Override
		public String getName() {
			return "Login";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mBtnLogin.setEnabled(false);
			mTextMsg.setText(R.string.login_status_logging_in);
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Re-enabled on every result so a failed login can be retried.
			mBtnLogin.setEnabled(true);
			if (result == TaskResult.OK) {
				// The session is read from the task itself, which kept it from the background
				// thread.
				onLoginSuccess(((LoginTask) task).session);
			} else if (result == TaskResult.AUTH_ERROR) {
				mTextMsg.setText(R.string.login_userorpass_error);
			} else {
				// FAILED and IO_ERROR both end here with the network message.
				mTextMsg.setText("登录失败，请检查网络");
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
			mBtnLogin.setEnabled(true);
		}
	};

	/**
	 * Static so the running task keeps no reference to the activity; it hands back its result
	 * through the session field.
	 */
	private static class LoginTask extends GenericTask {
		private final String mobile;
		private final String password;
		Session session;

		LoginTask(String mobile, String password) {
			this.mobile = mobile;
			this.password = password;
		}

		@Override
		protected TaskResult doInBackground(Void... params) {
			try {
				JSONObject json = ITicketNetApplication.http.getJSONObject(Configuration.getBaseURL()
						+ "BusTicketMember.go?method=login&mobile=" + mobile + "&password=" + password);
				// optString gives "" when success is absent, so only an explicit "false" counts as
				// wrong credentials; otherwise all five fields must be present.
				if ("false".equals(json.optString("success"))) {
					return TaskResult.AUTH_ERROR;
				}
				session = new Session();
				session.sessionid = json.getString("sessionid");
				session.userid = json.getString("userid");
				session.username = json.getString("username");
				session.mobile = json.getString("mobile");
				session.idcard = json.getString("idcard");
				return TaskResult.OK;
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
		}
	}
}
