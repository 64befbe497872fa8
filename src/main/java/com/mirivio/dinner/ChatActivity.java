/*
 * Shows a chat with one other user. The user map from the intent extra "user" and the app's own
 * user info both go to ChatAdapter, which backs a RefreshListView. The activity also supplies the
 * pull-to-refresh views through its IRefreshWidget getters. Its startRefresh and startLoad stop
 * the list's refresh or load at once.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.adapter.ChatAdapter;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 聊天
 * 
 * 
 */
public class ChatActivity extends Activity implements IRefreshWidget
{

	/**
	 * Read from the "user" extra in initMembers, and getTestData reads its "id", so the extra must
	 * be present before initWidgets runs.
	 */
	private Map<String, String> mmToUser;
	
	private EditText moEtMsg; // 消息内容
	private Button moBtnSend; // 发送
	
	private RefreshListView moRlv;
	private ChatAdapter moAdapter;
	
	private LinearLayout moLlBack; // 返回
	
	// 刷新相关
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvRefresh;
	private View moVRefresh;

	private Handler moHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// Order matters: initWidgets uses the views and mmToUser that initMembers sets, and the
		// listeners need moLlBack.
		this.initMembers();
		this.initWidgets();
		this.setEventListeners();
	}
	
	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.chat_ll_back);
		moRlv = (RefreshListView) findViewById(R.id.chat_rlv);
		moEtMsg = (EditText) findViewById(R.id.chat_et_content);
		moBtnSend = (Button) findViewById(R.id.chat_btn_send);
		
		moRlRefresh = (RelativeLayout) findViewById(R.id.chat_rl_refresh);
		moTvRefresh = (TextView) findViewById(R.id.chat_tv_pull_refresh);
		moIvRefresh = (ImageView) findViewById(R.id.chat_iv_progress);
		moVRefresh = findViewById(R.id.chat_v_refresh);
		
		// The cast is unchecked, so the extra must hold a map of strings, or later get calls fail.
		mmToUser = (Map<String, String>) getIntent().getSerializableExtra("user");
	}
	
	private void initWidgets() {
		// getApplication() is cast to DinnerApp, so the manifest must name that class as the
		// application.
		moAdapter = new ChatAdapter(this, ((DinnerApp) getApplication()).getUserInfo(), mmToUser);
		moRlv.setAdapter(moAdapter);
		moRlv.setRefreshWidget(this);
		
		// 测试数据
		moAdapter.appendData(getTestData());
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ChatActivity.this.onBackPressed();
		}
	}
	
	/**
	 * Builds four messages that alternate senders, starting with the current user and then
	 * mmToUser. Each map has "text" and a "user_id" taken from the matching user map's "id".
	 */
	private List<Map<String, String>> getTestData() {
		List<Map<String, String>> llResult = new ArrayList<Map<String, String>>();
		Map<String, String> lmMyInfo = ((DinnerApp) getApplication()).getUserInfo();
		Map<String, String> lmMsg = new HashMap<String, String>();
		lmMsg.put("text", "你好");
		lmMsg.put("user_id", lmMyInfo.get("id"));
		llResult.add(lmMsg);
		
		Map<String, String> lmMsg1 = new HashMap<String, String>();
		lmMsg1.put("text", "你好，请问有什么可以帮助您？");
		lmMsg1.put("user_id", mmToUser.get("id"));
		llResult.add(lmMsg1);
		
		Map<String, String> lmMsg2 = new HashMap<String, String>();
		lmMsg2.put("text", "商品质量如何啊？");
		lmMsg2.put("user_id", lmMyInfo.get("id"));
		llResult.add(lmMsg2);
		
		Map<String, String> lmMsg3 = new HashMap<String, String>();
		lmMsg3.put("text", "亲，您放心，质量有保证的。保证是正品");
		lmMsg3.put("user_id", mmToUser.get("id"));
		llResult.add(lmMsg3);
		
		
		return llResult;
	}

	/**
	 * All four getters return views found in initMembers, so they are null until onCreate has run
	 * it.
	 */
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
		return moIvRefresh;
	}

	/**
	 * Calls stopRefresh at once, so a pull loads nothing here; startLoad does the same with
	 * stopLoad.
	 */
	@Override
	public void startRefresh() {
		moRlv.stopRefresh();
	}

	@Override
	public void startLoad() {
		moRlv.stopLoad();
	}
	
}
