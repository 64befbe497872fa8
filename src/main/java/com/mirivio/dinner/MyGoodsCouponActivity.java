/*
 * Shows a goods-coupon screen with two tabs, each backed by its own RefreshListView, plus a back
 * button and a recharge entry. onCreate inflates the layout, looks up the views in initMembers and
 * then attaches listeners in setEventListeners. That order matters because the listeners are set
 * on the fields that initMembers fills. One tab listener switches which list and which underline
 * are visible and records the chosen list type in miCurListType. The recharge button opens
 * RechargeGoodsCouponActivity through Utils.gotoActivity.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.RefreshListView;

public class MyGoodsCouponActivity extends Activity {

	/**
	 * These list-type codes are stored in miCurListType: the award tab selects LIST_TYPE_INPUT and
	 * the consume tab selects LIST_TYPE_CONSUME.
	 */
	private static final int LIST_TYPE_INPUT = 0;
	private static final int LIST_TYPE_CONSUME = 1;

	private LinearLayout moLlBack, moLlTabAward, moLlTabConsume;
	private TextView moTvRecharge, moTvPullRefresh;

	private RelativeLayout moRlRefresh;


	private ImageView moIvRefreshProgress;


	private View moVRefreshLine, moVTabLineAward, moVTabLineConsume;
	private RefreshListView moRlvInput, moRlvConsume;

	private int miCurListType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods_coupon);
		this.initMembers();
		this.setEventListeners();
	}

	private void initMembers() {
		this.moLlBack = (LinearLayout)this.findViewById(R.id.my_goods_coupon_ll_back);
		this.moTvRecharge = (TextView)this.findViewById(R.id.my_goods_coupon_tv_recharge);
		this.moLlTabAward = (LinearLayout)this.findViewById(R.id.my_goods_coupon_ll_tab_award);
		this.moLlTabConsume = (LinearLayout)this.findViewById(R.id.my_goods_coupon_ll_tab_consume);
		this.moVTabLineAward = this.findViewById(R.id.my_goods_coupon_v_tab_line_award);
		this.moVTabLineConsume = this.findViewById(R.id.my_goods_coupon_v_tab_line_consume);
		this.moRlRefresh = (RelativeLayout)this.findViewById(R.id.my_goods_coupon_rl_refresh);
		this.moTvPullRefresh = (TextView)this.findViewById(R.id.my_goods_coupon_tv_pull_refresh);
		this.moIvRefreshProgress = (ImageView)this.findViewById(R.id.my_goods_coupon_iv_progress);
		this.moVRefreshLine = this.findViewById(R.id.my_goods_coupon_v_refresh);
		this.moRlvInput = (RefreshListView)this.findViewById(R.id.my_goods_coupon_rlv_input);
		this.moRlvConsume = (RefreshListView)this.findViewById(R.id.my_goods_coupon_rlv_consume);
		// Starts on the input list, the same state that a tap on the award tab sets.
		this.miCurListType = LIST_TYPE_INPUT;
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moTvRecharge.setOnClickListener(new OnRecharge());
		// One listener instance serves both tabs, and onClick tells them apart by the clicked
		// view's id.
		OnTabClick loOnTabClick = new OnTabClick();
		this.moLlTabAward.setOnClickListener(loOnTabClick);
		this.moLlTabConsume.setOnClickListener(loOnTabClick);
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MyGoodsCouponActivity.this.onBackPressed();
		}

	}

	private class OnRecharge implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.gotoActivity(MyGoodsCouponActivity.this, RechargeGoodsCouponActivity.class, false, null, null);
		}

	}

	private class OnTabClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each branch shows one underline and one list and hides the other pair with GONE, so
			// only one list takes up space; a view with any other id leaves everything unchanged.
			if (v.getId() == R.id.my_goods_coupon_ll_tab_award) {
				MyGoodsCouponActivity.this.miCurListType = LIST_TYPE_INPUT;
				MyGoodsCouponActivity.this.moVTabLineAward.setVisibility(View.VISIBLE);
				MyGoodsCouponActivity.this.moRlvInput.setVisibility(View.VISIBLE);
				MyGoodsCouponActivity.this.moVTabLineConsume.setVisibility(View.GONE);
				MyGoodsCouponActivity.this.moRlvConsume.setVisibility(View.GONE);
			} else if (v.getId() == R.id.my_goods_coupon_ll_tab_consume) {
				MyGoodsCouponActivity.this.miCurListType = LIST_TYPE_CONSUME;
				MyGoodsCouponActivity.this.moVTabLineAward.setVisibility(View.GONE);
				MyGoodsCouponActivity.this.moRlvInput.setVisibility(View.GONE);
				MyGoodsCouponActivity.this.moVTabLineConsume.setVisibility(View.VISIBLE);
				MyGoodsCouponActivity.this.moRlvConsume.setVisibility(View.VISIBLE);
			}
		}

	}

}
