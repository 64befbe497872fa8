/*
 * Shows the user's outgoing money-coin flows in a pull-to-refresh list that loads pages of 20
 * rows. onCreate creates the Handler before initWidgets, because initWidgets shows a progress
 * dialog and at once calls Business.getMoneyCoinFlows with that handler. Results come back as
 * messages. Success messages carry a list of row maps that replace or extend the adapter's data,
 * and failure messages carry a text that is shown in a toast. As an IRefreshWidget, the activity
 * hands its refresh-header views to the RefreshListView and receives startRefresh and startLoad
 * calls, each of which sends another request.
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

public class MyPayActivity extends Activity implements IRefreshWidget {

	private LinearLayout moLlBack;

	private RefreshListView moRlv;

	private MoneyCoinFlowsAdapter moAdapter;

	private RelativeLayout moRlRefresh;
	private TextView moTvPullRefresh;
	private ImageView moIvRefreshProgress;
	private View moVRefreshLine;

	private Handler moHandler;
	private AlertDialog moProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pay);
		this.initMembers();
		this.setHandler();
		this.initWidgets();
		this.setEventListeners();
	}

	private void initMembers() {
		this.moLlBack = (LinearLayout)this.findViewById(R.id.my_pay_ll_back);
		this.moRlv = (RefreshListView)this.findViewById(R.id.my_pay_rlv);
		this.moRlRefresh = (RelativeLayout)this.findViewById(R.id.my_pay_rl_refresh);
		this.moTvPullRefresh = (TextView)this.findViewById(R.id.my_pay_tv_pull_refresh);
		this.moIvRefreshProgress = (ImageView)this.findViewById(R.id.my_pay_iv_progress);
		this.moVRefreshLine = this.findViewById(R.id.my_pay_v_refresh);
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		this.moHandler = new Handler() {

			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				// more data loaded: append it
				case MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_SUCCESS: {
					// Ends the loading-more state whether or not more pages remain.
					MyPayActivity.this.moRlv.stopLoad();
					@SuppressWarnings("unchecked")
					List<Map<String, String>> llHistoryData = (List<Map<String, String>>)poMsg.obj;
					MyPayActivity.this.moAdapter.appendData(llHistoryData);
					// A page shorter than the request size of 20 disables further loads: a 7-row
					// page turns load-more off, while a full 20-row page keeps it on.
					if (llHistoryData.size() < 20) {
						MyPayActivity.this.moRlv.disableLoadMore();
					} else {
						MyPayActivity.this.moRlv.enableLoadMore();
					}
					break;
				}
				// first load failed: hide the progress, then report like a failed load
				case MsgTypes.GET_NEW_MONEY_COIN_FLOWS_FAILED:
					if (MyPayActivity.this.moProgress.isShowing()) {
						MyPayActivity.this.moProgress.dismiss();
					}
					MyPayActivity.this.moRlv.stopRefresh();
				// For both failure codes, obj must be the error text, since it is cast to String
				// for the toast.
				case MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_FAILED:
					MyPayActivity.this.moRlv.stopLoad();
					MyPayActivity.this.moRlv.disableLoadMore();
					Toast.makeText(MyPayActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				// first load succeeded: replace the data
				case MsgTypes.GET_NEW_MONEY_COIN_FLOWS_SUCCESS: {
					if (MyPayActivity.this.moProgress.isShowing()) {
						MyPayActivity.this.moProgress.dismiss();
					}
					MyPayActivity.this.moRlv.stopRefresh();
					@SuppressWarnings("unchecked")
					List<Map<String, String>> llNewData = (List<Map<String, String>>)poMsg.obj;
					// Unlike the history case, the new list goes to setData rather than
					// appendData.
					MyPayActivity.this.moAdapter.setData(llNewData);
					if (llNewData.size() < 20) {
						MyPayActivity.this.moRlv.disableLoadMore();
					} else {
						MyPayActivity.this.moRlv.enableLoadMore();
					}
					break;
				}
				default:
					break;
				}
			}

		};
	}

	private void initWidgets() {
		this.moAdapter = new MoneyCoinFlowsAdapter(this);
		this.moRlv.setAdapter(this.moAdapter);
		this.moRlv.setRefreshWidget(this);
		this.moProgress = Utils.showProgress(this, "加载中...");
		// The direction code comes from Consts under the key "out", and the final argument 20 is
		// the page size that the handler checks against.
		Business.getMoneyCoinFlows(this, this.moHandler, Utils.getSessionId(this), Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out").intValue()
				, -1, null, 20);
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
	}

	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MyPayActivity.this.onBackPressed();
		}

	}

	/**
	 * These getters give the RefreshListView, registered through setRefreshWidget, the header
	 * container, title, line and progress image from this layout.
	 */
	@Override
	public View getHolderView() {
		return this.moRlRefresh;
	}

	@Override
	public TextView getTitleView() {
		return this.moTvPullRefresh;
	}

	@Override
	public View getPrepareProgressView() {
		return this.moVRefreshLine;
	}

	@Override
	public ImageView getProgressIv() {
		return this.moIvRefreshProgress;
	}

	@Override
	public void startRefresh() {
		Business.getMoneyCoinFlows(this, this.moHandler, Utils.getSessionId(this), Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out").intValue()
				, -1, null, 20);
	}

	@Override
	public void startLoad() {
		// Unlike startRefresh, this passes the id of the adapter's last row where the other calls
		// pass null. The adapter must therefore hold at least one row, since an empty one would
		// make getItem receive -1.
		Business.getMoneyCoinFlows(this, this.moHandler, Utils.getSessionId(this), Consts.MONEY_COIN_FLOW_DIRECTIONS.get("out").intValue()
				, -1, ((Map<String, String>)moAdapter.getItem(moAdapter.getCount() - 1)).get("id"), 20);
	}

}
