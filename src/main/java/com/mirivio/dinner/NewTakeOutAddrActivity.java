/*
 * Collects a new delivery address from four inputs: contact, phone, city and detailed address.
 * City and detailed address may be prefilled from a "location" map extra, and the city can be
 * chosen again through CityListActivity. Saving checks the fields, shows a progress dialog and
 * calls Business.addReceiveAddr. moHandler then dismisses the dialog: on success it returns
 * RESULT_CODE_OK and closes the page, and on failure it shows the server's message and leaves the
 * form open. The back bar and the old-address row both just go back.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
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

public class NewTakeOutAddrActivity extends Activity {

	//=======================================================================varibles
	
	/**选择城市的请求码*/
	private final static int REQUEST_CODE_GET_CITY_OK = 100;
	/**保存地址成功返回码*/
	public final static int RESULT_CODE_OK = 100;

	
	private LinearLayout moLlBack;
	private LinearLayout moLlOldAddr;
	private TextView moTvSave;
	private EditText moEtLinkMan;
	private EditText moEtPhone;
	private EditText moEtMinuteAddr;
	private TextView moTvCity;
	

	/**异步事件句柄*/
	private Handler moHandler;
	/**传入的位置信息（城市、地址）*/
	private Map<String, String> mmLocation;
	
	/**提交地址进度对话框*/
	private AlertDialog moProgressSubmit;

	
	//=======================================================================methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_take_out_addr);

		// setHandler runs before the listeners are attached, so moHandler already exists whenever
		// OnSave sends its request.
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_GET_CITY_OK: {
				// Only the "city" extra is read, and data is assumed to be non-null whenever
				// CityListActivity reports success.
				if(resultCode == CityListActivity.RESULT_CODE_OK){
					this.moTvCity.setText(data.getStringExtra("city"));
				}
				break;
			}
			default:
				break;
		}
	}


	/**
	 * 功能：初始化各成员变量 <br>
	 */
	private void initMembers() {
		this.moLlBack = (LinearLayout) this.findViewById(R.id.new_take_out_addr_ll_back);
		this.moTvSave = (TextView) this.findViewById(R.id.new_take_out_addr_tv_save);
		this.moEtLinkMan = (EditText) this.findViewById(R.id.new_take_out_addr_et_linkman);
		this.moEtPhone = (EditText) this.findViewById(R.id.new_take_out_addr_et_phone);
		this.moEtMinuteAddr = (EditText) this.findViewById(R.id.new_take_out_addr_et_minute);
		this.moTvCity = (TextView) this.findViewById(R.id.new_take_out_addr_tv_city);
		this.moLlOldAddr= (LinearLayout) this.findViewById(R.id.new_take_out_addr_ll_old_addr);
		// This is an unchecked cast and is null when the caller sends no "location" extra.
		// initWidgets checks for that case.
		this.mmLocation = (Map<String, String>) this.getIntent().getSerializableExtra("location");
	}

	/**
	 * 功能：创建异步事件句柄<br>
	 */
	@SuppressLint("HandlerLeak")
	private void setHandler(){
		// Both branches dismiss moProgressSubmit without a null check. This relies on OnSave
		// having set it before the request went out.
		this.moHandler = new Handler(){
			@Override
			public void handleMessage(Message poMsg) {
				switch(poMsg.what){
					case MsgTypes.ADD_RECEIVE_ADDR_SUCCESS:
						//保存成功
						moProgressSubmit.dismiss();
						moProgressSubmit = null;
						//返回成功结果并关闭页面
						setResult(RESULT_CODE_OK);
						finish();
						break;
					case MsgTypes.ADD_RECEIVE_ADDR_FAILED:
						//保存失败,提示
						moProgressSubmit.dismiss();
						moProgressSubmit = null;
						//提示用户保存失败
						Toast.makeText(NewTakeOutAddrActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
	}


	/**
	 * 功能：加载控件对象 <br>
	 */
	private void initWidgets() {
		// Without a location the city and address fields start empty and must be filled by the
		// user.
		if(mmLocation != null){
			moTvCity.setText(mmLocation.get("city"));
			moEtMinuteAddr.setText(mmLocation.get("addr"));
		}
	}



	/**
	 * 功能：加载控件侦听事件<br>
	 */
	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moLlOldAddr.setOnClickListener(new OnOldAddr());
		this.moTvSave.setOnClickListener(new OnSave());
		this.moTvCity.setOnClickListener(new OnSetCity());
	}


	private class OnBack implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	/**
	 * Choosing an existing address means leaving this form and going back to the previous page.
	 */
	private class OnOldAddr implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}


	private class OnSave implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			//点击了保存按钮
			String lsName = moEtLinkMan.getText().toString();
			String lsTelephone = moEtPhone.getText().toString();
			String lsCity = moTvCity.getText().toString();
			String lsAddr = moEtMinuteAddr.getText().toString();
			// Fields are checked in this order and only the first empty one is reported. For
			// example, with no contact and no phone, only the contact prompt shows.
			if (Utils.isStrEmpty(lsName, false)) {
				Toast.makeText(NewTakeOutAddrActivity.this, "请输入联系人", Toast.LENGTH_SHORT).show();
			}else if (Utils.isStrEmpty(lsTelephone, false)) {
				Toast.makeText(NewTakeOutAddrActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			}else if (Utils.isStrEmpty(lsCity, false)) {
				Toast.makeText(NewTakeOutAddrActivity.this, "请选择所在城市", Toast.LENGTH_SHORT).show();
			}else if (Utils.isStrEmpty(lsAddr, false)) {
				Toast.makeText(NewTakeOutAddrActivity.this, "请输入详细地址", Toast.LENGTH_SHORT).show();
			}else{
				//请求保存
				moProgressSubmit = Utils.showProgress(NewTakeOutAddrActivity.this, "正在添加...");
				Business.addReceiveAddr(NewTakeOutAddrActivity.this, moHandler, Utils.getSessionId(NewTakeOutAddrActivity.this), 
						lsCity, lsName, lsTelephone, lsAddr);
			}
		}
	}
	
	/**
	 * Opens the city list with no extra. The chosen city comes back through onActivityResult under
	 * REQUEST_CODE_GET_CITY_OK.
	 */
	private class OnSetCity implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			//进入城市选择页 
			Utils.gotoActivityForResult(NewTakeOutAddrActivity.this, CityListActivity.class, 
					false, REQUEST_CODE_GET_CITY_OK, null, null);	
		}
	}
}
