/*
 * Collects a phone number and password, checks them locally, then runs a two-step network login
 * through one Handler. Business.login posts a login result; on success the session id is saved
 * through DBUser and Business.getUserInfo is called with the same handler. Only the user-info
 * reply ends the flow, storing the info on the application object and returning RESULT_CODE_OK to
 * the caller. The progress dialog shown on click stays up across both requests and is dismissed on
 * either failure or on the final success.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页
 */
public class LoginActivity extends Activity {
	// 返回结果代码
	public static final int RESULT_CODE_OK = 100;

	// 控件变量
	private LinearLayout moLlBack;
	private TextView moTvRegister;
	private EditText moEtUsername, moEtPassword;
	private ImageView moIvUserList;
	private Button moBtnLogin;
	private AlertDialog moProgressLogging;

	// 其它变量
	private Handler moHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	/**
	 * 初始化数据
	 */
	private void initMembers() {
		// 控件
		moLlBack = (LinearLayout) findViewById(R.id.login_ll_back);
		moTvRegister = (TextView) findViewById(R.id.login_tv_register);
		moEtUsername = (EditText) findViewById(R.id.login_et_username);
		moEtPassword = (EditText) findViewById(R.id.login_et_password);
		moIvUserList = (ImageView) findViewById(R.id.login_iv_user_list);
		moBtnLogin = (Button) findViewById(R.id.login_btn_login);
	}

	/**
	 * 赋值handler
	 */
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {

			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				// 登录成功
				case MsgTypes.LOGIN_SUCCESS:
					// The success payload is a string map; its session_id entry is both stored
					// locally and passed on to fetch the user's profile. The username and password
					// are read from the fields again when this reply arrives, not captured at
					// click time.
					Map<String, String> lmLoginResult = (HashMap<String, String>) poMsg.obj;
					// 添加该登录用户
					DBUser loDBUser = new DBUser(LoginActivity.this);
					String lsUsername = moEtUsername.getText().toString();
					String lsPassword = moEtPassword.getText().toString();
					loDBUser.addUser(lsUsername, lsPassword);
					loDBUser.userLogin(lsUsername, lsPassword,
							lmLoginResult.get("session_id"));
					// 获取用户信息
					Business.getUserInfo(LoginActivity.this, moHandler,
							lmLoginResult.get("session_id"));
					break;
				case MsgTypes.LOGIN_FAILED:
					// Failure messages carry a displayable message string in obj, shown as a long
					// toast after the progress dialog closes.
					moProgressLogging.dismiss();
					Toast.makeText(LoginActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				case MsgTypes.GET_USER_INFO_SUCCESS:
					// 隐藏正在登录
					moProgressLogging.dismiss();
					Map<String, String> lmUserInfo = (Map<String, String>) poMsg.obj;
					((DinnerApp) getApplication()).setUserInfo(lmUserInfo);
					// MainActivity checks for this code under REQUEST_CODE_LOGIN and refreshes its
					// mine page's logged-in view.
					setResult(RESULT_CODE_OK);
					finish();
					break;
				case MsgTypes.GET_USER_INFO_FAILED:
					moProgressLogging.dismiss();
					Toast.makeText(LoginActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}

	/**
	 * 初始化控件
	 */
	private void initWidgets() {
		// 获取最后登录用户
		DBUser loDbUser = new DBUser(this);
		// Prefills the username with the last stored user; on first use there is no such user and
		// the field stays empty.
		Map<String, String> lmUser = loDbUser.getLastUser();
		// 非首次使用APP时填入最后登录的用户名
		if (lmUser != null) {
			moEtUsername.setText(lmUser.get("username"));
		}
	}

	/**
	 * 给控件赋值事件监听器
	 */
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moTvRegister.setOnClickListener(new OnRegister());
		moBtnLogin.setOnClickListener(new OnLogin());
	}

	/**
	 * 点击返回
	 */
	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LoginActivity.this.onBackPressed();
		}

	}

	/**
	 * 点击注册
	 */
	private class OnRegister implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.gotoActivity(LoginActivity.this, RegisterActivity.class,
					false, null, null);
		}

	}

	/**
	 * 点击登录
	 */
	private class OnLogin implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first problem: blank or whitespace-only phone,
			// phone rejected by Utils.isPhoneNumberValid, empty password, then a password under
			// six characters. A five-character password therefore shows the length message and
			// sends nothing.
			String lsPhoneNumber = moEtUsername.getText().toString();
			String lsPassword = moEtPassword.getText().toString();
			// 校验电话号码
			if (lsPhoneNumber.trim().length() == 0) {
				Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			} else if (!Utils.isPhoneNumberValid(lsPhoneNumber)) {
				Toast.makeText(LoginActivity.this, "手机号不正确", Toast.LENGTH_SHORT).show();
			} else if (lsPassword.length() == 0) {
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (lsPassword.length() < 6) {
				Toast.makeText(LoginActivity.this, "密码长度最小为6位", Toast.LENGTH_SHORT).show();
			} else {
				// 显示正在登录...
				moProgressLogging = Utils.showProgress(LoginActivity.this,
						"正在登录...");
				// The dialog is kept in moProgressLogging so the handler can dismiss it when a
				// reply arrives.
				Business.login(LoginActivity.this, moHandler, lsPhoneNumber,
						lsPassword);
			}
		}

	}

}
