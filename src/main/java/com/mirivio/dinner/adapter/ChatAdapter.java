/*
 * Lists chat messages, drawing each one as a left or right bubble depending on who sent it. The
 * adapter owns the message list: setData clears it and delegates to appendData, which adds the
 * messages and notifies the list view. getView compares a message's "user_id" with the "id" in the
 * local user's info map. That comparison picks both the layout and which user's photo is shown.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 听聊信息界面列表项适配器
 */
public class ChatAdapter extends BaseAdapter {

	private Context moContext;	// 上下文对象
	private List<Map<String, String>> mlMsgs = new ArrayList<Map<String,String>>(); // 消息列表
	private Map<String, String> mmMyInfo;		// 本用户信息
	private Map<String, String> mmYourInfo;	// 对方用户信息

	/**
	 * 构造函数，设置上下文对象和双方用户信息
	 * @param poContext
	 * @param pmMyInfo
	 * @param pmYourInfo
	 */
	public ChatAdapter(Context poContext, Map<String, String> pmMyInfo, Map<String, String> pmYourInfo) {
		moContext = poContext;
		mmMyInfo = pmMyInfo;
		mmYourInfo = pmYourInfo;
	}
	
	/**
	 * 追加新消息
	 * @param plMsgs
	 */
	public void appendData(List<Map<String, String>> plMsgs) {
		// The caller's maps are added by reference, so later edits to them show up on the next
		// redraw.
		mlMsgs.addAll(plMsgs);
		
		notifyDataSetChanged();
	}
	
	/**
	 * 设置消息列表
	 * @param plMsgs
	 */
	public void setData(List<Map<String, String>> plMsgs) {
		mlMsgs.clear();
		appendData(plMsgs);
	}
	
	@Override
	public int getCount() {
		// 消息数量
		return mlMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		// 获取单个消息
		return mlMsgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 获取消息ID为其序号
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取视图
		
		Map<String, String> lmMsg = (Map<String, String>) this.getItem(position);
		View loViewItem = null;
		
		// Every message needs a non-null "user_id", since equals is called on it; any id that does
		// not match the local user is drawn as the other party.
		String lsUserId = lmMsg.get("user_id");
		
		// A new row is inflated on every call and convertView is not reused, so no photo or text
		// carries over from a previously drawn row.
		LayoutInflater loInflater = LayoutInflater.from(moContext);
		
		
		if (lsUserId.equals(mmMyInfo.get("id"))) {
			loViewItem = loInflater.inflate(R.layout.item_chat_right, null);
		} else {
			loViewItem = loInflater.inflate(R.layout.item_chat_left, null);
		}
		
		ImageView loIvPhoto = (ImageView) loViewItem.findViewById(R.id.item_chat_iv_photo);
		TextView loTvContent = (TextView) loViewItem.findViewById(R.id.item_chat_tv_content);
		
		// The same id comparison as above picks whose info map supplies the avatar.
		Map<String, String> lmCurUser = lsUserId.equals(mmMyInfo.get("id")) ? mmMyInfo : mmYourInfo;
		
		// 设置头像
		if (!Utils.isStrEmpty(lmCurUser.get("photo"), true)) {
			ImageLoader.getInstance().displayImage(Consts.SERVER + lmCurUser.get("photo"), loIvPhoto);
		}
		
		// 设置消息内容
		if (!Utils.isStrEmpty(lmMsg.get("text"), false)) {
			loTvContent.setText(lmMsg.get("text"));
		}

		return loViewItem;
	}
}
