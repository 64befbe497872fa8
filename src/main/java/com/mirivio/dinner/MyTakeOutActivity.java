/*
 * Shows the user's take-out orders in a pull-to-refresh list, fetched in pages of 20 through
 * Business.getMotherDishOrders, with each result delivered back as a message to moHandler. The
 * first load and pull-to-refresh call the request with a null cursor and replace the adapter data.
 * Load-more passes the last row's "id" and appends to the data. A progress dialog covers only the
 * first load: once its result arrives the dialog is nulled, so later new-data results stop the
 * list's refresh animation instead. The activity also acts as the IRefreshWidget that hands the
 * list its header views, and it remembers a tapped row so the detail page's result can update that
 * row.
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

import com.mirivio.dinner.adapter.MyTakeOutAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MyTakeOutActivity extends Activity implements IRefreshWidget{

	// =======================================================================varibles

	/** 付款时使用的请求码 */
	public final static int REQUEST_CODE_PAY = 100;
	/** 进入外卖详细页的请求码 */
	private final static int REQUEST_CODE_GOTO_TAKEOUT_DETAIL = 101;


	private LinearLayout moLlBack;
	private RefreshListView moRlv;
	/**刷新组件*/
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvProgress;
	private View moVRefresh;

	/**列表选中项序号*/
	private int miSelectedIndex;
	/**进度对话框*/
	private AlertDialog moProgress;
	/**适配器*/
	private MyTakeOutAdapter moAdapter;
	/**异步事件句柄*/
	private Handler moHandler;


	// =======================================================================methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_take_out);

		// Order matters: initMembers finds the views that the later steps use, and setHandler must
		// run before initWidgets because initWidgets sends the first request with moHandler as its
		// reply target.
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The Intent returned by the payment page goes unchanged to the adapter, which decides
			// which order to mark as paid.
			case REQUEST_CODE_PAY: {
				if(resultCode == 100){
					//用户支付完毕，将对应列表项改为状态为已付款
					this.moAdapter.setOrderPaid(data);
				}
				break;
			}
			case REQUEST_CODE_GOTO_TAKEOUT_DETAIL:
				// miSelectedIndex still holds the position tapped in OnItemClick, so the map at
				// that position is edited in place and the list is redrawn.
				if(resultCode == 100){
					//从详细页返回，将对应列表项的状态置为2
					@SuppressWarnings("unchecked")
					Map<String, Object> lmItem = (Map<String, Object>)this.moAdapter.getItem(
							this.miSelectedIndex);
					lmItem.put("status", String.valueOf(2));
					this.moAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 功能：初始化各成员变量 <br>
	 */
	private void initMembers() {
		this.moLlBack = (LinearLayout) this.findViewById(R.id.my_take_out_ll_back);
		this.moRlv = (RefreshListView) this.findViewById(R.id.my_take_out_lv);
		this.moRlRefresh = (RelativeLayout)this.findViewById(R.id.my_take_out_rl_refresh);
		this.moTvRefresh = (TextView)this.findViewById(R.id.my_take_out_tv_pull_refresh);
		this.moIvProgress = (ImageView)this.findViewById(R.id.my_take_out_iv_progress);
		this.moVRefresh = this.findViewById(R.id.my_take_out_v_refresh);
	}


	/**
	 * 功能：创建异步事件句柄<br>
	 */
	@SuppressLint("HandlerLeak")
	private void setHandler(){
		// The no-argument Handler binds to the looper of the thread that creates it. Here that is
		// onCreate's UI thread, so every branch may touch views directly.
		this.moHandler = new Handler(){
			@Override
			public void handleMessage(Message poMsg) {
				switch(poMsg.what){
					case MsgTypes.GET_HISTORY_MOTHER_DISH_ORDERS_SUCCESS:
						//加载成功
						moRlv.stopLoad();
						//将返回的数据追加到适配器中
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> llHistoryData = (List<Map<String, Object>>)poMsg.obj;
						moAdapter.appendData(llHistoryData);
						// A short page means the server has no more rows. For example, 20 rows
						// keep load-more on, while 7 rows turn it off. If the last page holds
						// exactly 20 rows, one more load is made, returns 0 rows, and then turns
						// load-more off.
						if(llHistoryData.size() < 20){
							//如果最后一页不足20个，则禁用加载功能
							moRlv.disableLoadMore();
						}else{
							moRlv.enableLoadMore();
						}
						break;
					case MsgTypes.GET_HISTORY_MOTHER_DISH_ORDERS_FAILED:
						//加载失败，禁用加载更多功能
						moRlv.stopLoad();
						// Load-more stays off after a failure and is turned on again only by a
						// later page of 20.
						moRlv.disableLoadMore();
						//提示用户加载失败
						Toast.makeText(MyTakeOutActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
						break;
					case MsgTypes.GET_NEW_MOTHER_DISH_ORDERS_SUCCESS:
						// moProgress is non-null only for the result of the initial request.
						// Nulling it sends later refresh results to stopRefresh, and it also keeps
						// the dialog from being dismissed twice.
						if(moProgress != null){
							//如果有进度对话框则解散进度对话框
							moProgress.dismiss();
							moProgress = null;
						}else{
							//否则停止刷新
							moRlv.stopRefresh();
						}
						//将获取到的数据绑定至列表适配器
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> llNewData = (List<Map<String, Object>>)poMsg.obj;
						moAdapter.setData(llNewData);
						if(llNewData.size() < 20){
							//如果不足20个，则禁用加载更多功能
							moRlv.disableLoadMore();
						}else{
							moRlv.enableLoadMore();
						}
						break;
					case MsgTypes.GET_NEW_MOTHER_DISH_ORDERS_FAILED:
						if(moProgress != null){
							//如果有进度对话框则解散进度对话框
							moProgress.dismiss();
							moProgress = null;
						}else{
							//否则停止刷新
							moRlv.stopRefresh();
						}
						//提示用户刷新失败
						Toast.makeText(MyTakeOutActivity.this, (String)poMsg.obj, Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
	}


	/**
	 * 功能：加载控件对象 <br>
	 */
	private void initWidgets() {
		this.moRlv.setRefreshWidget(this);
		this.moAdapter = new MyTakeOutAdapter(this);
		// The adapter must be attached before the request goes out. The reply arrives as
		// GET_NEW_MOTHER_DISH_ORDERS_*, which dismisses the progress dialog.
		this.moRlv.setAdapter(this.moAdapter);
		//显示进度条
		this.moProgress = Utils.showProgress(this, "正在加载...");
		//请求列表数据
		Business.getMotherDishOrders(this, this.moHandler, Utils.getSessionId(this), null, 20);
	}



	/**
	 * 功能：加载控件侦听事件<br>
	 */
	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moRlv.setOnItemClickListener(new OnItemClick());
	}
	/**
	 * These four getters return the header views found in initMembers, so RefreshListView can draw
	 * the pull-to-refresh state.
	 */
	@Override
	public View getHolderView() {
		return this.moRlRefresh;
	}
	@Override
	public TextView getTitleView() {
		return this.moTvRefresh;
	}
	@Override
	public View getPrepareProgressView() {
		return this.moVRefresh;
	}
	@Override
	public ImageView getProgressIv() {
		return this.moIvProgress;
	}
	/**
	 * This is the same request as the first load. Its result takes the GET_NEW branch while
	 * moProgress is null, so the branch calls stopRefresh.
	 */
	@Override
	public void startRefresh() {
		//下拉刷新，不带定位参数
		Business.getMotherDishOrders(this, this.moHandler, Utils.getSessionId(this), null, 20);
	}
	/**
	 * The cursor comes from the row at getCount() - 1, so at least one row must exist. Load-more
	 * is only enabled after a page of 20, so rows are present whenever this runs.
	 */
	@Override
	public void startLoad() {
		//加载更多，取列表最后一项的业务标识
		Business.getMotherDishOrders(this, this.moHandler, 
				Utils.getSessionId(this), 
				(String) ((Map<String, Object>)this.moAdapter.
				getItem(this.moAdapter.getCount() - 1)).get("id"), 20);
	}

	private class OnBack implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			//用户选中列表中某项，进入外卖订单详细页
			miSelectedIndex = position;
			// The position is saved before the detail page opens so onActivityResult can find the
			// row again. The row's map is passed whole as the "order" extra.
			@SuppressWarnings("unchecked")
			Map<String, Object> lmItem = (Map<String, Object>)moAdapter.getItem(position);
			Utils.gotoActivityForResult(MyTakeOutActivity.this, TakeOutDetailActivity.class, 
					false, REQUEST_CODE_GOTO_TAKEOUT_DETAIL, "order", (Serializable) lmItem);
		}

	}
}
