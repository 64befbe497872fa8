/*
 * Shows a feedback form where the back and send controls both leave the screen through
 * onBackPressed, send first showing a thank-you toast. A text watcher keeps a remaining-characters
 * label in step with the content field. onCreate must look up the views before listeners are
 * attached, since setEventListeners uses all of them.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FeedbackActivity extends Activity {
	private LinearLayout moLlBack;
	private TextView moTvSend;
	private EditText moEtContent;
	private TextView moTvWordsNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feedback);
		initMembers();
		initWidgets();
		setEventListeners();
	}
	
	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.feedback_ll_back);
		moTvSend = (TextView)findViewById(R.id.feedback_tv_send);
		moEtContent = (EditText)findViewById(R.id.feedback_et_content);
		moTvWordsNum = (TextView)findViewById(R.id.feedback_tv_words_number);
	}
	
	private void initWidgets() {}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moTvSend.setOnClickListener(new OnSend());
		// moWatcher is set by a field initializer, so it already exists when this runs during
		// onCreate.
		moEtContent.addTextChangedListener(moWatcher);
	}
	
	/**
	 * 点击返回
	 */
	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			FeedbackActivity.this.onBackPressed();
		}
		
	}
	
	/**
	 * 点击发送
	 */
	private class OnSend implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(FeedbackActivity.this, "消息已发送！！！谢谢提供宝贵意见！！！", Toast.LENGTH_SHORT).show();
			FeedbackActivity.this.onBackPressed();
		}
		
	}
	
	/**
	 * 意见内容值改变监听器
	 */
	TextWatcher moWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Counts down from a fixed budget of 500: after every edit the label shows 500 minus
			// the current length, so 120 typed characters show 380 followed by the unit character.
			int liWordsLeft = 500;
			liWordsLeft -= s.length();
			// 打印剩余字数
			System.out.println("字数：" + liWordsLeft);
			moTvWordsNum.setText(new StringBuilder(String.valueOf(liWordsLeft)).append("字").toString());
		}
	};
}
