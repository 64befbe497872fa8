/*
 * Shows a list of coin-goods orders, one map of string fields per row, and lets the user mark an
 * order in the "sending" state as received. A tap on the receive button records the row in
 * miSelectIndex, opens a progress dialog and hands moHandler to
 * Business.setCoinGoodsOrderReceived. The reply comes back to that handler as a message, which
 * closes the dialog and either changes the recorded row's status to received or shows a toast. The
 * context must be an Activity, because the click handler casts it for the progress dialog.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCoinGoodsOrdersAdapter extends BaseAdapter {
	private List<Map<String, String>> mlData;
	private Context moContext;
	/**
	 * Set on each receive click and dismissed by either reply message; the handler assumes a click
	 * came first, since it calls dismiss without a null check.
	 */
	private AlertDialog moProgress;
	/**
	 * Built once in the constructor; a Handler made with the no-argument constructor delivers
	 * messages on the looper of the thread that created the adapter.
	 */
	private Handler moHandler;
	/**
	 * Starts at -1 and holds only the row clicked most recently, so a success reply updates
	 * whichever row was tapped last, not necessarily the one whose request finished.
	 */
	private int miSelectIndex;

	public MyCoinGoodsOrdersAdapter(Context poContext) {
		moContext = poContext;
		mlData = new ArrayList<Map<String, String>>();
		setHandler();
		miSelectIndex = -1;
	}

	/**
	 * Copies the given rows into the adapter's own list rather than keeping the caller's list, so
	 * later changes the caller makes to that list are not seen here.
	 */
	public void setData(List<Map<String, String>> poData) {
		mlData.clear();
		mlData.addAll(poData);

		notifyDataSetChanged();
	}

	public void appendData(List<Map<String, String>> poData) {
		mlData.addAll(poData);

		notifyDataSetChanged();
	}

	/**
	 * Lets outside code set a row's status directly; the value is stored as a string because
	 * getView reads it back with Integer.parseInt.
	 */
	public void changeItemStatus(int piPos, int piStatus) {
		Map<String, String> lmItem = (Map<String, String>) getItem(piPos);
		lmItem.put("status", String.valueOf(piStatus));

		notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {
			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_SUCCESS:
					moProgress.dismiss();

					// Uses the saved index, not anything in the message, to find the row, then
					// writes the received status as a string so getView's parseInt sees a number.
					Map<String, String> lmItem = (Map<String, String>) getItem(miSelectIndex);
					lmItem.put("status", String.valueOf(Consts.COIN_GOODS_ORDER_STATUSES.get("received")));

					notifyDataSetChanged();
					break;

				case MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_FAILED:
					moProgress.dismiss();
					// On failure the row is left unchanged and the message's obj is taken to be
					// the text to show.
					Toast.makeText(moContext, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}

	@Override
	public int getCount() {
		return mlData.size();
	}

	@Override
	public Object getItem(int position) {
		return mlData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates and looks up the views only for a new row; recycled rows reuse the Holder
		// stored in the tag.
		if (null == convertView) {
			convertView = LayoutInflater.from(moContext).inflate(R.layout.item_my_coin_goods_orders, null);

			Holder loHolder = new Holder();
			loHolder.moTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_time);
			loHolder.moTvGoods = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_goods);
			loHolder.moTvRemark = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_remark);
			loHolder.moTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_cost);
			loHolder.moTvStatus = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_status);
			loHolder.moTvReceive = (TextView) convertView.findViewById(R.id.item_my_coin_goods_orders_tv_receive);

			convertView.setTag(loHolder);
		}

		Holder loHolder = (Holder) convertView.getTag();
		final Map<String, String> lmItem = (Map<String, String>) getItem(position);

		loHolder.moTvTime.setText("创建时间" + lmItem.get("created_at"));
		loHolder.moTvGoods.setText(lmItem.get("goods"));

		// The remark view is hidden when the remark is empty and shown again otherwise, because a
		// recycled row may still be hidden from earlier.
		if (Utils.isStrEmpty(lmItem.get("remark"), false)) {
			loHolder.moTvRemark.setVisibility(View.GONE);
		} else {
			loHolder.moTvRemark.setText(lmItem.get("remark"));
			loHolder.moTvRemark.setVisibility(View.VISIBLE);
		}

		loHolder.moTvCost.setText(lmItem.get("cost"));

		// Status must be a numeric string, or parseInt throws NumberFormatException.
		int liStatus = Integer.parseInt(lmItem.get("status"));
		// Only "sending" rows get the receive button; every other status shows its name, and the
		// received status also gets the rate-it prompt appended.
		if (liStatus != Consts.COIN_GOODS_ORDER_STATUSES.get("sending").intValue()) {
			loHolder.moTvStatus.setText(Consts.COIN_GOODS_ORDER_STATUS_NAMES.get(liStatus)
					+ (liStatus == Consts.COIN_GOODS_ORDER_STATUSES.get("received").intValue() ? ",点击评价" : ""));
			loHolder.moTvStatus.setVisibility(View.VISIBLE);
			loHolder.moTvReceive.setVisibility(View.GONE);
		} else {
			loHolder.moTvStatus.setVisibility(View.GONE);
			loHolder.moTvReceive.setVisibility(View.VISIBLE);
		}

		// The listener is set on every bind, even when the button is hidden, so it always holds
		// this row's position and item.
		loHolder.moTvReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miSelectIndex = position;
				moProgress = Utils.showProgress((Activity) moContext, "请稍候...");
				Business.setCoinGoodsOrderReceived(moContext, moHandler, Utils.getSessionId(moContext),
						lmItem.get("id"));
			}
		});

		return convertView;
	}

	private class Holder {
		private TextView moTvTime;
		private TextView moTvGoods;
		private TextView moTvRemark;
		private TextView moTvCost;
		private TextView moTvStatus;
		private TextView moTvReceive;
	}
}
