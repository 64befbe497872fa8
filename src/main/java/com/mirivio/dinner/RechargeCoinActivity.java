/*
 * Lets the user recharge coins either by choosing a preset amount from a popup list loaded from
 * the server, or by typing a custom amount, and then calls ZhiFuBao.pay. Every asynchronous result
 * comes back as a Message to one Handler, keyed by what. 270 and 271 handle the amount-list load,
 * 120 submits the recharge record and 121 reports a payment failure, and 280 and 281 handle the
 * submission result. miRechargeType, switched by the two tabs, decides which amount is paid and
 * which arguments are submitted.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CoinRechargeAmountsAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.ZhiFuBao;

import java.util.List;
import java.util.Map;

public class RechargeCoinActivity extends Activity {
	/**	选择充值面额 */
	private static final int RECHARGE_TYPE_SELECT = 0;
	/** 输入自定义充值金额*/
	private static final int RECHARGE_TYPE_INPUT = 1;
	/** 充值成功*/
	public static final int RESULT_CODE_OK = 100;
	
	/**
	 * Created on the main thread, so all of its message cases run there and may touch views.
	 */
	private Handler moHandler;
	/**
	 * Reassigned for each request; the handler case that answers a request dismisses whichever
	 * dialog is current.
	 */
	private AlertDialog moProgressLoading;
	private CoinRechargeAmountsAdapter moAmountAdapter;
	private PopupWindow moPwAmounts;
	
	private LinearLayout moLlBack;//返回
	private LinearLayout moLlTabSelect;//选择面额
	private LinearLayout moLlTabInput;//自定义金额
	private View moVTabSelect;//当前tab选择面额底部横线
	private View moVTabInput;//当前tab自定义金额底部横线
	private LinearLayout moLlSelectAmount;//下拉框显示金额列表
	private TextView moTvSelectAmount;//已选面额
	private TextView moTvSelectPrice;//已选面额对应支付金额
	private LinearLayout moLlInput;//输入充值面额
	private EditText moEtAmount;//输入面额
	private TextView moTvInputCost;//输入面额对应支付金额
	private Button moBtnPay;//支付
	private ListView moLvRechargeAmounts;
	/**
	 * Stays null until the list loads with at least one entry, or the user picks an item; OnPay
	 * checks for null before paying.
	 */
	private Map<String,String> mmSelectedAmount;//选择的充值面额信息(id,amount,price)
	private int miRechargeType;//选择充值模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_recharge_coin);

		this.initMembers();
		// Must precede initWidgets, which passes moHandler into the amount-list request.
		this.setHandler();
		this.initWidgets();
		this.setEventListeners();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initMembers(){
		moLlBack = (LinearLayout)this.findViewById(R.id.recharge_coin_ll_back);
		moLlTabSelect = (LinearLayout)this.findViewById(R.id.recharge_coin_ll_tab_select);
		moLlTabInput = (LinearLayout)this.findViewById(R.id.recharge_coin_ll_tab_input);
		moVTabSelect = this.findViewById(R.id.recharge_coin_v_tab_line_select);
		moVTabInput = this.findViewById(R.id.recharge_coin_v_tab_line_input);
		moLlSelectAmount = (LinearLayout)this.findViewById(R.id.recharge_coin_ll_select_amount);
		moTvSelectAmount = (TextView)this.findViewById(R.id.recharge_coin_tv_select_amount);
		moTvSelectPrice = (TextView)this.findViewById(R.id.recharge_coin_tv_select_price);
		moLlInput = (LinearLayout)this.findViewById(R.id.recharge_coin_ll_input);
		moEtAmount = (EditText)this.findViewById(R.id.recharge_coin_et_amount);
		moTvInputCost = (TextView)this.findViewById(R.id.recharge_coin_tv_input_cost);
		moBtnPay = (Button)this.findViewById(R.id.recharge_coin_btn_pay);
		miRechargeType = RECHARGE_TYPE_SELECT;
	}
	
	/**
	 * 设置handler
	 */
	@SuppressLint("HandlerLeak")
	private void setHandler(){
		moHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message poMsg){
				switch(poMsg.what){
				case 120:
					//显示提交进度
					moProgressLoading = Utils.showProgress(RechargeCoinActivity.this,"提交支付结果...");
					//提交充值记录
					if(miRechargeType == RECHARGE_TYPE_SELECT){
						// The preset path sends the selected entry's id together with 1 and 0.
						Business.addCoinRecharge(RechargeCoinActivity.this,moHandler,Utils.getSessionId(RechargeCoinActivity.this),mmSelectedAmount.get("id"),1,0);
					}else{//自定义金额
						// The custom path sends no id, 0, and the typed number taken from the
						// amount field.
						Business.addCoinRecharge(RechargeCoinActivity.this,moHandler,Utils.getSessionId(RechargeCoinActivity.this),null,0,Integer.parseInt(moEtAmount.getText().toString()));
					}
					break;
				case 121:
					Toast.makeText(RechargeCoinActivity.this,"支付失败",Toast.LENGTH_LONG).show();
					break;
				case 270:
					// Closes the loading dialog opened in initWidgets.
					moProgressLoading.dismiss();
					List<Map<String,String>> llRechargeAmounts = (List<Map<String,String>>)poMsg.obj;
					// An empty list leaves the adapter unset and mmSelectedAmount null, so
					// pressing pay on the preset tab only prompts the user to choose an amount.
					if(llRechargeAmounts.size() > 0){
						moAmountAdapter = new CoinRechargeAmountsAdapter(RechargeCoinActivity.this,llRechargeAmounts);
						moLvRechargeAmounts.setAdapter(moAmountAdapter);
						// The first entry is preselected so the summary shows a price before the
						// user opens the popup.
						mmSelectedAmount = llRechargeAmounts.get(0);
						moTvSelectAmount.setText("面值:"+mmSelectedAmount.get("amount"));
						moTvSelectPrice.setText("￥"+mmSelectedAmount.get("price"));
					}
					break;
				case 271:
					moProgressLoading.dismiss();
					Toast.makeText(RechargeCoinActivity.this,(String)poMsg.obj,Toast.LENGTH_LONG).show();
					// A failed list load shows the server message and closes the screen.
					RechargeCoinActivity.this.finish();
					break;
				case 280:
					moProgressLoading.dismiss();
					Toast.makeText(RechargeCoinActivity.this,"充值成功",Toast.LENGTH_LONG).show();
					// Callers receive RESULT_CODE_OK (100) only on this successful submission.
					RechargeCoinActivity.this.setResult(RESULT_CODE_OK);
					RechargeCoinActivity.this.finish();
					break;
				case 281:
					moProgressLoading.dismiss();
					// A failed submission shows the message but keeps the screen open.
					Toast.makeText(RechargeCoinActivity.this,(String)poMsg.obj,Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}
	
	/**
	 * 初始化界面组件
	 */
	@SuppressLint("InflateParams")
	private void initWidgets(){
		// Inflated with no parent because the view becomes a PopupWindow's content; the popup
		// supplies its size.
		View loMenuView = LayoutInflater.from(this).inflate(R.layout.menu_coin_recharge_amounts,null);
		moLvRechargeAmounts = (ListView)loMenuView.findViewById(R.id.menu_coin_recharge_amounts_lv);
		moLvRechargeAmounts.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id){
				// A click replaces the current selection, refreshes the amount and price labels,
				// and closes the popup.
				mmSelectedAmount = (Map<String,String>)moAmountAdapter.getItem(position);
				moTvSelectAmount.setText("面值:"+mmSelectedAmount.get("amount"));
				moTvSelectPrice.setText("￥"+mmSelectedAmount.get("price"));
				moPwAmounts.dismiss();
			}
		});
		moPwAmounts = new PopupWindow(loMenuView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		moPwAmounts.setTouchable(true);
		// PopupWindow needs a background set for setOutsideTouchable to dismiss it on an outside
		// tap.
		moPwAmounts.setBackgroundDrawable(new BitmapDrawable());
		moPwAmounts.setOutsideTouchable(true);
		
		//获取面值列表
		moProgressLoading = Utils.showProgress(this,"正在加载...");
		Business.getCoinRechargeAmounts(this,moHandler,Utils.getSessionId(this));
	}
	
	/**
	 * 设置事件监听器
	 */
	private void setEventListeners(){
		moLlBack.setOnClickListener(new OnBack());
		moLlSelectAmount.setOnClickListener(new OnShowRechargeAmounts());
		OnClickTab loClickTab = new OnClickTab();
		moLlTabSelect.setOnClickListener(loClickTab);
		moLlTabInput.setOnClickListener(loClickTab);
		moEtAmount.addTextChangedListener(new OnInputAmountChanged());
		moBtnPay.setOnClickListener(new OnPay());
	}
	
	//返回
	private class OnBack implements View.OnClickListener{
		@Override
		public void onClick(View v){
			RechargeCoinActivity.this.onBackPressed();
		}
	}
	
	//显示充值类型
	private class OnClickTab implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// One listener serves both tabs and toggles the underline and the visible input area.
			// Input already entered on the other tab is kept when switching.
			switch(v.getId()){
			case R.id.recharge_coin_ll_tab_select:
				miRechargeType = RECHARGE_TYPE_SELECT;
				moVTabSelect.setVisibility(View.VISIBLE);
				moVTabInput.setVisibility(View.GONE);
				moLlSelectAmount.setVisibility(View.VISIBLE);
				moLlInput.setVisibility(View.GONE);
				break;
			case R.id.recharge_coin_ll_tab_input:
				miRechargeType = RECHARGE_TYPE_INPUT;
				moVTabSelect.setVisibility(View.GONE);
				moVTabInput.setVisibility(View.VISIBLE);
				moLlSelectAmount.setVisibility(View.GONE);
				moLlInput.setVisibility(View.VISIBLE);
				break;
			}
		}
	}//end class OnClickTab
	
	//金额输入监听
	private class OnInputAmountChanged implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){
		}
	
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){
			// The displayed cost mirrors the typed amount one to one; typing 50 shows ￥50, and
			// clearing the field clears the label.
			if(s.length() == 0){
				moTvInputCost.setText("");
			}else{
				moTvInputCost.setText("￥"+s);
			}
		}

		@Override
		public void afterTextChanged(Editable s){
		}
	}
	
	//显示充值面值
	private class OnShowRechargeAmounts implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Drops the list below the amount row, shifted 2 pixels to the right.
			moPwAmounts.showAsDropDown(moLlSelectAmount,2,0);
		}
	}
	
	//支付宝支付
	private class OnPay implements View.OnClickListener{
		@Override
		public void onClick(View v){
			String lsCost;
			// The preset tab pays the entry's price string; the custom tab pays the typed text
			// directly as the price.
			if(miRechargeType == RECHARGE_TYPE_SELECT){
				if(mmSelectedAmount == null){
					Toast.makeText(RechargeCoinActivity.this,"请选择面值",Toast.LENGTH_SHORT).show();
					return;
				}
				lsCost = mmSelectedAmount.get("price");
			}else if(miRechargeType == RECHARGE_TYPE_INPUT){
				lsCost = moEtAmount.getText().toString();
				if(Utils.isStrEmpty(lsCost,false)){
					Toast.makeText(RechargeCoinActivity.this,"请输入充值同币数量",Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				return;
			}
			// The current time in milliseconds serves as the order id; the same text is used for
			// both the subject and the body.
			ZhiFuBao.pay(RechargeCoinActivity.this,moHandler,String.valueOf(System.currentTimeMillis()),"同币充值","同币充值",lsCost);
		}
	}
}
