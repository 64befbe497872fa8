/*
 * Shows a goods-coupon recharge form with an amount label, a password field and a recharge button,
 * and wires the back row and the button. Tapping recharge shows a fixed toast saying the card
 * password is incorrect.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RechargeGoodsCouponActivity extends Activity {
	private LinearLayout moLlBack;//返回
	private TextView moTvAmount;//可充值金额
	private EditText moEtPwd;//密码
	private Button moBtnRecharge;//充值
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_recharge_goods_coupon);

		// Views must be found first, because setEventListeners attaches listeners to them.
		this.initMembers();
		this.setEventListeners();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initMembers(){
		moLlBack = (LinearLayout)this.findViewById(R.id.recharge_goods_coupon_ll_back);
		moTvAmount = (TextView)this.findViewById(R.id.recharge_goods_coupon_tv_amount);
		moEtPwd = (EditText)this.findViewById(R.id.recharge_goods_coupon_et_pwd);
		moBtnRecharge = (Button)this.findViewById(R.id.recharge_goods_coupon_btn_recharge);
	}
	
	/**
	 * 设置事件监听器
	 */
	private void setEventListeners(){
		moBtnRecharge.setOnClickListener(new OnRecharge());
		moLlBack.setOnClickListener(new OnBack());
	}
	
	//返回
	private class OnBack implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Goes through onBackPressed, so the back row behaves like the system back key.
			RechargeGoodsCouponActivity.this.onBackPressed();
		}
	}
	
	//充值
	private class OnRecharge implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// The same message is shown on every tap, whatever the password field contains.
			Toast.makeText(RechargeGoodsCouponActivity.this,"充值卡密码不正确",Toast.LENGTH_SHORT).show();
		}
	}
}
