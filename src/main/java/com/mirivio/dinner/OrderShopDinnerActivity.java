/*
 * Shows a recommended shop taken from the "shop" map extra, with its image and name, and offers a
 * camera view and an order button. The camera button opens ShopVideoActivity. In this code,
 * ordering only swaps the order panel for a success panel and writes the current time into the
 * success message.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import com.mirivio.dinner.common.Consts;

public class OrderShopDinnerActivity extends Activity {

	//=======================================================================varibles
	private LinearLayout moLlBack;
	private ImageView moIvCamera;
	private ImageView moIvShop;
	private LinearLayout moLlorder;
	private LinearLayout moLlReserveSuccess;
	private TextView moTvShopName;

	private Button moBtorder;
	private Button moBtrefill;

	/**传入的推介商家*/
	private Map<String, String> mmShopInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_order);

		initMembers();
		initWidgets();
		setEventListeners();
	}



	/**
	 * 功能：初始化各成员变量 <br>
	 */
	private void initMembers() {
		this.moLlBack = (LinearLayout) this.findViewById(R.id.shop_order_ll_back);
		this.moIvCamera= (ImageView) this.findViewById(R.id.shop_order_iv_camera);
		this.moIvShop=  (ImageView) this.findViewById(R.id.shop_order_iv_shop_img);
		this.moLlorder= (LinearLayout) this.findViewById(R.id.shop_order_ll_order);
		this.moLlReserveSuccess=  (LinearLayout)this.findViewById(R.id.shop_order_ll_reserve_success);
		this.moBtorder= (Button) this.findViewById(R.id.shop_order_btn_order);
		this.moBtrefill= (Button) this.findViewById(R.id.shop_order_btn_refill);
		this.moTvShopName= (TextView) this.findViewById(R.id.shop_order_tv_name);
		// The map is read with no null check in initWidgets, so callers must always pass a "shop"
		// extra.
		this.mmShopInfo = (Map<String, String>) this.getIntent().getSerializableExtra("shop");
	}


	/**
	 * 功能：加载控件对象 <br>
	 */
	private void initWidgets() {
		// The image URL is Consts.SERVER with the shop's "img" value appended directly, so "img"
		// must be a path relative to that server.
		ImageLoader.getInstance().displayImage(Consts.SERVER + mmShopInfo.get("img"), moIvShop);
		this.moTvShopName.setText(mmShopInfo.get("name"));
	}



	/**
	 * 功能：加载控件侦听事件<br>
	 */
	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moIvCamera.setOnClickListener(new OnCamera());
		this.moBtorder.setOnClickListener(new OnOrder());
	}


	private class OnBack implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}
	private class OnCamera implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// 监听摄像机
			Intent intent=new Intent();
			// The video page is opened with no extras, so it gets no shop information from here.
			intent.setClass(OrderShopDinnerActivity.this, ShopVideoActivity.class);
			OrderShopDinnerActivity.this.startActivity(intent);
		}
	}
	private class OnOrder implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			//点击了下单按钮

			moLlorder.setVisibility(View.GONE);
			moLlReserveSuccess.setVisibility(View.VISIBLE);
			//下单
			SimpleDateFormat loFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);  

			// The pattern prints minute precision with no seconds. The message view is looked up
			// on each click rather than kept in a field.
			Calendar loCalendar =Calendar.getInstance();
			((TextView)findViewById(R.id.shop_queue_tv_reserve_success_message)).setText("预定成功！"+loFormat.format(loCalendar.getTime()));
		}
	}
}
