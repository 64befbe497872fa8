/*
 * Lists the user's coin income and coin spending in two tabs, each backed by its own
 * RefreshListView and adapter. onCreate finds the views, builds the shared Handler, and then loads
 * the first income page. The spending page loads the first time its tab is opened while its list
 * is empty. Every request goes through Business.getMoneyCoinFlows with a handler from
 * getListHandler. That handler stamps miCurListType with the requesting list before the shared
 * Handler runs, so the Handler knows which list to stop, fill and page. Pages are 20 rows, and a
 * reply shorter than that turns load-more off.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.MoneyCoinFlowsAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.List;
import java.util.Map;

/**
 * Shows coin flows in two tabs, income ("in") and consumption ("out"). Each tab has its own
 * RefreshListView and adapter. Both lists share one pull-to-refresh header and one Handler, so
 * replies are routed by miCurListType, which each request's own handler sets to its list.
 */
public class MyCoinActivity extends Activity {
	
	/**
	 * Values held in miCurListType and MyRefreshWidget.miListType: 0 selects the income list and
	 * adapter, 1 the spending ones.
	 */
	private static final int LIST_TYPE_INPUT = 0;
	private static final int LIST_TYPE_CONSUME = 1;
	
	private LinearLayout moLlBack;
	private TextView moTvRecharge;
	private LinearLayout moLlTabAward;
	private LinearLayout moLlTabConsume;
	private View moVTabLineAward;
	private View moVTabLineConsume;
	private RelativeLayout moRlRefresh;
	private TextView moTvPullRefresh;
	private ImageView moIvRefreshProgress;
	private View moVRefreshLine;
	private RefreshListView moRlvInput;
	private RefreshListView moRlvConsume;
	
	/**
	 * Names the list the next reply belongs to. Tab clicks, startLoad and (just before each reply
	 * is handled) the getListHandler wrapper set it; every branch of moHandler reads it.
	 */
	private int miCurListType;
	
	private MoneyCoinFlowsAdapter moInAdapter;
	private MoneyCoinFlowsAdapter moOutAdapter;
	
	/**
	 * Loading dialog. It is replaced each time a first page is requested from initWidgets or from
	 * the spending tab, and it is dismissed by the new-data success and failure cases.
	 */
	private AlertDialog moProgress;
	private Handler moHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coin);
		// Views are found before the Handler and widgets use them. moHandler is built before
		// initWidgets starts the first request, so the wrapper has a target when the reply
		// arrives.
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.my_coin_ll_back);
		moTvRecharge = (TextView)findViewById(R.id.my_coin_tv_recharge);
		moLlTabAward = (LinearLayout)findViewById(R.id.my_coin_ll_tab_award);
		moLlTabConsume = (LinearLayout)findViewById(R.id.my_coin_ll_tab_consume);
		moVTabLineAward = findViewById(R.id.my_coin_v_tab_line_award);
		moVTabLineConsume = findViewById(R.id.my_coin_v_tab_line_consume);
		moRlRefresh = (RelativeLayout)findViewById(R.id.my_coin_rl_refresh);
		moTvPullRefresh = (TextView)findViewById(R.id.my_coin_tv_pull_refresh);
		moIvRefreshProgress = (ImageView)findViewById(R.id.my_coin_iv_progress);
		moVRefreshLine = findViewById(R.id.my_coin_v_refresh);
		moRlvInput = (RefreshListView)findViewById(R.id.my_coin_rlv_input);
		moRlvConsume = (RefreshListView)findViewById(R.id.my_coin_rlv_consume);
		// Starts on the income tab, matching the first request made in initWidgets.
		miCurListType = LIST_TYPE_INPUT;
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message poMsg) {
				List<Map<String, String>> llData;
				
				switch (poMsg.what) {
				//获取积分/余额历史数据成功
				case MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_SUCCESS:
					// A history (load-more) reply stops the owning list's footer, and its rows are
					// appended after the rows already shown.
					if(miCurListType == LIST_TYPE_INPUT)
						moRlvInput.stopLoad();
					else
						moRlvConsume.stopLoad();
					
					llData = (List<Map<String, String>>)poMsg.obj;
					
					if(miCurListType == LIST_TYPE_INPUT)
						moInAdapter.appendData(llData);
					else
						moOutAdapter.appendData(llData);
					// A page shorter than the requested 20 rows turns load-more off. For example,
					// 13 rows disables it, while exactly 20 keeps it on, even if the next page
					// then comes back empty.
					if(llData.size() < 20)
					{
						if(miCurListType == LIST_TYPE_INPUT)
							moRlvInput.disableLoadMore();
						else
							moRlvConsume.disableLoadMore();
					}
					else
					{
						if(miCurListType == LIST_TYPE_INPUT)
							moRlvInput.enableLoadMore();
						else
							moRlvConsume.enableLoadMore();
					}
					break;
				// A failed first page or refresh stops the refresh state on both lists, not only
				// the owning one, and then runs the history-failure steps below.
				case MsgTypes.GET_NEW_MONEY_COIN_FLOWS_FAILED:
					if(moProgress.isShowing())
						moProgress.dismiss();
					
					moRlvInput.stopRefresh();
					moRlvConsume.stopRefresh();
					// falls through to show the error message
				//加载历史数据失败
				case MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_FAILED:
					// Both footers are stopped, but load-more is disabled only on the list named
					// by miCurListType. The Toast casts poMsg.obj to String, so a failure message
					// must carry text there.
					moRlvInput.stopLoad();
					moRlvConsume.stopLoad();
					
					if(miCurListType == LIST_TYPE_INPUT)
						moRlvInput.disableLoadMore();
					else
						moRlvConsume.disableLoadMore();
					
					Toast.makeText(MyCoinActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				// A first-page or refresh reply replaces the owning adapter's rows instead of
				// appending them, then applies the same 20-row rule to load-more.
				case MsgTypes.GET_NEW_MONEY_COIN_FLOWS_SUCCESS:
					if(moProgress.isShowing())
						moProgress.dismiss();
					
					if(miCurListType == LIST_TYPE_INPUT)
						moRlvInput.stopRefresh();
					else
						moRlvConsume.stopRefresh();
					
					llData = (List<Map<String, String>>)poMsg.obj;
					
					if(miCurListType == LIST_TYPE_INPUT)
						moInAdapter.setData(llData);
					else
						moOutAdapter.setData(llData);
					if(llData.size() < 20)
					{
						if(miCurListType == LIST_TYPE_INPUT)
							moRlvInput.disableLoadMore();
						else
							moRlvConsume.disableLoadMore();
					}
					else
					{
						if(miCurListType == LIST_TYPE_INPUT)
							moRlvInput.enableLoadMore();
						else
							moRlvConsume.enableLoadMore();
					}
					
					break;
				}
			}
			
		};
	}

	/** Hands a reply to moHandler for the list that asked for it, whichever tab shows now. */
	@SuppressLint("HandlerLeak")
	private Handler getListHandler(final int piListType) {
		return new Handler() {
			@Override
			public void handleMessage(Message poMsg) {
				// The value stays set after delegation, so later code sees the list of the most
				// recent reply, not necessarily the visible tab.
				miCurListType = piListType;
				moHandler.handleMessage(poMsg);
			}
		};
	}

	private void initWidgets() {
		// Each list gets its own adapter and its own MyRefreshWidget tagged with its list type.
		// The two widgets differ only in that tag, and so in which direction they request.
		moOutAdapter = new MoneyCoinFlowsAdapter(this);
		moInAdapter = new MoneyCoinFlowsAdapter(this);
		
		moRlvInput.setAdapter(moInAdapter);
		moRlvConsume.setAdapter(moOutAdapter);
		moRlvInput.setRefreshWidget(new MyRefreshWidget(LIST_TYPE_INPUT));
		moRlvConsume.setRefreshWidget(new MyRefreshWidget(LIST_TYPE_CONSUME));
		
		// Shows the dialog, then asks for the first page of income flows. It passes null where
		// startLoad passes the last row's id, and 20 rows, the size the handler tests against.
		moProgress = Utils.showProgress(this, "加载中...");
		Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(LIST_TYPE_INPUT), Utils.getSessionId(this)
				, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("in"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
				, null, 20);
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moTvRecharge.setOnClickListener(new OnRecharge());
		// One listener serves both tabs and tells them apart by view id.
		OnTabClick loOnTabClick = new OnTabClick(); 
		moLlTabAward.setOnClickListener(loOnTabClick);
		moLlTabConsume.setOnClickListener(loOnTabClick);
	}
	
	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	}
	
	private class OnRecharge implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.gotoActivity(MyCoinActivity.this, RechargeCoinActivity.class, false, null, null);
		}
		
	}
	
	private class OnTabClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.my_coin_ll_tab_award)
			{
				// Showing the income tab never fetches, because its first page was already
				// requested in initWidgets.
				miCurListType = LIST_TYPE_INPUT;
				moVTabLineAward.setVisibility(View.VISIBLE);
				moRlvInput.setVisibility(View.VISIBLE);
				moVTabLineConsume.setVisibility(View.GONE);
				moRlvConsume.setVisibility(View.GONE);
			}
			else if(v.getId() == R.id.my_coin_ll_tab_consume)
			{
				miCurListType = LIST_TYPE_CONSUME;
				moVTabLineAward.setVisibility(View.GONE);
				moRlvInput.setVisibility(View.GONE);
				moVTabLineConsume.setVisibility(View.VISIBLE);
				moRlvConsume.setVisibility(View.VISIBLE);
				// Spending rows are fetched only while that adapter is empty. The first visit
				// therefore loads them, and if the reply held no rows, each later visit asks
				// again.
				if(moOutAdapter.getCount() == 0)
				{
					moProgress = Utils.showProgress(MyCoinActivity.this, "加载中...");
					Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(LIST_TYPE_CONSUME), Utils.getSessionId(MyCoinActivity.this)
							, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
							, null, 20);
				}
			}
		}
		
	}
	
	/**
	 * Both instances return the same header, title, line and progress views, so the two lists
	 * drive one shared pull-to-refresh header; only miListType differs.
	 */
	private class MyRefreshWidget implements IRefreshWidget {

		private int miListType;
		public MyRefreshWidget(int piListType) {
			miListType = piListType;
		}
		@Override
		public View getHolderView() {
			return moRlRefresh;
		}

		@Override
		public View getPrepareProgressView() {
			return moVRefreshLine;
		}

		@Override
		public ImageView getProgressIv() {
			return moIvRefreshProgress;
		}

		@Override
		public void startRefresh() {
			// Refresh asks for the newest page again, with null in place of a last id. Its success
			// reply replaces the list's rows.
			if(miListType == LIST_TYPE_INPUT)
			{
				Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(miListType), Utils.getSessionId(MyCoinActivity.this)
						, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("in"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
						, null, 20);
			}
			else if(miListType == LIST_TYPE_CONSUME)
			{
				Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(miListType), Utils.getSessionId(MyCoinActivity.this)
						, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
						, null, 20);
			}
		}

		@Override
		public void startLoad() {
			if(miListType == LIST_TYPE_INPUT)
			{
				miCurListType = LIST_TYPE_INPUT;
				// Needs at least one row, since getCount() - 1 is -1 on an empty adapter.
				// moHandler enables load-more only after a page of 20 or more rows.
				@SuppressWarnings("unchecked")
				Map<String, String> lmLastItem = (Map<String, String>) moInAdapter.getItem(moInAdapter.getCount() - 1);
				// The last row's "id" is sent along, so the reply continues after the rows already
				// shown and is appended to them.
				Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(miListType), Utils.getSessionId(MyCoinActivity.this)
						, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("in"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
						, lmLastItem.get("id"), 20);
			}
			else if(miListType == LIST_TYPE_CONSUME)
			{
				// Same as the income branch, but reads the spending adapter's last row and asks
				// for the "out" direction.
				miCurListType = LIST_TYPE_CONSUME;
				@SuppressWarnings("unchecked")
				Map<String, String> lmLastItem = (Map<String, String>) moOutAdapter.getItem(moOutAdapter.getCount() - 1);
				Business.getMoneyCoinFlows(MyCoinActivity.this, getListHandler(miListType), Utils.getSessionId(MyCoinActivity.this)
						, Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out"), Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")
						, lmLastItem.get("id"), 20);
			}
		}

		@Override
		public TextView getTitleView() {
			return moTvPullRefresh;
		}
		
	}
}
