/*
 * Collects a real name and ID card number, checks them locally, and runs an ID check through
 * AuthServer on a background thread while a progress dialog is shown. The worker posts AUTH_ID_OK
 * or AUTH_ID_ERR to mHandler, which runs on the thread that created it and closes the dialog; only
 * the error case shows a toast. mProgressDlg also serves as the in-progress flag: while it is
 * non-null, a check is running.
 */
package com.garlator.dyrz.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.R;
import com.garlator.dyrz.bean.AuthIdBean;
import com.garlator.dyrz.service.AuthServer;
import com.garlator.dyrz.utils.T;
import com.garlator.dyrz.utils.ValidateUtils;

public class AuthIdActivity extends BaseActivity implements View.OnClickListener {
	private EditText mNameET = null;
	private EditText mIdET = null;
	private ProgressDialog mProgressDlg = null;

	/**
	 * Message codes sent from the worker thread to mHandler. The values only need to differ from
	 * each other.
	 */
	private static final int AUTH_ID_OK = 10;
	private static final int AUTH_ID_ERR = 11;
	/**
	 * Holds the latest answer from AuthServer and is assigned on the worker thread.
	 */
	private AuthIdBean mAuthIdBean = null;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_auth_id);
	}

	@Override
	protected void initializeViews() {
		showTitle("身份认证");

		mNameET = findViewById(R.id.auth_id_name_et);
		mIdET = findViewById(R.id.auth_id_id_et);
	}

	@Override
	protected void initializeData() {

	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AUTH_ID_OK:
				// Clearing the field after dismissing the dialog lets authId accept a new request.
				mProgressDlg.dismiss();
				mProgressDlg = null;
				break;
			case AUTH_ID_ERR:
				mProgressDlg.dismiss();
				mProgressDlg = null;
				T.showShort(getApplicationContext(), "认证失败！");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The dialog's window belongs to this screen, so it closes with it; a later answer's dismiss
	 * then finds it already closed and does nothing.
	 */
	@Override
	protected void onDestroy() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		hideKeyBoard();

		String nameStr = mNameET.getText().toString();
		String idStr = mIdET.getText().toString();

		// Checks run in order and stop at the first failure: empty name, then empty ID, then the
		// ID format through ValidateUtils.
		if (nameStr.length() == 0) {
			T.showShort(getApplicationContext(), "请输入真实姓名!");
		} else if (idStr.length() == 0) {
			T.showShort(getApplicationContext(), "请输入身份证号!");
		} else if (!ValidateUtils.validateIdentityCard(idStr)) {
			T.showShort(getApplicationContext(), "身份证号有误!");
		} else {
			authId(nameStr, idStr);
		}
	}

	private void authId(final String name, final String identity) {
		// 认证进行中时忽略重复请求
		if (mProgressDlg == null) {
			mProgressDlg = ProgressDialog.show(AuthIdActivity.this, "", "身份认证进行中...", true);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread. A getRet() of 0 means success, and any other value
					// is treated as failure.
					mAuthIdBean = AuthServer.authID("", name, identity);

					if (mAuthIdBean.getRet() == 0) {
						Message msg = new Message();
						msg.what = AUTH_ID_OK;
						msg.obj = mAuthIdBean.getMessage();
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = AUTH_ID_ERR;
						msg.obj = mAuthIdBean.getMessage();
						mHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

}
