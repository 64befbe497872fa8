/*
 * Shows the user's coin-goods orders in one RefreshListView, 20 at a time, and opens
 * CoinGoodsOrderActivity for a tapped order. The activity is its own IRefreshWidget:
 * pull-to-refresh re-requests the first page, and load-more asks again with the last row's id.
 * Both go through Business.getCoinGoodsOrders, with moHandler receiving the reply. When the detail
 * screen returns, the remembered row gets a new status, so the list changes without reloading.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.MyCoinGoodsOrdersAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.List;
import java.util.Map;

public class MyCoinGoodsOrdersActivity extends Activity implements IRefreshWidget{
	
	/**
	 * Request code for the detail screen; onActivityResult acts only on results that carry it.
	 */
	private static final int REQUEST_CODE_VIEW_DETAIL = 100;

	private LinearLayout moLlBack;
	private RefreshListView moRlv;
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvProgress;
	private View moVRefresh;
	
	private MyCoinGoodsOrdersAdapter moAdapter;
	
	private AlertDialog moProgress;
	private Handler moHandler;
	
	/**
	 * Row opened most recently, or -1 before any tap. onItemClick sets it before starting the
	 * detail screen, and onActivityResult updates that row.
	 */
	private int miSelectItemIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coin_goods_orders);
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case REQUEST_CODE_VIEW_DETAIL:
			// A commented result sets the row's status to 100, and a received result sets the
			// configured "received" status. Any other result code leaves the row unchanged.
			if(resultCode == CoinGoodsOrderActivity.RESULT_CODE_COMMENTED)
			{
				moAdapter.changeItemStatus(miSelectItemIndex, 100);
			}
			else if(resultCode == CoinGoodsOrderActivity.RESULT_CODE_RECEIVED)
			{
				moAdapter.changeItemStatus(miSelectItemIndex, Consts.COIN_GOODS_ORDER_STATUSES.get("received"));
			}
			break;
		}
	}

	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.my_coin_goods_orders_ll_back);
		moRlv = (RefreshListView)findViewById(R.id.my_coin_goods_orders_rlv);
		moRlRefresh =  (RelativeLayout)findViewById(R.id.my_coin_goods_orders_rl_refresh);
		moTvRefresh = (TextView)findViewById(R.id.my_coin_goods_orders_tv_pull_refresh);
		moIvProgress = (ImageView)findViewById(R.id.my_coin_goods_orders_iv_progress);
		moVRefresh = findViewById(R.id.my_coin_goods_orders_v_refresh);
		miSelectItemIndex = -1;
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message poMsg) {
				List<Map<String, String>> llData;
				
				switch (poMsg.what) {
				// This case handles a first-page or refresh failure. It closes the dialog and the
				// refresh header, then shares 343's handling.
				case MsgTypes.GET_NEW_COIN_GOODS_ORDERS_FAILED:
					if(moProgress.isShowing())
						moProgress.dismiss();
					
					moRlv.stopRefresh();
					// falls through to show the error message
				case MsgTypes.GET_HISTORY_COIN_GOODS_ORDERS_FAILED:
					moRlv.stopLoad();
					// Any failure, new or history, turns load-more off. Paging resumes only after
					// a refresh returns a full page of 20.
					moRlv.disableLoadMore();
					Toast.makeText(MyCoinGoodsOrdersActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				//获取消费记录成功
				case MsgTypes.GET_NEW_COIN_GOODS_ORDERS_SUCCESS:
					// A first page or refresh replaces all rows. A reply of fewer than 20 rows
					// (for example, 8) turns load-more off, while 20 leaves it on.
					if(moProgress.isShowing())
						moProgress.dismiss();
					
					moRlv.stopRefresh();
					llData = (List<Map<String, String>>)poMsg.obj;
					moAdapter.setData(llData);
					if(llData.size() < 20)
						moRlv.disableLoadMore();
					else
						moRlv.enableLoadMore();
					break;
				// History pages are appended after the rows already shown, under the same 20-row
				// rule.
				case MsgTypes.GET_HISTORY_COIN_GOODS_ORDERS_SUCCESS:
					moRlv.stopLoad();
					
					llData = (List<Map<String, String>>)poMsg.obj;
					
					moAdapter.appendData(llData);
					if(llData.size() < 20)
						moRlv.disableLoadMore();
					else
						moRlv.enableLoadMore();
					
					break;
				}
			}
			
		};
	}

	private void initWidgets() {
		// The activity supplies the refresh header views and the refresh and load callbacks
		// defined below.
		moRlv.setRefreshWidget(this);
		moAdapter = new MyCoinGoodsOrdersAdapter(this);
		moRlv.setAdapter(moAdapter);
		
		// Shows the loading dialog, then requests the first 20 orders; null stands where startLoad
		// passes the last row's id.
		moProgress = Utils.showProgress(this, "正在加载...");
		Business.getCoinGoodsOrders(this, moHandler, Utils.getSessionId(this), 20
				, null);
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moRlv.setOnItemClickListener(new OnItemClick());
	}
	
	@Override
	public View getHolderView() {
		return moRlRefresh;
	}

	@Override
	public TextView getTitleView() {
		return moTvRefresh;
	}

	@Override
	public View getPrepareProgressView() {
		return moVRefresh;
	}

	@Override
	public ImageView getProgressIv() {
		return moIvProgress;
	}

	@Override
	public void startRefresh() {
		// Same request as the first load, but without opening the loading dialog.
		Business.getCoinGoodsOrders(this, moHandler, Utils.getSessionId(this), 20
				, null);
	}

	@Override
	public void startLoad() {
		// Needs at least one row, since getCount() - 1 is -1 on an empty adapter. moHandler
		// enables load-more only after a page of 20 or more.
		@SuppressWarnings("unchecked")
		Map<String, String> lmLastItem = (Map<String, String>) moAdapter.getItem(moAdapter.getCount() - 1);
		Business.getCoinGoodsOrders(this, moHandler, Utils.getSessionId(this), 20
				, lmLastItem.get("id"));
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	}
	
	private class OnItemClick implements AdapterView.OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Saved before leaving so onActivityResult knows which row to update. The order's "id"
			// goes to the detail screen under the key "id".
			miSelectItemIndex = position;
			Map<String, String> lmItem = (Map<String, String>) moAdapter.getItem(position);
			
			Utils.gotoActivityForResult(MyCoinGoodsOrdersActivity.this, CoinGoodsOrderActivity.class, false
					, REQUEST_CODE_VIEW_DETAIL, "id", lmItem.get("id"));
		}
		
	}
}
