/*
 * Shows one order passed in through the intent extra "order", together with its shop and its line
 * items. initMembers reads the order map. initWidgets fills the text views from it, takes the shop
 * map from getShopInfo and binds the items from getOrderItems to a ListView, which resizeLv
 * stretches to full height. The shop map stays in mmShopInfo because the phone button dials its
 * phone entry and the pay button sends it along with the order to SelectPayTypeActivity.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrderDetailActivity extends Activity {

	private LinearLayout moLlBack;
	private TextView moTvPrice, moTvShopName, moTvShopAddr, moTvEatTime, moTvCost, moTvInfo, moTvSeat;
	private ImageView moIvShopPhone;
	private ListView moLv;
	private Button moBtnPay;

	private Map<String, String> mmOrderInfo, mmShopInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_detail);
		this.initMembers();
		this.initWidgets();
		this.setEventListeners();
	}

	private void initMembers() {
		this.moLlBack = (LinearLayout)this.findViewById(R.id.my_order_detail_ll_back);
		this.moTvPrice = (TextView)this.findViewById(R.id.my_order_tv_price);
		this.moTvShopName = (TextView)this.findViewById(R.id.my_order_detail_tv_shop_name);
		this.moTvShopAddr = (TextView)this.findViewById(R.id.my_order_detail_tv_shop_addr);
		this.moTvEatTime = (TextView)this.findViewById(R.id.my_order_detail_tv_eat_time);
		this.moTvCost = (TextView)this.findViewById(R.id.my_order_detail_tv_cost);
		this.moTvInfo = (TextView)this.findViewById(R.id.my_order_detail_tv_info);
		this.moIvShopPhone = (ImageView)this.findViewById(R.id.my_order_detail_iv_shop_phone);
		this.moTvSeat = (TextView)this.findViewById(R.id.my_order_detail_tv_seat);
		this.moLv = (ListView)this.findViewById(R.id.my_order_detail_lv);
		this.moBtnPay = (Button)this.findViewById(R.id.my_order_detail_btn_pay);
		// initWidgets uses this map without a null check, so the caller must supply the extra, as
		// MyOrderActivity does.
		this.mmOrderInfo = (Map<String, String>)this.getIntent().getSerializableExtra("order");
	}

	private void initWidgets() {
		// The same cost value feeds both the price header and the cost line, each prefixed with
		// the yuan sign.
		this.moTvPrice.setText("￥" + this.mmOrderInfo.get("cost"));
		this.moTvShopName.setText(this.mmOrderInfo.get("shop_name"));
		this.moTvEatTime.setText(this.mmOrderInfo.get("eat_time"));
		this.moTvSeat.setText(this.mmOrderInfo.get("seat"));
		this.moTvCost.setText("￥" + this.mmOrderInfo.get("cost"));
		// Must be assigned before the address is set below and before either click listener can
		// fire.
		this.mmShopInfo = this.getShopInfo();
		this.moTvShopAddr.setText(this.mmShopInfo.get("address"));
		// SimpleAdapter copies the name, count and price values of each item map into the matching
		// TextViews of the item_cart row layout.
		SimpleAdapter loAdapter = new SimpleAdapter(this, this.getOrderItems(), R.layout.item_cart,
				new String[] {"name", "count", "price"}, new int[]{R.id.item_cart_tv_name
					, R.id.item_cart_tv_count, R.id.item_cart_tv_price});
		this.moLv.setAdapter(loAdapter);
		// Joins contact, phone, order number and remark on separate lines; a key absent from the
		// map would show as the text "null" through string concatenation.
		String lsReceiverInfo = "联系人：" + this.mmOrderInfo.get("receiver") + "\n电话："
				+ this.mmOrderInfo.get("receiver_phone") + "\n订单编号："
				+ this.mmOrderInfo.get("order_no") + "\n备注：" + this.mmOrderInfo.get("remark");
		this.moTvInfo.setText(lsReceiverInfo);
		this.resizeLv(loAdapter);
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moIvShopPhone.setOnClickListener(new OnPhone());
		this.moBtnPay.setOnClickListener(new OnPay());
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MyOrderDetailActivity.this.onBackPressed();
		}

	}

	private class OnPhone implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.call(MyOrderDetailActivity.this, MyOrderDetailActivity.this.mmShopInfo.get("phone"));
		}

	}

	private class OnPay implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Copies the order into a new map, so adding the nested shop map under "shop" leaves
			// mmOrderInfo unchanged; the value type widens to Object to hold that map.
			HashMap<String, Object> lmOrder = new HashMap<String, Object>(MyOrderDetailActivity.this.mmOrderInfo);
			lmOrder.put("shop", MyOrderDetailActivity.this.mmShopInfo);
			Utils.gotoActivity(MyOrderDetailActivity.this, SelectPayTypeActivity.class, false, "order", lmOrder);
		}

	}

	// Sizes the list to the total height of its rows so it shows all of them
	private void resizeLv(BaseAdapter poAdapter) {
		int liHeight = 0;
		for (int i = 0; i < poAdapter.getCount(); i++) {
			View loV = poAdapter.getView(i, null, this.moLv);
			// Both measure specs are 0, which is MeasureSpec.UNSPECIFIED, so each row reports its
			// natural height.
			loV.measure(0, 0);
			liHeight += loV.getMeasuredHeight();
			// One divider is counted per row, including after the last, so two 100 px rows with 1
			// px dividers give 202 px.
			liHeight += this.moLv.getDividerHeight();
		}
		ViewGroup.LayoutParams loLayoutParams = this.moLv.getLayoutParams();
		loLayoutParams.height = liHeight;
		this.moLv.setLayoutParams(loLayoutParams);
	}

	private Map<String, String> getShopInfo() {
		Map<String, String> lmInfo = new HashMap<String, String>();
		lmInfo.put("name", "名典咖啡语茶(高新四路店)");
		lmInfo.put("address", "高新四路17号新西兰二期");
		lmInfo.put("phone", "02912345678");
		lmInfo.put("min_cost", "50");
		lmInfo.put("id", "1");
		return lmInfo;
	}

	private List<Map<String, String>> getOrderItems() {
		List<Map<String, String>> llItems = new ArrayList<Map<String, String>>();
		Map<String, String> lmItem = new HashMap<String, String>();
		lmItem.put("name", "拿铁咖啡");
		lmItem.put("count", "2");
		lmItem.put("price", "15");
		llItems.add(lmItem);
		lmItem = new HashMap<String, String>();
		lmItem.put("name", "原味奶茶");
		lmItem.put("count", "2");
		lmItem.put("price", "7.5");
		llItems.add(lmItem);
		return llItems;
	}

}
