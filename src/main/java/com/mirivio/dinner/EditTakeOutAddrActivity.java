/*
 * Edits a delivery address passed in as the Serializable "data" map. The fields are pre-filled,
 * the city is picked in CityListActivity, and saving checks the four inputs before sending them
 * through Business.editReceiveAddr. The result comes back as a message on moHandler, which closes
 * the progress dialog and then either returns RESULT_CODE_OK and finishes or shows the error text
 * from the message. onCreate calls setHandler before setting the listeners, so moHandler already
 * exists when a save can start.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.util.Map;

public class EditTakeOutAddrActivity extends Activity
{
	/**
	 * Request code for the city picker, checked in onActivityResult. It has the same value as
	 * RESULT_CODE_OK but plays a different role.
	 */
	private static final int REQUEST_CODE_GET_CITY_OK = 100;
	/**
	 * Result returned to the caller after the server accepts the edit.
	 */
	public static final int RESULT_CODE_OK = 100;
	private LinearLayout moLlBack;
	private TextView moTvSave;
	private EditText moEtLinkMan;
	private EditText moEtPhone;
	private EditText moEtMinuteAddr;
	private TextView moTvCity;
	private Map<String,String> mmAddress;
	private Handler moHandler;
	private AlertDialog moProgressEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_take_out_addr);
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_GET_CITY_OK:
			{
				// Any other result, such as the user backing out of the picker, keeps the current
				// city text, and the intent is read only on success.
				if (resultCode == CityListActivity.RESULT_CODE_OK)
				{
					moTvCity.setText(intent.getStringExtra("city"));
				}
			}
			break;
			default:
			break;
		}
	}
	
	private void initMembers()
	{
		moLlBack = (LinearLayout)findViewById(R.id.edit_take_out_addr_ll_back);
		moTvSave = (TextView)findViewById(R.id.edit_take_out_addr_tv_save);
		moEtLinkMan = (EditText)findViewById(R.id.edit_take_out_addr_et_linkman);
		moEtPhone = (EditText)findViewById(R.id.edit_take_out_addr_et_phone);
		moEtMinuteAddr = (EditText)findViewById(R.id.edit_take_out_addr_et_minute);
		moTvCity = (TextView)findViewById(R.id.edit_take_out_addr_tv_city);
		mmAddress = (Map<String,String>)getIntent().getSerializableExtra("data");
	}
	
	private void setHandler()
	{
		// Created on the main thread in onCreate, so handleMessage runs on the main thread and can
		// touch the views and the dialog.
		moHandler = new Handler()
		{
			@Override
			public void handleMessage(Message poMsg)
			{
				switch (poMsg.what)
				{
					// 修改收货地址成功
					case MsgTypes.EDIT_RECEIVE_ADDR_SUCCESS:
					{
						// This is the dialog OnSave opened just before the request; it is
						// dismissed and cleared whichever result arrives.
						moProgressEdit.dismiss();
						moProgressEdit = null;
						setResult(RESULT_CODE_OK);
						finish();
					}
					break;
					// 修改收货地址失败
					case MsgTypes.EDIT_RECEIVE_ADDR_FAILED:
					{
						moProgressEdit.dismiss();
						moProgressEdit = null;
						// Expects the failure text to arrive as a String in poMsg.obj.
						Toast.makeText(EditTakeOutAddrActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					}
					break;
					default:
					break;
				}
			}
		};
	}
	
	private void initWidgets()
	{
		moEtLinkMan.setText(mmAddress.get("name"));
		moEtPhone.setText(mmAddress.get("telephone"));
		moEtMinuteAddr.setText(mmAddress.get("address"));
		moTvCity.setText(mmAddress.get("city"));
	}
	
	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
		moTvSave.setOnClickListener(new OnSave());
		moTvCity.setOnClickListener(new OnSetCity());
	}
	
	private class OnSetCity implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Utils.gotoActivityForResult(EditTakeOutAddrActivity.this, CityListActivity.class, false, REQUEST_CODE_GET_CITY_OK, null, null);
		}
	}
	
	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}
	
	private class OnSave implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The city is read from the TextView, so it is either the pre-filled value or the one
			// chosen in CityListActivity.
			String lsName = moEtLinkMan.getText().toString();
			String lsTelephone = moEtPhone.getText().toString();
			String lsCity = moTvCity.getText().toString();
			String lsAddr = moEtMinuteAddr.getText().toString();
			// Checks run in form order and stop at the first field Utils.isStrEmpty reports as
			// empty, so only one prompt is shown. For example, a blank name and a blank phone show
			// only the contact prompt.
			if (Utils.isStrEmpty(lsName, false))
			{
				Toast.makeText(EditTakeOutAddrActivity.this, "请输入联系人", Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isStrEmpty(lsTelephone, false))
			{
				Toast.makeText(EditTakeOutAddrActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isStrEmpty(lsCity, false))
			{
				Toast.makeText(EditTakeOutAddrActivity.this, "请选择所在城市", Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isStrEmpty(lsAddr, false))
			{
				Toast.makeText(EditTakeOutAddrActivity.this, "请输入详细地址", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Only the address id comes from the original map; the other four values are the
				// edited inputs, and the session id is fetched from Utils on every save.
				moProgressEdit = Utils.showProgress(EditTakeOutAddrActivity.this, "正在提交...");
				Business.editReceiveAddr(EditTakeOutAddrActivity.this, 
						moHandler, 
						Utils.getSessionId(EditTakeOutAddrActivity.this), 
						mmAddress.get("id"), 
						lsCity,
						lsName,
						lsTelephone, 
						lsAddr);
			}
		}
	}
}
