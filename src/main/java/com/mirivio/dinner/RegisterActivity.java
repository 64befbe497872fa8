/*
 * Runs the sign-up screen. The user enters a phone number, requests an SMS code, types a password
 * twice, may name an inviter's phone number, and must accept the user agreement. Each button
 * checks its inputs locally and shows a toast on failure. When the inputs pass, it shows a
 * progress dialog and hands the work to Business along with moHandler; the handler's cases dismiss
 * that dialog and report the outcome, and the activity finishes after a successful registration.
 * moProgress is the state shared between the listeners that open the dialog and the handler that
 * closes it.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.util.Map;

public class RegisterActivity extends Activity {

	private LinearLayout moLlBack;
	private EditText moEtUsername, moEtVerifyCode, moEtPassword, moEtPasswordAgain, moEtInviteUsername;
	private Button moBtnSendVerifyCode, moBtnCheckInviteUser, moBtnRegister;
	private CheckBox moCbProtocol;
	private TextView moTvProtocol;

	/**
	 * Receives the asynchronous results on the main thread. Every case dismisses moProgress, so
	 * each request is started only after moProgress has been assigned.
	 */
	private Handler moHandler;
	/**
	 * Holds the dialog of the most recent request; each listener overwrites it right before
	 * calling Business.
	 */
	private AlertDialog moProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Order matters: the listeners read the views found in initMembers and pass moHandler, so
		// both must exist before setEventListeners runs.
		initMembers();
		setHandler();
		setEventListeners();
	}

	@Override
	protected void onDestroy() {
		// Stops the resend countdown loop, which the send-verify-code success case starts, before
		// the activity is torn down.
		Utils.killSendSmsBtnLoop();
		super.onDestroy();
	}

	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.register_ll_back);
		moEtUsername = (EditText) findViewById(R.id.register_et_username);
		moEtVerifyCode = (EditText) findViewById(R.id.register_et_verify_code);
		moBtnSendVerifyCode = (Button) findViewById(R.id.register_btn_send_verify_code);
		moEtPassword = (EditText) findViewById(R.id.register_et_password);
		moEtPasswordAgain = (EditText) findViewById(R.id.register_et_password_again);
		moEtPasswordAgain = (EditText) findViewById(R.id.register_et_password_again);
		moEtInviteUsername = (EditText) findViewById(R.id.register_et_invite_username);
		moBtnCheckInviteUser = (Button) findViewById(R.id.register_btn_check_invite_user);
		moCbProtocol = (CheckBox) findViewById(R.id.register_cb_read_protocol);
		moTvProtocol = (TextView) findViewById(R.id.register_tv_protocol);
		moBtnRegister = (Button) findViewById(R.id.register_btn_register);
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {

		moHandler = new Handler() {
			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				// registration succeeded
				case MsgTypes.REGISTER_SUCCESS:
					moProgress.dismiss();
					Toast.makeText(RegisterActivity.this, "恭喜，注册成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case MsgTypes.REGISTER_FAILED:
					moProgress.dismiss();
					Toast.makeText(RegisterActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT).show();
					break;
				// verify code sent, start the resend countdown
				case MsgTypes.SEND_VERIFY_CODE_REGISTER_SUCCESS:
					moProgress.dismiss();
					// Passes 60 * 1000 = 60000 ms as the countdown length, so the wait before
					// another code can be requested is 60 seconds.
					Utils.startSendSmsBtnLoop(RegisterActivity.this, moBtnSendVerifyCode, 60 * 1000);
					break;
				case MsgTypes.SEND_VERIFY_CODE_REGISTER_FAILED:
					moProgress.dismiss();
					Toast.makeText(RegisterActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT).show();
					break;
				// inviter check result
				case MsgTypes.IS_USERNAME_EXIST_SUCCESS:
					moProgress.dismiss();
					@SuppressWarnings("unchecked")
					Map<String, String> lmCheckResult = (Map<String, String>) poMsg.obj;
					Utils.alertInfoDialog(RegisterActivity.this, null,
							Boolean.parseBoolean(lmCheckResult.get("exist")) ? "邀请人手机号验证通过" : "邀请人手机号不存在",
							null,
							null);
					break;
				case MsgTypes.IS_USERNAME_EXIST_FAILED:
					moProgress.dismiss();
					Toast.makeText(RegisterActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
			}

		};

	}

	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moBtnSendVerifyCode.setOnClickListener(new OnSendVerifyCode());
		moBtnCheckInviteUser.setOnClickListener(new OnCheckInviteUser());
		moTvProtocol.setOnClickListener(new OnViewProtocol());
		moBtnRegister.setOnClickListener(new OnRegister());
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnSendVerifyCode implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The empty check comes before the format check, so an empty field gets its own
			// message instead of the format error.
			String lsPhoneNumber = moEtUsername.getText().toString();
			if (Utils.isStrEmpty(lsPhoneNumber, false)) {
				Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			} else if (!Utils.isPhoneNumberValid(lsPhoneNumber)) {
				Toast.makeText(RegisterActivity.this, "手机号格式错误", Toast.LENGTH_SHORT).show();
			} else {
				// Reached only with a non-empty, valid number. The dialog is assigned before the
				// request so that the handler can dismiss it.
				moProgress = Utils.showProgress(RegisterActivity.this, "正在发送验证码...");
				Business.sendVerifyCodeRegister(RegisterActivity.this, moHandler, lsPhoneNumber);
			}

		}
	}

	/**
	 * Checks the form from top to bottom and stops at the first failure with a single toast, so
	 * each tap reports at most one problem; registration starts only when every check passes.
	 */
	private class OnRegister implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String lsPhoneNumber = moEtUsername.getText().toString();
			String lsVerifyCode = moEtVerifyCode.getText().toString();
			String lsPassword = moEtPassword.getText().toString();
			String lsPasswordAgain = moEtPasswordAgain.getText().toString();
			String lsInvitePhoneNumber = moEtInviteUsername.getText().toString();

			// This check trims, so a number made only of spaces is reported as missing here
			// instead of reaching the format check.
			if (lsPhoneNumber.trim().length() == 0) {
				Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!Utils.isPhoneNumberValid(lsPhoneNumber)) {
				Toast.makeText(RegisterActivity.this, "手机号不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			if (Utils.isStrEmpty(lsVerifyCode, false)) {
				Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Exactly six characters are required, and length is the only test at this step:
			// "12345" and "1234567" are rejected, while any six characters pass.
			if (lsVerifyCode.length() != 6) {
				Toast.makeText(RegisterActivity.this, "验证码应为6位数字", Toast.LENGTH_SHORT).show();
				return;
			}
			if (Utils.isStrEmpty(lsPassword, false)) {
				Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// This is a minimum only: "abc12" (5 characters) fails and "abc123" (6) passes; no
			// upper bound is checked.
			if (lsPassword.length() < 6) {
				Toast.makeText(RegisterActivity.this, "密码长度至少为6位", Toast.LENGTH_SHORT).show();
				return;
			}

			if (Utils.isStrEmpty(lsPasswordAgain, false)) {
				Toast.makeText(RegisterActivity.this, "请再次输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The two passwords are compared exactly and case-sensitively, after both are known to
			// be non-empty.
			if (!lsPassword.equals(lsPasswordAgain)) {
				Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			// The inviter is optional: a blank field skips the format check, while a filled one
			// must be a valid phone number.
			if (!Utils.isStrEmpty(lsInvitePhoneNumber, false)) {
				if (!Utils.isPhoneNumberValid(lsInvitePhoneNumber)) {
					Toast.makeText(RegisterActivity.this, "邀请人手机号不正确", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// A blank inviter is passed to Business.register as null rather than as the typed
			// text.
			if (Utils.isStrEmpty(lsInvitePhoneNumber, false)) {
				lsInvitePhoneNumber = null;
			}
			// The agreement box is checked last, so its message appears only once every field is
			// valid.
			if (!moCbProtocol.isChecked()) {
				Toast.makeText(RegisterActivity.this, "请阅读并同意用户协议", Toast.LENGTH_SHORT).show();
				return;
			}

			moProgress = Utils.showProgress(RegisterActivity.this, "正在注册...");
			Business.register(RegisterActivity.this, moHandler, lsPhoneNumber, lsVerifyCode, lsPassword, lsInvitePhoneNumber);
		}
	}

	/**
	 * Lets the user confirm an inviter before registering. After the same empty and format checks,
	 * it asks Business whether the number exists as a username, and the IS_USERNAME_EXIST cases
	 * show the answer.
	 */
	private class OnCheckInviteUser implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String lsInviterPhoneNumber = moEtInviteUsername.getText().toString();
			if (Utils.isStrEmpty(lsInviterPhoneNumber, false)) {
				Toast.makeText(RegisterActivity.this, "请输入邀请人手机号", Toast.LENGTH_SHORT).show();
			} else if (!Utils.isPhoneNumberValid(lsInviterPhoneNumber)) {
				Toast.makeText(RegisterActivity.this, "邀请人手机号不正确", Toast.LENGTH_SHORT).show();
			} else {
				moProgress = Utils.showProgress(RegisterActivity.this, "正在验证...");
				Business.isUsernameExist(RegisterActivity.this, moHandler, lsInviterPhoneNumber);
			}
		}
	}

	private class OnViewProtocol implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Shows the agreement text from the user_protocol string resource in an info dialog;
			// it does not tick the checkbox.
			Utils.alertInfoDialog(RegisterActivity.this,
					"同城吃货用户协议",
					getResources().getString(R.string.user_protocol),
					null,
					null);
		}
	}

}
