/*
 * Shows one shop's details from a string map passed in the launching intent under the key "shop",
 * and sends the user on to food selection, dinner reservation, queueing, calling or the camera
 * list. onCreate binds the views, fills them from the map, then attaches click handlers, so the
 * map must be read in initMembers before initWidgets and setEventListeners use it. The same map is
 * forwarded unchanged to the food selection, queue and reservation screens, which read it under
 * the same key.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.Map;

public class ShopDetailActivity extends Activity {


	private LinearLayout moLlBack;
	private RatingBar moRb;
	private ImageView moIvShopImg;
	private ImageView moIvQueue;
	private TextView moTvShopName;
	private TextView moTvPersonalCost;
	private LinearLayout moLlDinner;
	private LinearLayout moLlPickFood;
	private LinearLayout moLlTakeOut;
	private LinearLayout moLlPayOrder;
	private ImageView moIvDinner;
	private ImageView moIvPickFood;
	private ImageView moIvTakeOut;
	private TextView moTvHint;
	private ImageView moIvPayOrder;
	private TextView moTvNotice;
	private RelativeLayout moRlFavourable;
	private TextView moTvCoin;
	/**
	 * Every value is a string; keys read here are img, name, hint, rating, personal_cost, notice,
	 * address, work_time, phone and the four support_* flags.
	 */
	private Map<String, String> mmShopInfo;
	private TextView moTvAddress;
	private TextView moTvWorkTime;
	private ImageView moIvCall;
	private ImageView moIvCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);

		initMembers();
		initWidgets();
		setEventListeners();
	}

	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.shop_detail_ll_back);
		moIvShopImg = (ImageView)findViewById(R.id.shop_detail_iv_shop_img);
		moTvShopName = (TextView)findViewById(R.id.shop_detail_tv_name);
		moRb = (RatingBar)findViewById(R.id.shop_detail_rb);
		moTvPersonalCost = (TextView)findViewById(R.id.shop_detail_tv_personal_cost);
		moLlDinner = (LinearLayout)findViewById(R.id.shop_detail_ll_dinner);
		moLlPickFood = (LinearLayout)findViewById(R.id.shop_detail_ll_pick_food);
		moLlTakeOut = (LinearLayout)findViewById(R.id.shop_detail_ll_take_out);
		moLlPayOrder = (LinearLayout)findViewById(R.id.shop_detail_ll_pay_order);

		moIvQueue = (ImageView) findViewById(R.id.shop_detail_iv_queue);

		moIvDinner = (ImageView)findViewById(R.id.shop_detail_iv_dinner);
		moIvPickFood = (ImageView)findViewById(R.id.shop_detail_iv_pick_food);
		moIvTakeOut = (ImageView)findViewById(R.id.shop_detail_iv_take_out);
		moTvHint = (TextView)findViewById(R.id.shop_detail_tv_hint);
		moIvPayOrder = (ImageView)findViewById(R.id.shop_detail_iv_pay_order);
		moTvNotice = (TextView)findViewById(R.id.shop_detail_tv_notice);
		moRlFavourable = (RelativeLayout)findViewById(R.id.shop_detail_rl_favourable);
		moTvCoin = (TextView)findViewById(R.id.shop_detail_tv_coin);
		moTvAddress = (TextView)findViewById(R.id.shop_detail_tv_address);
		moTvWorkTime = (TextView)findViewById(R.id.shop_detail_tv_work_time);
		moIvCall = (ImageView)findViewById(R.id.shop_detail_iv_call);

		moIvCamera = (ImageView)findViewById(R.id.shop_detail_iv_camera);
		// Unchecked cast: the launching intent must carry a Map<String, String> under "shop",
		// because initWidgets calls get on it without a null check.
		mmShopInfo = (Map<String, String>) getIntent().getSerializableExtra("shop");
	}


	private void initWidgets() {
		// The image address is Consts.SERVER with the map's relative img value appended to it.
		ImageLoader.getInstance().displayImage(Consts.SERVER+mmShopInfo.get("img"), this.moIvShopImg);
		moTvShopName.setText(mmShopInfo.get("name"));
		moTvHint.setText("温馨提示："+mmShopInfo.get("hint"));
		// The rating must be a numeric string such as "4.5", because Float.parseFloat throws on
		// null or on non-numeric text.
		moRb.setRating(Float.parseFloat(mmShopInfo.get("rating")));
		moTvPersonalCost.setText("人均：￥"+mmShopInfo.get("personal_cost"));

		String lsSupportDinner = mmShopInfo.get("support_dinner");
		String lsSupportPickFood = mmShopInfo.get("support_pick_food");
		String lsSupportTakeOut = mmShopInfo.get("support_take_out");
		String lsSupportPayOrder = mmShopInfo.get("support_pay_order");

		// A flag counts as set only when its value is "true" in any letter case. "TRUE" switches
		// to the highlighted drawable, while "1", "yes" or a missing key leave the icon the layout
		// already shows.
		if(lsSupportDinner != null && Boolean.parseBoolean(lsSupportDinner))
			this.moIvDinner.setImageResource(R.drawable.btn_support_dinner);
		if(lsSupportPickFood != null && Boolean.parseBoolean(lsSupportPickFood))
			this.moIvPickFood.setImageResource(R.drawable.btn_support_pick_food);
		if(lsSupportTakeOut != null && Boolean.parseBoolean(lsSupportTakeOut))
			this.moIvTakeOut.setImageResource(R.drawable.btn_support_take_out);
		if(lsSupportPayOrder != null && Boolean.parseBoolean(lsSupportPayOrder))
			this.moIvPayOrder.setImageResource(R.drawable.btn_support_pay_order);

		this.moTvNotice.setText(mmShopInfo.get("notice"));

		// Fixed text that does not come from the shop map.
		this.moTvCoin.setText("购买支付并消费成功后，将赠送会员3个同币");

		this.moTvAddress.setText(mmShopInfo.get("address"));

		this.moTvWorkTime.setText("营业时间："+mmShopInfo.get("work_time"));
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moIvCall.setOnClickListener(new OnCall());
		// The food selection row gets a click handler only when pick-up is supported, tested the
		// same way as its icon in initWidgets. Otherwise tapping the row does nothing.
		String lsSupportPickFood = mmShopInfo.get("support_pick_food");
		if(lsSupportPickFood != null && Boolean.parseBoolean(lsSupportPickFood))
			moLlPickFood.setOnClickListener(new OnSelectFood());
		// Unlike the pick-up row, the dinner and queue icons get handlers whatever the support
		// flags say.
		this.moIvDinner.setOnClickListener(new OnShopReserve());
		moIvQueue.setOnClickListener(new OnShopQueue());
		moIvCamera.setOnClickListener(new OnCamera());
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnCall implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Hands the map's phone value to Utils.call with this activity as the context.
			Utils.call(ShopDetailActivity.this, mmShopInfo.get("phone"));
		}
	}

	private class OnSelectFood implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Forwards the whole shop map under the same "shop" key this activity read it from.
			// The cast is needed because the Map interface is not Serializable, even though the
			// received instance came out of a serializable extra.
			Utils.gotoActivity(ShopDetailActivity.this, SelectFoodActivity.class, false,
					"shop", (Serializable)mmShopInfo);
		}
	}

	private class OnShopQueue implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.gotoActivity(ShopDetailActivity.this, ShopQueueActivity.class, false,
					"shop", (Serializable)mmShopInfo);
		}
	}

	private class OnShopReserve implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.gotoActivity(ShopDetailActivity.this, OrderShopDinnerActivity.class, false,
					"shop", (Serializable)mmShopInfo);
		}
	}

	private class OnCamera implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts the camera list without extras, so it opens the same way for every shop.
			Intent loIntent = new Intent();
			loIntent.setClass(ShopDetailActivity.this, ShopVideoActivity.class);
			startActivity(loIntent);
		}
	}

}
