/*
 * Shows a pull-to-refresh list of takeout shops built from hard-coded sample data, and opens the
 * food-selection screen for the shop the user taps. onCreate binds the views, then gives the list
 * this activity as its refresh widget, sets the adapter and attaches the listeners. The list reads
 * its refresh-header views back through the four getters, which return fields filled by
 * initMembers, so initMembers has to run before initWidgets. A pull-to-refresh loads nothing:
 * startRefresh ends the refresh straight away.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.adapter.TakeOutAdapter;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeOutActivity extends Activity implements IRefreshWidget {
	
	private RefreshListView moRlv;
	private LinearLayout moLlBack;
	private ImageView moIvSearch;
	private TakeOutAdapter moTakeOutAdapter;
	
	//下拉刷新头部控件
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvRefresh;
	private View moVRefresh;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_take_out);
		initMembers();
		initWidgets();
		setEventListeners();
	}
	
	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.take_out_ll_back);
		moIvSearch = (ImageView)findViewById(R.id.take_out_iv_search);
		moRlRefresh = (RelativeLayout)findViewById(R.id.take_out_rl_refresh);
		moTvRefresh = (TextView)findViewById(R.id.take_out_tv_pull_refresh);
		moIvRefresh = (ImageView)findViewById(R.id.take_out_iv_progress);
		moVRefresh = findViewById(R.id.take_out_v_refresh);
		moRlv = (RefreshListView)findViewById(R.id.take_out_rlv);
	}
	
	private void initWidgets() {
		// Registers this activity so the list can fetch the header views and call startRefresh and
		// startLoad; the getters return null unless initMembers has already run.
		moRlv.setRefreshWidget(this);
		moTakeOutAdapter = new TakeOutAdapter(this, getShops());
		moRlv.setAdapter(moTakeOutAdapter);
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moRlv.setOnItemClickListener(new OnTakeOutItemClick());
	}
	
	/**
	 * Builds 20 entries: each of the 10 passes adds the same two shops in turn, so the list
	 * alternates between them. Every value is a String, including numbers and the "true"/"false"
	 * flags, so readers must parse them.
	 */
	private List<Map<String, String>> getShops() {
		List<Map<String, String>> llResult = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 10; i++) {
			Map<String, String> lmItem = new HashMap<String, String>();
			lmItem.put("img", "http://img4.imgtn.bdimg.com/it/u=2883713485,1813659817&fm=90&gp=0.jpg");//img
			lmItem.put("name", "名典咖啡语茶(高新四路店)");//name
			lmItem.put("rating", "4");//评分
			lmItem.put("support_coupon", "false");//是否支持优惠券
			lmItem.put("support_dinner", "false");//是否支持桌边购
			lmItem.put("distance", "<200m");//距离
			lmItem.put("early_time", "09:00");//最早营业时间
			lmItem.put("min_cost", "50");//起送费
			lmItem.put("travel_cost", "5");//配送费
			
			llResult.add(lmItem);
			
			Map<String, String> lmItem1 = new HashMap<String, String>();
			lmItem1.put("img", "http://img2.imgtn.bdimg.com/it/u=3020384711,4049236495&fm=21&gp=0.jpg");//img
			lmItem1.put("name", "重庆大队长主题火锅(高新四路店)");//name
			lmItem1.put("rating", "4.5");//评分
			lmItem1.put("support_coupon", "true");//是否支持优惠券
			lmItem1.put("support_dinner", "true");//是否支持桌边购
			lmItem1.put("distance", "300m");//距离
			lmItem1.put("early_time", "10:00");//最早营业时间
			lmItem1.put("min_cost", "40");//起送费
			lmItem1.put("travel_cost", "4");//配送费
			
			llResult.add(lmItem1);
		}
		
		return llResult;
	}
	
	private class OnBack implements View.OnClickListener {
		public void onClick(View v) {
			onBackPressed();
		}
	}
	
	private class OnTakeOutItemClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Copies the tapped item into a fresh map, so the key added next goes into the copy
			// and not into the map getItem returns.
			Map<String , String> lmShop = new HashMap<String, String>();
			lmShop.putAll((Map<String, String>)moTakeOutAdapter.getItem(position));
			// Stored as the string "1", since the map holds only String values.
			lmShop.put("dinner_type", String.valueOf(1));
			// HashMap is Serializable, so the whole shop map travels to the next screen as a
			// single extra under the key "shop".
			Utils.gotoActivity(TakeOutActivity.this, SelectFoodActivity.class, false, "shop", (Serializable)lmShop);
		}
	}

	public View getHolderView() {
		return moRlRefresh;
	}

	public TextView getTitleView() {
		return moTvRefresh;
	}

	public View getPrepareProgressView() {
		return moVRefresh;
	}

	public ImageView getProgressIv() {
		return moIvRefresh;
	}

	/**
	 * Ends the refresh as soon as it starts, so pulling the list never reloads it.
	 */
	public void startRefresh() {
		moRlv.stopRefresh();
	}

	public void startLoad() {
	}
	
}
