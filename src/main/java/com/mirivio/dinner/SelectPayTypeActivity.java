/*
 * Lets the user pay for an order passed in the launching Intent, spending the user's coin balance
 * first and a cash channel for the rest. onCreate looks up views, builds the Handler, computes the
 * split and attaches listeners, in that order: initWidgets reads mmOrder from initMembers, and the
 * listeners use the computed amounts. The OK button either starts a coin payment through Business
 * or goes straight to payMoney. Results come back as messages to moHandler, which then pays the
 * remaining cash, finishes with RESULT_CODE_OK and a pay_money extra, or shows a toast. miPayType,
 * set by the tab listener, picks the cash channel.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.ZhiFuBao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class SelectPayTypeActivity extends Activity {

	/**
	 * Result code returned to the caller whether the order ends up paid fully by coins or partly
	 * in cash; the pay_money extra carries the cash part.
	 */
	public static final int RESULT_CODE_OK = 100;
	
	private LinearLayout moLlBack;						// 返回
	private TextView moTvShopName;						// 店名
	private TextView moTvCost;							// 需付款
	
	private TextView moTvNeedCost;						// 待支付
	
	/**
	 * The five tab arrays are parallel: index i in each holds the views of the same payment
	 * option, and that same index is the value stored in miPayType.
	 */
	private TextView[] moTvTab;
	private TextView[] moTvNameTab;
	private TextView[] moTvContentTab;
	private LinearLayout[] moLlTab;
	private LinearLayout[] moLlBoundTab;
	private TextView moTvBalance;						// 余额
	private Button moBtnOk;								// 确定
	
	private Handler moHandler;							// 本类的消息机制
	private AlertDialog moProgress;						// 正在支付
	
	private Map<String, Object> mmOrder;				// 订单信息
	/**
	 * Selected cash channel, 0 to 2, matching the tab index; it starts at 0, so the first tab is
	 * the default.
	 */
	private int miPayType;
	private BigDecimal moShouldPay;						// 兑换后需要支付的钱
	private BigDecimal moCoinPay;						// 需要的同币数量
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pay_type);
		
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	/**
	 * @function 初始化成员变量
	 * @param null
	 * @return void
	 * */
	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.select_pay_type_ll_back);
		moTvShopName = (TextView) findViewById(R.id.select_pay_type_tv_shop_name);
		moTvCost = (TextView) findViewById(R.id.select_pay_type_tv_cost);
		moTvBalance = (TextView) findViewById(R.id.select_pay_type_tv_balance);
		moTvNeedCost = (TextView) findViewById(R.id.select_pay_type_tv_need_cost);
		
		moTvTab = new TextView[3];
		moTvTab[0] = (TextView) findViewById(R.id.select_pay_type_tv_zhifubao);
		moTvTab[1] = (TextView) findViewById(R.id.select_pay_type_tv_weixin);
		moTvTab[2] = (TextView) findViewById(R.id.select_pay_type_tv_caifutong);
		
		moTvNameTab = new TextView[3];
		moTvNameTab[0] = (TextView) findViewById(R.id.select_pay_type_tv_zhifubao_name);
		moTvNameTab[1] = (TextView) findViewById(R.id.select_pay_type_tv_weixin_name);
		moTvNameTab[2] = (TextView) findViewById(R.id.select_pay_type_tv_caifutong_name);
		
		moTvContentTab = new TextView[3];
		moTvContentTab[0] = (TextView) findViewById(R.id.select_pay_type_tv_zhifubao_content);
		moTvContentTab[1] = (TextView) findViewById(R.id.select_pay_type_tv_weixin_content);
		moTvContentTab[2] = (TextView) findViewById(R.id.select_pay_type_tv_caifutong_content);
		
		moLlTab = new LinearLayout[3];
		
		moLlTab[0] = (LinearLayout) findViewById(R.id.select_pay_type_ll_zhifubao);
		moLlTab[1] = (LinearLayout) findViewById(R.id.select_pay_type_ll_weixin);
		moLlTab[2] = (LinearLayout) findViewById(R.id.select_pay_type_ll_caifutong);
		
		moLlBoundTab = new LinearLayout[3];
		
		moLlBoundTab[0] = (LinearLayout) findViewById(R.id.select_pay_type_ll_bound_zhifubao);
		moLlBoundTab[1] = (LinearLayout) findViewById(R.id.select_pay_type_ll_bound_weixin);
		moLlBoundTab[2] = (LinearLayout) findViewById(R.id.select_pay_type_ll_bound_caifutong);
		
		moBtnOk = (Button) findViewById(R.id.select_pay_type_btn_ok);
		
		// The order map must hold String values for cost and id, plus either a shop map or a
		// shop_id, because initWidgets and OnBtnOk read them with unchecked casts.
		mmOrder = (Map<String, Object>) getIntent().getSerializableExtra("order");
		miPayType = 0;
	}
	
	/**
	 * @function 为Handler设置消息处理方式
	 * @param null
	 * @return void
	 * */
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		// Runs on the main thread, so the replies from Business and ZhiFuBao can update views and
		// finish the activity here.
		moHandler = new Handler() {
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				// Reports the cash part moShouldPay as pay_money to the caller and closes the
				// screen.
				case 120:
					Intent loIntent = new Intent();
					loIntent.putExtra("pay_money", moShouldPay.toString());
					setResult(RESULT_CODE_OK, loIntent);
					finish();
					break;
				case 121:
					Toast.makeText(SelectPayTypeActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					break;
				case 232:
					moProgress.dismiss();
					// If coins covered only part of the cost, the remaining cash is paid next
					// through the selected channel, and the screen stays open until that payment's
					// own message arrives.
					if (moShouldPay.compareTo(new BigDecimal(0)) > 0) {				// 需要支付现金
						payMoney();
						return ;
					}
					// Coins covered the whole cost, so the caller gets a cash amount of 0.
					Intent loIntent1 = new Intent();
					loIntent1.putExtra("pay_money", "0");
					setResult(RESULT_CODE_OK, loIntent1);
					finish();
					break;
				case 233:
					moProgress.dismiss();
					// The message object is used as the error text for the toast.
					Toast.makeText(SelectPayTypeActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * @function 初始化组件
	 * @param null
	 * @return void
	 * */
	private void initWidgets() {
		Map<String, String> lmShop = (Map<String, String>) mmOrder.get("shop");
		int liShopId;
		// A missing shop map falls back to the order's shop_id; shop id -1 marks a take-out order,
		// which shows the want_take_out string instead of a shop name.
		if (lmShop == null) liShopId = Integer.parseInt((String)mmOrder.get("shop_id"));
		else liShopId = Integer.parseInt((String)lmShop.get("id"));
		if (liShopId == -1) moTvShopName.setText(getResources().getString(R.string.want_take_out));
		else  moTvShopName.setText(lmShop.get("name"));
		
		Map<String, String> lmUserInfo = ((DinnerApp)getApplication()).getUserInfo();
		moTvBalance.setText(lmUserInfo.get("coin"));
		moTvCost.setText("￥" + mmOrder.get("cost"));
		
		// Cash due is cost minus coin balance, floored at zero; coins used are the whole cost when
		// the balance covers it, otherwise the whole balance. Example: cost 30 and coin 12.5 give
		// moShouldPay 17.5 and moCoinPay 12.5, shown as ￥17.50; coin 40 gives moShouldPay 0 and
		// moCoinPay 30.
		moShouldPay = new BigDecimal((String)mmOrder.get("cost")).subtract(new BigDecimal(lmUserInfo.get("coin")));
		if (moShouldPay.compareTo(new BigDecimal(0)) <= 0) {
			moShouldPay = new BigDecimal(0);
			moCoinPay = new BigDecimal((String)mmOrder.get("cost"));
		}
		else moCoinPay = new BigDecimal(lmUserInfo.get("coin"));
		moTvNeedCost.setText("￥" + moShouldPay.setScale(2, RoundingMode.HALF_UP));
		
		// The first tab is highlighted only when cash is needed, matching the default miPayType of
		// 0; with nothing to pay in cash, every tab keeps its layout styling.
		if (moShouldPay.compareTo(new BigDecimal(0)) > 0) {
			moLlTab[0].setBackgroundColor(getResources().getColor(R.color.bg_red));
			moLlBoundTab[0].setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_bound_white));
			moTvTab[0].setTextColor(getResources().getColor(R.color.white));
			moTvNameTab[0].setTextColor(getResources().getColor(R.color.white));
			moTvContentTab[0].setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * @function 为各个组件设置事件处理侦听器
	 * @param null
	 * @return void
	 * */
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moBtnOk.setOnClickListener(new OnBtnOk());
		
		for (LinearLayout loLl : moLlTab) {
			// Each tab gets its own listener instance, which tells the tabs apart by view id.
			loLl.setOnClickListener(new OnClick());
		}
	}
	
	/**
	 * Starts a cash payment of moShouldPay rounded to two places, passing the current time in
	 * milliseconds as the first string argument. Only channel 0 starts a payment; the other two
	 * just show a toast.
	 */
	private void payMoney() {
		switch (miPayType) {
		case 0:
			ZhiFuBao.pay(SelectPayTypeActivity.this, moHandler, 
					String.valueOf(System.currentTimeMillis()), "订餐", "订餐订餐", moShouldPay.setScale(2, RoundingMode.HALF_UP).toString());
			break;
		case 1:
			Toast.makeText(SelectPayTypeActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(SelectPayTypeActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	private class OnBtnOk implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			// Coins are always spent first when any are used; a zero balance makes moCoinPay zero,
			// and the flow goes straight to cash.
			if (moCoinPay.compareTo(new BigDecimal(0)) > 0) {						// 先使用同币支付
				moProgress = Utils.showProgress(SelectPayTypeActivity.this, "正在使用同币支付...");
				
				Map<String, String> lmShop = (Map<String, String>) mmOrder.get("shop");
				int liShopId;
				if (lmShop == null) liShopId = Integer.parseInt((String)mmOrder.get("shop_id"));
				else liShopId = Integer.parseInt((String)lmShop.get("id"));
				
				// Only take-out orders (shop id -1) are paid with coins here. The reply arrives on
				// moHandler, which dismisses moProgress.
				if (liShopId == -1)
					Business.payMotherDishOrderByCoin(SelectPayTypeActivity.this, 
							moHandler, Utils.getSessionId(SelectPayTypeActivity.this), (String)mmOrder.get("id"), 
							moCoinPay.setScale(2, RoundingMode.HALF_UP).toString());
				else {															// 餐厅订单暂不支持同币支付
					moProgress.dismiss();
					Toast.makeText(SelectPayTypeActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				payMoney();
			}
		}
	}

	private class OnBack implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			onBackPressed();
		}
	}
	
	private class OnClick implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// An unknown view id leaves liIndex at 0 and miPayType unchanged, so the first tab is
			// highlighted.
			int liIndex = 0;
			switch (v.getId()) {
			case R.id.select_pay_type_ll_zhifubao:
				liIndex = 0;
				miPayType = 0;					// 支付宝
				break;
			case R.id.select_pay_type_ll_weixin:
				liIndex = 1;
				miPayType = 1;
				break;
			case R.id.select_pay_type_ll_caifutong:
				liIndex = 2;
				miPayType = 2;
				break;
			default:
				break;
			}
			
			// Restyles every tab so that exactly the chosen one is highlighted and all others
			// return to the plain style.
			for (int i = 0; i < moLlTab.length; i++) {
				if (liIndex == i) {
					moLlTab[i].setBackgroundColor(getResources().getColor(R.color.bg_red));
					moLlBoundTab[i].setBackgroundDrawable(
							getResources().getDrawable(R.drawable.bg_bound_white));
					moTvTab[i].setTextColor(getResources().getColor(R.color.white));
					moTvNameTab[i].setTextColor(getResources().getColor(R.color.white));
					moTvContentTab[i].setTextColor(getResources().getColor(R.color.white));
				}
				else {
					moLlTab[i].setBackgroundColor(getResources().getColor(R.color.white));
					moLlBoundTab[i].setBackgroundDrawable(
							getResources().getDrawable(R.drawable.bg_bound));
					moTvTab[i].setTextColor(getResources().getColor(R.color.bg_red));
					moTvNameTab[i].setTextColor(getResources().getColor(R.color.text_gray));
					moTvContentTab[i].setTextColor(getResources().getColor(R.color.text_light_gray));
				}
			}
		}
	}
}
