/*
 * Lists the user's take-out orders and drives paying for them and cancelling them. A row with
 * status 1 shows pay and remove buttons: remove saves the row in miCancelIndex and calls
 * Business.cancelMotherDishOrder, while pay saves it in miPayIndex and opens SelectPayTypeActivity
 * for a result. The host then passes that result to setOrderPaid, which calls
 * Business.setMotherDishOrderPaid. Replies arrive on moHandler, which sets the saved row's status
 * as a string (2 for paid, 5 for cancelled) or, after failures, shows the message text. Status is
 * stored as a string so that getView's parseInt can read it.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.R;
import com.mirivio.dinner.SelectPayTypeActivity;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTakeOutAdapter extends BaseAdapter {
	private List<Map<String, Object>> mlData;
	private Handler moHandler;
	private AlertDialog moProgress;
	/**
	 * Index of the row whose cancel request is pending; it is kept apart from miPayIndex so a
	 * cancel and a pay can point to different rows.
	 */
	private int miCancelIndex;
	private Intent moMoneyPayResult;
	private Context moContext;
	private int miPayIndex;
	private int miPaidRetries;					// resubmits of the paid state after a failure

	public MyTakeOutAdapter(Context poContext) {
		moContext = poContext;
		mlData = new ArrayList<Map<String, Object>>();
		setHandler();
	}

	/**
	 * Copies the given rows into the adapter's own list, which the constructor creates, so the
	 * caller's list is never changed here.
	 */
	public void setData(List<Map<String, Object>> poData) {
		mlData.clear();
		mlData.addAll(poData);

		notifyDataSetChanged();
	}

	public void appendData(List<Map<String, Object>> poData) {
		mlData.addAll(poData);

		notifyDataSetChanged();
	}

	/**
	 * Call this after the pay screen returns. It acts on the row saved in miPayIndex, and the
	 * result must carry "pay_money". The intent is kept so message 231 can resubmit with the same
	 * amount, twice at most.
	 */
	public void setOrderPaid(Intent poMoneyPayResult) {
		moMoneyPayResult = poMoneyPayResult;
		miPaidRetries = 0;

		// miPayIndex must still name the row whose pay button opened the pay screen; anything that
		// reorders the list in between would point this at another row.
		Map<String, Object> lmItem = (Map<String, Object>) getItem(miPayIndex);

		moProgress = Utils.showProgress((Activity) moContext, "更新订单状态...");
		Business.setMotherDishOrderPaid(moContext, moHandler, Utils.getSessionId(moContext),
				(String) lmItem.get("id"), poMoneyPayResult.getStringExtra("pay_money"));
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {
			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MsgTypes.SET_MOTHER_DISH_ORDER_PAID_SUCCESS:
					moProgress.dismiss();
					moProgress = null;

					Map<String, Object> lmOrder = (Map<String, Object>) getItem(miPayIndex);
					// Written as a string because getView casts status to String before parsing
					// it; an Integer here would make that cast fail.
					lmOrder.put("status", String.valueOf(2));

					notifyDataSetChanged();
					break;

				// The progress dialog stays open during the two resubmits; a third failure closes
				// it and shows the message.
				case MsgTypes.SET_MOTHER_DISH_ORDER_PAID_FAILED:
					// 失败后重新提交支付状态
					if (++miPaidRetries > 2) {
						moProgress.dismiss();
						moProgress = null;
						Toast.makeText(moContext, (String) poMsg.obj, Toast.LENGTH_LONG).show();
						break;
					}
					// The retry looks the row up again by miPayIndex and reuses the amount from
					// the kept intent, so it sends the same order id and amount as the first
					// request.
					Map<String, Object> lmMotherOrder = (Map<String, Object>) getItem(miPayIndex);
					Business.setMotherDishOrderPaid(moContext, moHandler,
							Utils.getSessionId(moContext), (String) lmMotherOrder.get("id"),
							moMoneyPayResult.getStringExtra("pay_money"));
					break;

				case MsgTypes.CANCEL_MOTHER_DISH_ORDER_SUCCESS:
					moProgress.dismiss();
					moProgress = null;
					Map<String, Object> lmItem = (Map<String, Object>) getItem(miCancelIndex);
					lmItem.put("status", String.valueOf(5)); // 已取消
					notifyDataSetChanged();
					break;

				// The row keeps its status on failure, so its pay and remove buttons stay visible
				// and can be tried again.
				case MsgTypes.CANCEL_MOTHER_DISH_ORDER_FAILED:
					moProgress.dismiss();
					moProgress = null;
					Toast.makeText(moContext, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}

	public int getCount() {
		return mlData.size();
	}

	public Object getItem(int position) {
		return mlData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = LayoutInflater.from(moContext).inflate(R.layout.item_my_take_out, null);

			Holder loHolder = new Holder();
			loHolder.moTvTime = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_time);
			loHolder.moTvShopName = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_shop_name);
			loHolder.moTvFoods = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_foods);
			loHolder.moTvCost = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_cost);
			loHolder.moTvRemove = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_remove);
			loHolder.moTvPay = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_pay);
			loHolder.moTvStatus = (TextView) convertView.findViewById(R.id.item_my_take_out_tv_status);

			convertView.setTag(loHolder);
		}

		Holder loHolder = (Holder) convertView.getTag();
		// Rows here map to Object values: most are strings, but "order_items" holds a list of
		// maps.
		Map<String, Object> lmItem = (Map<String, Object>) getItem(position);

		loHolder.moTvTime.setText("点餐时间 " + lmItem.get("created_at"));
		loHolder.moTvShopName.setText("妈妈菜");

		// Joins the item names with a "、" after each and then trims the last character, so names A
		// and B become "A、B、" and then "A、B".
		String lsFoods = "";
		List<Map<String, String>> llOrderItems = (List<Map<String, String>>) lmItem
				.get("order_items");
		for (Map<String, String> lmOrderItem : llOrderItems) {
			lsFoods += lmOrderItem.get("name") + "、";
		}
		loHolder.moTvFoods.setText(lsFoods.substring(0, lsFoods.length() - 1));

		loHolder.moTvCost.setText("￥" + lmItem.get("cost"));

		// Status 1 is the only value that shows the action buttons; any other value shows its name
		// looked up in MOTHER_DISH_STATUS_NAMES.
		int liStatus = Integer.parseInt((String) lmItem.get("status"));
		if (liStatus == 1) {
			loHolder.moTvRemove.setVisibility(View.VISIBLE);
			loHolder.moTvPay.setVisibility(View.VISIBLE);
			loHolder.moTvStatus.setVisibility(View.GONE);

			// Listeners are set only for status 1 rows; a recycled row of another status keeps its
			// old listeners, but its buttons are GONE and cannot be tapped.
			loHolder.moTvRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moProgress = Utils.showProgress((Activity) moContext, "正在取消...");
					miCancelIndex = position;
					Map<String, Object> lmItem = (Map<String, Object>) getItem(position);
					Business.cancelMotherDishOrder(moContext, moHandler, Utils.getSessionId(moContext),
							(String) lmItem.get("id"));
				}
			});

			loHolder.moTvPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miPayIndex = position;
					// Request code 100 and the extra key "order" are what the host activity reads;
					// the row map is cast to Serializable, so it must be a serializable map type.
					Utils.gotoActivityForResult((Activity) moContext, SelectPayTypeActivity.class, false, 100,
							"order", (Serializable) getItem(position));
				}
			});
		} else {
			loHolder.moTvRemove.setVisibility(View.GONE);
			loHolder.moTvPay.setVisibility(View.GONE);
			loHolder.moTvStatus.setVisibility(View.VISIBLE);
			loHolder.moTvStatus.setText(Consts.MOTHER_DISH_STATUS_NAMES.get(liStatus));
		}
		
		return convertView;
	}

	private class Holder {
		private TextView moTvTime;
		private TextView moTvShopName;
		private TextView moTvFoods;
		private TextView moTvCost;
		private TextView moTvRemove;
		private TextView moTvPay;
		private TextView moTvStatus;
	}
}
