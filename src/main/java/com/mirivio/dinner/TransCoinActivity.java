/*
 * Transfers coins to another user chosen by phone number, guarded by an SMS verify code. The
 * send-code button starts a request, and its success starts a countdown loop on that button
 * through Utils, which onDestroy ends. The submit button checks the inputs in a fixed order and
 * only then starts the transfer. Both requests report to moHandler, which closes the progress
 * dialog opened at the click and shows the outcome.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.listeners.OnConfirmDialogOk;

public class TransCoinActivity extends Activity
{
	/**
	 * Set as the result only after a successful transfer, so the caller can tell whether coins
	 * moved.
	 */
	public static final int RESULT_CODE_OK = 100;

	private LinearLayout moLlBack;
	private EditText moEtToPhoneNumber;
	private EditText moEtTransNum;
	private EditText moEtVerifyCode;
	private Button moBtnSendVerifyCode;
	private Button moBtnOk;
	
	private Handler moHandler;
	private AlertDialog moProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_trans_coin);

		initMembers();
		setHandler();
		setEventListeners();
	}
	
	@Override
	protected void onDestroy()
	{
		// Ends the button countdown loop started after a code was sent.
		Utils.killSendSmsBtnLoop();
		super.onDestroy();
	}
	
	private void initMembers()
	{
		moLlBack = (LinearLayout) this.findViewById(R.id.trans_coin_ll_back);
		moEtToPhoneNumber = (EditText) this.findViewById(R.id.trans_coin_et_to_phone_number);
		moEtTransNum = (EditText) this.findViewById(R.id.trans_coin_et_num);
		moEtVerifyCode = (EditText) this.findViewById(R.id.trans_coin_et_verify_code);
		moBtnSendVerifyCode = (Button) this.findViewById(R.id.trans_coin_btn_send_verify_code);
		moBtnOk = (Button) this.findViewById(R.id.trans_coin_btn_ok);
	}

	@SuppressLint("HandlerLeak")
	private void setHandler()
	{
		// Runs on the UI thread; every branch dismisses the progress dialog opened by the click
		// that started the request.
		moHandler = new Handler()
		{
			@Override
			public void handleMessage(Message poMsg)
			{
				switch (poMsg.what)
				{
					case MsgTypes.SEND_VERIFY_CODE_TRANS_COIN_SUCCESS: // verify code sent
						moProgress.dismiss();
						// The countdown length is given in milliseconds, so 60000 is one minute.
						Utils.startSendSmsBtnLoop(TransCoinActivity.this, moBtnSendVerifyCode, 60000);
						break;
						
					case MsgTypes.SEND_VERIFY_CODE_TRANS_COIN_FAILED: // sending verify code failed
						moProgress.dismiss();
						Toast.makeText(TransCoinActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT).show();
						break;
						
					case MsgTypes.TRANS_COIN_SUCCESS: // transfer succeeded
						moProgress.dismiss();
						// The result is set before the dialog appears, so leaving through its OK
						// button or through back both return RESULT_CODE_OK.
						setResult(RESULT_CODE_OK);
						Utils.alertInfoDialog(TransCoinActivity.this, null, "\u606d\u559c\u60a8\uff0c\u8f6c\u8d26\u6210\u529f", null, new OnConfirmDialogOk()
						{
							@Override
							public void doOk()
							{
								TransCoinActivity.this.onBackPressed();
							}
						});
						break;
					
					case MsgTypes.TRANS_COIN_FAILED: // transfer failed
						moProgress.dismiss();
						Utils.alertInfoDialog(TransCoinActivity.this, null, (String) poMsg.obj, null, null);
						break;
				}
			}
		};
	}

	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
		moBtnSendVerifyCode.setOnClickListener(new OnSendVerifyCode());
		moBtnOk.setOnClickListener(new OnSubmit());
	}

	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}

	private class OnSendVerifyCode implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			moProgress = Utils.showProgress(TransCoinActivity.this, "\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801...");
			Business.sendVerifyCodeTransCoin(TransCoinActivity.this, moHandler, Utils.getSessionId(TransCoinActivity.this));
		}
	}

	private class OnSubmit implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String lsToPhoneNumber = moEtToPhoneNumber.getText().toString();
			String lsVerifyCode = moEtVerifyCode.getText().toString();
			String lsNum = moEtTransNum.getText().toString();
			
			// Checks run top to bottom and stop at the first failure, each with its own toast:
			// recipient present, recipient valid, code present, code at least six characters,
			// amount present, amount above zero. The amount is parsed as an int only for the last
			// check, and the request gets the original text.
			if (Utils.isStrEmpty(lsToPhoneNumber, false))
			{
				Toast.makeText(TransCoinActivity.this, "\u8bf7\u8f93\u5165\u5bf9\u65b9\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
			}
			else if (!Utils.isPhoneNumberValid(lsToPhoneNumber))
			{
				Toast.makeText(TransCoinActivity.this, "\u624b\u673a\u53f7\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isStrEmpty(lsVerifyCode, false))
			{
				Toast.makeText(TransCoinActivity.this, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
			}
			else if (lsVerifyCode.length() < 6)
			{
				Toast.makeText(TransCoinActivity.this, "\u9a8c\u8bc1\u7801\u5e94\u4e3a6\u4f4d\u6570\u5b57", Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isStrEmpty(lsNum, false))
			{
				Toast.makeText(TransCoinActivity.this, "\u8bf7\u8f93\u5165\u8f6c\u8d26\u91d1\u989d", Toast.LENGTH_SHORT).show();
			}
			else if (Integer.parseInt(lsNum) <= 0)
			{
				Toast.makeText(TransCoinActivity.this, "\u8f6c\u8d26\u91d1\u989d\u5fc5\u987b\u5927\u4e8e0", Toast.LENGTH_SHORT).show();
			}
			else
			{
				moProgress = Utils.showProgress(TransCoinActivity.this, "\u6b63\u5728\u8f6c\u8d26...");
				Business.transCoin(TransCoinActivity.this, moHandler, Utils.getSessionId(TransCoinActivity.this), lsToPhoneNumber, lsNum, lsVerifyCode);
			}
		}
	}
}
