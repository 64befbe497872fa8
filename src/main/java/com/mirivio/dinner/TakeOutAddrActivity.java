/*
 * Lists the user's saved delivery addresses and lets the user return one to the caller, edit one,
 * add one, or use a location fix to prefill a new one. initWidget shows a progress dialog and asks
 * Business for the addresses; the Handler then dismisses that dialog and passes the list to the
 * adapter, or shows the error text. After the add or edit screen returns RESULT_CODE_OK,
 * onActivityResult calls initWidget again, which reloads the list. The location listener opens the
 * add screen only while the activity is between onResume and onPause.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mirivio.dinner.adapter.TakeOutAddrListAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeOutAddrActivity extends Activity {
	
	/**
	 * The add and edit screens are started with these request codes. They return RESULT_CODE_OK,
	 * and when this screen is used to pick an address it returns RESULT_CODE_OK to its own caller.
	 */
	public static final int REQUEST_CODE_ADD_ADDR = 100;
	public static final int REQUEST_CODE_EDIT_ADDR = 101;
	public static final int RESULT_CODE_OK = 100;
	
	/**
	 * True only between onResume and onPause; location fixes that arrive at any other time are
	 * dropped.
	 */
	private boolean mbActivated;
	/**
	 * Select mode: a tapped address goes back to the caller instead of opening the edit screen.
	 */
	private boolean mbIsSelAddr;
	
	/**
	 * Created in initWidget and dismissed and cleared by the Handler when the load reports success
	 * or failure.
	 */
	private AlertDialog moProgressLoad;
	
	//地址列表
	private ListView moLv;
	
	//头部区域
	private LinearLayout moLlBack;
	
	//底部区域
	private LinearLayout moLlOrientation;
	private LinearLayout moLlAddAddr;
	private TextView moTvLocHere;
	
	private Handler moHandler;
	private TakeOutAddrListAdapter moAddrListAdapter;
	private LocationClient moLocClient;
	private BDLocationListener moLocListener;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_take_out_addr);
		initMembers();
		setHandler();
		initWidget();
		setEventListeners();
	}
	
	protected void onResume() {
		super.onResume();
		mbActivated = true;
	}
	
	protected void onPause() {
		super.onPause();
		mbActivated = false;
	}
	
	protected void onDestroy() {
		// Stops location requests before the activity is torn down.
		moLocClient.stop();
		super.onDestroy();
	}
	
	/**
	 * Add and edit are handled the same way: only a successful result reloads the list, and any
	 * other outcome leaves it unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_CODE_ADD_ADDR:
			if (resultCode == RESULT_CODE_OK) {
				initWidget();
			}
			break;
		case REQUEST_CODE_EDIT_ADDR:
			if (resultCode == RESULT_CODE_OK) {
				initWidget();
			}
			break;
		default:
			break;
		}
	}
	
	private void initMembers() {
		//地址列表
		moLv = (ListView)findViewById(R.id.take_out_addr_lv);
		
		//头部区域
		moLlBack = (LinearLayout)findViewById(R.id.take_out_addr_ll_back);
		
		//底部区域
		moLlOrientation = (LinearLayout)findViewById(R.id.take_out_addr_ll_orientation);
		moLlAddAddr = (LinearLayout)findViewById(R.id.take_out_addr_ll_add_addr);
		moTvLocHere = (TextView)findViewById(R.id.take_out_addr_tv_location_here);
		
		moAddrListAdapter = new TakeOutAddrListAdapter(this);
		
		// Only the presence of the "set_addr" extra matters; its value is ignored.
		mbIsSelAddr = getIntent().getStringExtra("set_addr") != null;
		
		moLocClient = new LocationClient(this);
		LocationClientOption loption = new LocationClientOption();
		loption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		loption.setCoorType("bd09ll");
		// A periodic scan every 5000 ms, but the listener stops the client on its first callback,
		// so each tap yields one fix.
		loption.setScanSpan(5000);
		loption.setIsNeedAddress(true);
		
		moLocClient.setLocOption(loption);
		
		moLocListener = new BDLocationListener() {

			public void onReceiveLocation(BDLocation poLoc) {
				// Stops after the first callback and restores the button label, even when the fix
				// is null or the activity is paused.
				moLocClient.stop();
				moTvLocHere.setText(getResources().getString(R.string.addr_orientation));
				
				if (mbActivated) {
					if (poLoc == null) {
						Toast.makeText(TakeOutAddrActivity.this, "定位失败，请重新定位", Toast.LENGTH_LONG).show();
					} else {
						Map<String, String> lmLoc = new HashMap<String, String>();
						String lsCity = poLoc.getCity();
						// Removes every "市" from the city name, so "西安市" becomes "西安"; a null city
						// is stored unchanged.
						if (lsCity != null && lsCity.contains("市")) {
							lsCity = lsCity.replace("市", "");
						}
						lmLoc.put("city", lsCity);
						lmLoc.put("addr", poLoc.getAddrStr());
						
						// Prefills the new-address screen with city and addr under "location"; the
						// add request code means a saved address reloads this list.
						Utils.gotoActivityForResult(TakeOutAddrActivity.this, NewTakeOutAddrActivity.class, false, REQUEST_CODE_ADD_ADDR, "location", (Serializable)lmLoc);
					}
				}
			}
			
		};
		
		moLocClient.registerLocationListener(moLocListener);
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				// On success, obj holds the address list; on failure, obj holds the message shown
				// in the toast. Both branches expect the dialog from initWidget to still be set.
				case MsgTypes.GET_RECEIVE_ADDRS_SUCCESS:
					moProgressLoad.dismiss();
					moProgressLoad = null;
					
					List<Map<String, String>> llAddrs = (List<Map<String, String>>)poMsg.obj;
					moAddrListAdapter.setData(llAddrs);
					break;
				case MsgTypes.GET_RECEIVE_ADDRS_FAILED:
					moProgressLoad.dismiss();
					moProgressLoad = null;
					
					Toast.makeText(TakeOutAddrActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}
	
	/**
	 * Runs on create and after each successful add or edit: it sets the adapter, shows a new
	 * progress dialog and requests the addresses for the current session and the city stored in
	 * the config.
	 */
	private void initWidget() {
		moLv.setAdapter(moAddrListAdapter);
		moProgressLoad = Utils.showProgress(this, "正在加载...");
		Business.getReceiveAddrs(this, moHandler, Utils.getSessionId(this), Utils.getCfg(this, "city"));
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moLlOrientation.setOnClickListener(new OnOrientation());
		moLlAddAddr.setOnClickListener(new OnAddAddr());
		moLv.setOnItemClickListener(new OnItemLv());
	}
	
	private class OnBack implements View.OnClickListener {
		public void onClick(View v) {
			onBackPressed();
		}
	}
	
	private class OnOrientation implements View.OnClickListener {
		public void onClick(View v) {
			moTvLocHere.setText("定位中...");
			// The client is started here and stopped again by the listener, so each tap starts a
			// new one-shot fix.
			moLocClient.start();
			moLocClient.requestLocation();
		}
	}
	
	private class OnAddAddr implements View.OnClickListener {
		public void onClick(View v) {
			// Passes no extras, so the new-address screen opens empty.
			Utils.gotoActivityForResult(TakeOutAddrActivity.this, NewTakeOutAddrActivity.class, false, REQUEST_CODE_ADD_ADDR, null, null);
		}
	}
	
	private class OnItemLv implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, String> lmTakeOutAddrInfo = (Map<String, String>)moAddrListAdapter.getItem(position);
			// In select mode, the map goes back under "addr" with RESULT_CODE_OK and the screen
			// closes; otherwise the edit screen opens with it under "data".
			if (mbIsSelAddr) {
				Intent loData = new Intent();
				loData.putExtra("addr", (Serializable)lmTakeOutAddrInfo);
				setResult(RESULT_CODE_OK, loData);
				finish();
			} else {
				Utils.gotoActivityForResult(TakeOutAddrActivity.this, EditTakeOutAddrActivity.class, false, REQUEST_CODE_EDIT_ADDR, "data", (Serializable)lmTakeOutAddrInfo);
			}
		}
	}
	
}
