/*
 * Lists the user's food selections and opens SelectFoodDetailActivity for the tapped one. onCreate
 * finds the views, binds a MySelectFoodAdapter to the maps from getSelectFoods, then wires the
 * back button and the row taps. Each tap forwards the row's map under the key "select_food".
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mirivio.dinner.adapter.MySelectFoodAdapter;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySelectFoodActivity extends Activity {

	private LinearLayout moLlBack;
	private ListView moLv;

	private MySelectFoodAdapter moAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_select_food);
		this.initMembers();
		this.initWidgets();
		this.setEventListeners();
	}

	private void initMembers() {
		this.moLlBack = (LinearLayout)this.findViewById(R.id.my_select_food_ll_back);
		this.moLv = (ListView)this.findViewById(R.id.my_select_food_lv);
	}

	private void initWidgets() {
		// Set up after initMembers, because the ListView must already be looked up.
		this.moAdapter = new MySelectFoodAdapter(this, this.getSelectFoods());
		this.moLv.setAdapter(this.moAdapter);
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moLv.setOnItemClickListener(new OnItemClick());
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MySelectFoodActivity.this.onBackPressed();
		}

	}

	/**
	 * Builds two selection maps. The foods value holds several dish names in one string, and cost
	 * and created_at stay as text, so the adapter receives them as strings.
	 */
	private List<Map<String, String>> getSelectFoods() {
		List<Map<String, String>> llData = new ArrayList<Map<String, String>>();
		Map<String, String> lmItem = new HashMap<String, String>();
		lmItem.put("id", "1");
		lmItem.put("created_at", "2014-10-29 19:20:23");
		lmItem.put("shop_name", "名典咖啡语茶(高新思路店)");
		lmItem.put("foods", "拿铁咖啡、原味奶茶");
		lmItem.put("status", "待扫码");
		lmItem.put("cost", "45");
		llData.add(lmItem);

		lmItem = new HashMap<String, String>();
		lmItem.put("id", "1");
		lmItem.put("created_at", "2014-10-29 20:20:23");
		lmItem.put("shop_name", "重庆大队长主题火锅");
		lmItem.put("foods", "双人辣锅、油豆皮、鲜羊肉、鱼丸、蔬菜拼盘");
		lmItem.put("status", "待扫码");
		lmItem.put("cost", "120");
		llData.add(lmItem);
		return llData;
	}

	private class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The cast to Serializable below holds because each row map was created as a HashMap
			// in getSelectFoods.
			Map<String, String> lmItem = (Map<String, String>)MySelectFoodActivity.this.moAdapter.getItem(position);
			Utils.gotoActivity(MySelectFoodActivity.this, SelectFoodDetailActivity.class, false, "select_food", (Serializable)lmItem);
		}

	}

}
