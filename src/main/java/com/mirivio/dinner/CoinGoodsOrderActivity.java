/*
 * Shows one coin goods order, chosen by the "id" intent extra, and lets the user confirm receipt
 * while the order is being sent. As in the goods detail screen, initWidgets first starts a
 * session-bound order request under a progress dialog. It then runs again from the Handler to fill
 * the views once mmOrder is set. The caller gets RESULT_CODE_RECEIVED after a successful receipt
 * and RESULT_CODE_COMMENTED once every item is commented; setResult keeps only the last value set.
 * Tapping a goods row opens CoinGoodsDetailActivity with that item's id as "goods_id".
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CoinGoodsOrderAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.util.List;
import java.util.Map;

public class CoinGoodsOrderActivity extends Activity {
	/**
	 * Request code whose results onActivityResult checks for
	 * ShowAllCommentActivity.RESULT_CODE_OK.
	 */
	public static final int REQUEST_CODE_COMMENT = 100;
	/**
	 * Result codes handed back to the screen that opened this one.
	 */
	public static final int RESULT_CODE_COMMENTED = 100;
	public static final int RESULT_CODE_RECEIVED = 101;
	
	private LinearLayout moLlBack;
	private TextView moTvCreateTime;
	private TextView moTvStatus;
	private TextView moTvlogisticsCompnay;
	private TextView moTvLogisticsOrderId;
	private TextView moTvCost;
	private ListView moLvGoods;
	private TextView moTvAddress;
	private TextView moTvRemark;
	private RelativeLayout moRlReceive;
	private Button moBtnReceive;
	
	private String msOrderId;
	private Handler moHandler;
	private AlertDialog moProgress;
	/**
	 * Order fields from the server: mostly strings, but "goods" holds a list of item maps, hence
	 * the Object values.
	 */
	private Map<String,Object> mmOrder;
	private CoinGoodsOrderAdapter moItemsAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_goods_order);
        initMembers();
        setHandler();
        initWidgets();
        setEventListeners();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_COMMENT:
				if(resultCode==ShowAllCommentActivity.RESULT_CODE_OK){
					// Each OK result marks one comment on the adapter; the caller's result changes
					// to commented only once the adapter reports that all items are done.
					moItemsAdapter.commented();
					if(moItemsAdapter.allCommented()){
						setResult(RESULT_CODE_COMMENTED);
					}
				}
				break;
		}
	}
	
	private void initMembers(){
		moLlBack=(LinearLayout)findViewById(R.id.coin_goods_order_ll_back);
		moTvCreateTime=(TextView)findViewById(R.id.coin_goods_order_tv_time); 
		moTvStatus=(TextView)findViewById(R.id.coin_goods_order_tv_status);
		moTvlogisticsCompnay=(TextView)findViewById(R.id.coin_goods_order_tv_logistics_company);
		moTvLogisticsOrderId=(TextView)findViewById(R.id.coin_goods_order_tv_logistics_order_id);
		moTvCost=(TextView)findViewById(R.id.coin_goods_order_tv_cost);
		moLvGoods=(ListView)findViewById(R.id.coin_goods_order_lv);
		moTvAddress=(TextView)findViewById(R.id.coin_goods_order_tv_address);
		moTvRemark=(TextView)findViewById(R.id.coin_goods_order_tv_remark);
		moRlReceive=(RelativeLayout)findViewById(R.id.coin_goods_order_rl_receive);
		moBtnReceive=(Button)findViewById(R.id.coin_goods_order_btn_receive);
		msOrderId=getIntent().getStringExtra("id");
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler(){
		moHandler=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message poMsg){
				switch(poMsg.what){
					case MsgTypes.GET_COIN_GOODS_ORDER_SUCCESS:
						moProgress.dismiss();
						// Setting mmOrder before initWidgets makes it fill the views rather than
						// request again.
						mmOrder=(Map<String,Object>)poMsg.obj;
						initWidgets();
						break;
					case MsgTypes.GET_COIN_GOODS_ORDER_FAILED:
						moProgress.dismiss();
						Toast.makeText(CoinGoodsOrderActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
						finish();
						break;
					case MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_SUCCESS:
						moProgress.dismiss();
						// Once the server confirms, the receive row is hidden and the status text
						// switches to the name of the "received" status, without reloading the
						// order.
						moRlReceive.setVisibility(View.GONE);
						moTvStatus.setText(Consts.COIN_GOODS_ORDER_STATUS_NAMES.get(Consts.COIN_GOODS_ORDER_STATUSES.get("received")));
						setResult(RESULT_CODE_RECEIVED);
						break;
					case MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_FAILED:
						moProgress.dismiss();
						Toast.makeText(CoinGoodsOrderActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	private void initWidgets(){
		if(mmOrder==null){
			moProgress=Utils.showProgress(this, "加载中...");
			Business.getCoinGoodsOrder(this, moHandler, Utils.getSessionId(this), msOrderId);
		}else{
			moTvCreateTime.setText((String)mmOrder.get("created_at"));
			// status must be an integer string; it picks the displayed status name, is passed to
			// the items adapter and decides whether the receive row appears.
			int liStatus=Integer.parseInt((String)mmOrder.get("status"));
			moTvStatus.setText(Consts.COIN_GOODS_ORDER_STATUS_NAMES.get(liStatus));
			// The logistics company and number rows show only when their values are non-empty; the
			// key "logistics_compnay" is read as spelled.
			if(!Utils.isStrEmpty((String)mmOrder.get("logistics_compnay"), true)){
				moTvlogisticsCompnay.setVisibility(View.VISIBLE);
				moTvlogisticsCompnay.setText("快递公司："+mmOrder.get("logistics_compnay"));
			}else{
				moTvlogisticsCompnay.setVisibility(View.GONE);
			}
			if(!Utils.isStrEmpty((String)mmOrder.get("logistics_id"), true)){
				moTvLogisticsOrderId.setVisibility(View.VISIBLE);
				moTvLogisticsOrderId.setText("快递单号："+mmOrder.get("logistics_id"));
			}else{
				moTvLogisticsOrderId.setVisibility(View.GONE);
			}			
			moTvCost.setText((String)mmOrder.get("cost"));
			List<Map<String,String>> llOrderItems=(List<Map<String,String>>)mmOrder.get("goods");
			moItemsAdapter=new CoinGoodsOrderAdapter(this, llOrderItems, (String)mmOrder.get("id"), liStatus, (String)mmOrder.get("created_at"));
			moLvGoods.setAdapter(moItemsAdapter);
			// Called after setAdapter so that the list is sized to all of its rows.
			resizeLv(moItemsAdapter);
			moTvAddress.setText((String)mmOrder.get("receive_address"));
			if(!Utils.isStrEmpty((String)mmOrder.get("remark"), false)){
				moTvRemark.setVisibility(View.VISIBLE);
				moTvRemark.setText((String)mmOrder.get("remark"));
			}else{
				moTvRemark.setVisibility(View.GONE);
			}
			// Only orders in the "sending" status get the receive button, so its listener is
			// attached only in that case.
			if(liStatus==Consts.COIN_GOODS_ORDER_STATUSES.get("sending")){
				moRlReceive.setVisibility(View.VISIBLE);
				moBtnReceive.setOnClickListener(new OnReceive());
			}else{
				moRlReceive.setVisibility(View.GONE);
			}
		}
	}
	
	private void setEventListeners(){
		moLlBack.setOnClickListener(new OnBack());
		moLvGoods.setOnItemClickListener(new OnViewGoods());
	}
	
	// Sets the list height to the sum of its item heights so it fits inside the scrolling page
	private void resizeLv(BaseAdapter poAdapter){  
        // measure(0,0) passes unspecified specs, so each row reports its natural height; one
        // divider is added per row, so three 80px rows with 2px dividers give 246.
        int liTotalHeight = 0;  
        for (int i = 0; i < poAdapter.getCount(); i++) {  
            View loV = poAdapter.getView(i, null, moLvGoods);  
            loV.measure(0, 0);  
            liTotalHeight += loV.getMeasuredHeight();  
            liTotalHeight += moLvGoods.getDividerHeight();
        }  
        ViewGroup.LayoutParams loLayoutParams = moLvGoods.getLayoutParams();  
        loLayoutParams.height = liTotalHeight;  
        moLvGoods.setLayoutParams(loLayoutParams);  
    }
	
	private class OnBack implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }
	
	private class OnReceive implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// The progress field is reused; either SET_COIN_GOODS_ORDER_RECEIVED reply dismisses
        	// it.
        	moProgress=Utils.showProgress(CoinGoodsOrderActivity.this, "请稍候...");
        	Business.setCoinGoodsOrderReceived(CoinGoodsOrderActivity.this, moHandler, Utils.getSessionId(CoinGoodsOrderActivity.this), msOrderId);
        }
    }
	
	private class OnViewGoods implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> poParent, View poView, int piPosition, long plId) {
			// The clicked row's "id" becomes the "goods_id" extra that CoinGoodsDetailActivity
			// reads in initMembers.
			Utils.gotoActivity(CoinGoodsOrderActivity.this, CoinGoodsDetailActivity.class, false, "goods_id", ((Map<String,String>)moItemsAdapter.getItem(piPosition)).get("id"));
		}
	}
}
