/*
 * Lets the user pick a city from a lettered, expandable list and returns it to the caller in the
 * "city" extra with RESULT_CODE_OK. Group 0 is the current-location group, which holds a fixed
 * status string until the location listener writes the located city into child 0. The other groups
 * come from one string array per letter. A side column of letter views scrolls the list to the
 * matching group. The location client starts in initWidgets, after the adapter exists, because its
 * listener writes into the adapter; it is stopped again in onDestroy.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mirivio.dinner.adapter.CityListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 选择城市页面
 *
 */
public class CityListActivity extends Activity {

	/**
	 * Passed as the resultCode to setResult along with the chosen city.
	 */
	public final static int RESULT_CODE_OK = 100;
	
	private LinearLayout moLlBack;
	private ExpandableListView moElv;
	private CityListAdapter moCityAdapter;
	private LinearLayout moLlLetters;
	
	private LocationClient moLocClient;
	private BDLocationListener moLocListener;// 定位监听接口
	
	/**
	 * Index 0 labels the location group and gets no side-column view. Indexes 1 onward pair with
	 * the nine city arrays in getCityList, so the array can have at most 10 entries and needs
	 * exactly 10 to show all nine.
	 */
	private String[] maCityLetters; // 字母
	private AlertDialog moProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);
		this.initMembers();
		this.initWidgets();
		this.setEventListeners();
	}

	@Override
	protected void onDestroy() {
		// Stops the client, which the listener may already have stopped after the first fix.
		moLocClient.stop();
		super.onDestroy();
	}
	
	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.city_list_ll_back);
		moElv = (ExpandableListView) findViewById(R.id.city_list_elv);
		moLlLetters = (LinearLayout) findViewById(R.id.city_list_ll_letters);
		maCityLetters = getResources().getStringArray(R.array.citys_letters);
		
		moLocClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll"); // 百度经纬度坐标系
		option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		
		moLocClient.setLocOption(option);

		moLocListener = new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation poLoc) {
				 //Receive Location
				moLocClient.stop();
				// A null location returns right after the stop, so group 0 keeps its status
				// string.
				if (poLoc == null) {
					return;
				}
				moLocClient.stop();
				String lsCity = poLoc.getCity();
				// replace removes every occurrence of the character, not only a trailing one, so
				// "北京市" becomes "北京".
				if (lsCity != null && lsCity.contains("市")) {
					lsCity = lsCity.replace("市", "");
				}
				// Overwrites the status string set in getCityList; a null city is passed through
				// as is.
				moCityAdapter.setChild(0, 0, lsCity);
			}
		};
		moLocClient.registerLocationListener(moLocListener); // 注册监听函数
	}

	private void initWidgets() {
		OnClickLetter loOnClickLetter = new OnClickLetter();
		// Starts at 1 so the location group gets no letter. The tag i is also the group index,
		// since group i holds maCityLetters[i].
		for (int i = 1; i < maCityLetters.length; i++) {
			TextView loTvLetter = new TextView(this);
			loTvLetter.setTag(i);	// 设置标签
			loTvLetter.setTextSize(17);
			loTvLetter.setTextColor(getResources().getColor(R.color.text_gray));
			loTvLetter.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams loLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each letter gets weight 1, so any spare space in the column is split evenly among
			// them.
			loLayoutParams.weight = 1;
			loTvLetter.setLayoutParams(loLayoutParams);
			loTvLetter.setText(maCityLetters[i]);
			loTvLetter.setOnClickListener(loOnClickLetter);
			moLlLetters.addView(loTvLetter);
		}
		List<Map<String, Object>> llCityList = getCityList();
		moCityAdapter = new CityListAdapter(this, llCityList);
		moElv.setAdapter(moCityAdapter);
		
		// 默认开启城市列表展开
		for (int i = 0; i < moCityAdapter.getGroupCount(); i++) {
			moElv.expandGroup(i);
		}
		
		// 开启定位
		moLocClient.start();
		// Results arrive in moLocListener, registered in initMembers.
		moLocClient.requestLocation();
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moElv.setOnGroupClickListener(new OnClickLetterGroup());
		moElv.setOnChildClickListener(new OnClickCity());
	}
	
	/**
	 * 
	 * 获取城市列表
	 */
	private List<Map<String, Object>> getCityList() {
		List<Map<String, Object>> llData = new ArrayList<Map<String, Object>>();
		Map<String, Object> lmLetter;
		
		String lsCurCity = "正在定位...";
		
		lmLetter = new HashMap<String, Object>();
		lmLetter.put("letter", maCityLetters[0]);
		lmLetter.put("cities", new String[] {lsCurCity});
		llData.add(lmLetter);
		
		// The arrays are in letter order: entry k belongs to maCityLetters[k+1], so citys_b pairs
		// with index 1 and citys_z with index 9.
		String[][] laLetterCities = new String[][] {
			getResources().getStringArray(R.array.citys_b),
			getResources().getStringArray(R.array.citys_c),
			getResources().getStringArray(R.array.citys_g),
			getResources().getStringArray(R.array.citys_h),
			getResources().getStringArray(R.array.citys_j),
			getResources().getStringArray(R.array.citys_s),
			getResources().getStringArray(R.array.citys_t),
			getResources().getStringArray(R.array.citys_x),
			getResources().getStringArray(R.array.citys_z),
		};
		for (int i = 1; i < maCityLetters.length; i++) {
			lmLetter = new HashMap<String, Object>();
			lmLetter.put("letter", maCityLetters[i]);
			// i-1 skips index 0, which the location group uses.
			lmLetter.put("cities", laLetterCities[i-1]);
			llData.add(lmLetter);
		}
		
		return llData;
	}
	
	private class OnClickLetterGroup implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Consuming every group click keeps the groups expanded in initWidgets from
			// collapsing.
			return true;
		}
		
	}

	private class OnClickCity implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			
			// For group 0, child 0 returns whatever the location step wrote, which is still the
			// status string if no fix has arrived.
			String lsCity = (String) moCityAdapter.getChild(groupPosition, childPosition);
			Intent loIntent = new Intent();
			loIntent.putExtra("city", lsCity);
			
			CityListActivity.this.setResult(RESULT_CODE_OK, loIntent);
			CityListActivity.this.finish();
			
			// Returns false, leaving the click unconsumed; the activity finishes either way.
			return false;
		}
		
	}
	
	private class OnClickLetter implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the Integer group index set in initWidgets.
			int liPos = (Integer) v.getTag();
			moElv.setSelectedGroup(liPos);
		}
		
	}
	
	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Leaves without calling setResult, so the caller gets the default canceled result.
			onBackPressed();
		}
	}
	
}
