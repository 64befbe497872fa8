/*
 * Lists the user's orders and opens a detail screen for the tapped one. onCreate looks up the
 * views, builds a MyOrderAdapter over the list returned by getOrders, then wires the back button
 * and the row taps. Each order is a string map. A tap forwards that map under the key "order",
 * which MyOrderDetailActivity reads back with getSerializableExtra to display keys such as cost,
 * shop_name, seat and remark.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mirivio.dinner.adapter.MyOrderAdapter;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrderActivity extends Activity {

	private LinearLayout moLlBack;
	private ListView moLv;

	private MyOrderAdapter moAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		this.initMembers();
		// initWidgets must run after initMembers, since it sets the adapter on the ListView found
		// there.
		this.initWidgets();
		this.setEventListeners();
	}

	private void initMembers() {
		this.moLlBack = (LinearLayout)this.findViewById(R.id.my_order_ll_back);
		this.moLv = (ListView)this.findViewById(R.id.my_order_lv);
	}

	private void initWidgets() {
		this.moAdapter = new MyOrderAdapter(this, this.getOrders());
		this.moLv.setAdapter(this.moAdapter);
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moLv.setOnItemClickListener(new OnItemClick());
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MyOrderActivity.this.onBackPressed();
		}

	}

	private class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row object is the map the adapter was built with; the cast to Serializable below
			// holds because getOrders creates each map as a HashMap.
			Map<String, String> lmItem = (Map<String, String>)MyOrderActivity.this.moAdapter.getItem(position);
			Utils.gotoActivity(MyOrderActivity.this, MyOrderDetailActivity.class, false, "order", (Serializable)lmItem);
		}

	}

	/**
	 * Builds two order maps with the same key set, inserted in different order. Both carry every
	 * key the detail screen reads, so none of its text fields shows "null".
	 */
	private List<Map<String, String>> getOrders() {
		List<Map<String, String>> llData = new ArrayList<Map<String, String>>();
		Map<String, String> lmItem = new HashMap<String, String>();
		lmItem.put("id", "1");
		lmItem.put("created_at", "2014-10-29 19:20:23");
		lmItem.put("shop_name", "名典咖啡语茶(高新思路店)");
		lmItem.put("status", "待付款");
		lmItem.put("receiver", "我也是醉了");
		lmItem.put("receiver_phone", "18600000000");
		lmItem.put("receiver_addr", "示例市示例路1号示例大厦101室");
		lmItem.put("eat_time", "2014-12-20 12:00");
		lmItem.put("seat", "散座（2-8人）");
		lmItem.put("pay_type", "支付宝付款");
		lmItem.put("remark", "无");
		lmItem.put("order_no", "2014103000000001");
		lmItem.put("cost", "45");
		llData.add(lmItem);

		lmItem = new HashMap<String, String>();
		lmItem.put("id", "1");
		lmItem.put("created_at", "2014-10-29 20:20:23");
		lmItem.put("shop_name", "重庆大队长主题火锅");
		lmItem.put("status", "待付款");
		lmItem.put("remark", "不要辣椒");
		lmItem.put("receiver", "我也是醉了");
		lmItem.put("receiver_phone", "18600000000");
		lmItem.put("receiver_addr", "示例市示例路1号示例大厦101室");
		lmItem.put("eat_time", "2014-12-21 12:00");
		lmItem.put("seat", "散座（2-8人）");
		lmItem.put("pay_type", "支付宝付款");
		lmItem.put("order_no", "2014103000000002");
		lmItem.put("cost", "120");
		llData.add(lmItem);

		return llData;
	}

}
