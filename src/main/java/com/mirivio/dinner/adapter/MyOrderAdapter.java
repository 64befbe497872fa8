/*
 * Lists the user's orders from a list the caller owns and shows each row's time, shop, status,
 * seat, eating time and cost. The adapter keeps a reference to the caller's list, so the remove
 * button deletes from that same list and then redraws. Each row's values are read as strings
 * straight from its map.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirivio.dinner.R;

import java.util.List;
import java.util.Map;

public class MyOrderAdapter extends BaseAdapter {
	private List<Map<String, String>> mlData;
	private Context moContext;

	public MyOrderAdapter(Context poContext, List<Map<String, String>> plData) {
		moContext = poContext;
		// The list is stored by reference, not copied, so the caller and the adapter see the same
		// removals.
		mlData = plData;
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
		// Inflates and finds the child views only when no recycled row is given, then keeps them
		// in a Holder on the view's tag.
		if (null == convertView) {
			convertView = LayoutInflater.from(moContext).inflate(
					R.layout.item_my_order, null);

			Holder loHolder = new Holder();
			loHolder.moTvTime = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_time);
			loHolder.moTvShopName = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_shop_name);
			loHolder.moTvStatus = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_status);
			loHolder.moTvSeat = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_seat);
			loHolder.moTvEatTime = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_eat_time);
			loHolder.moTvCost = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_cost);
			loHolder.moTvRemove = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_remove);
			loHolder.moTvPay = (TextView) convertView
					.findViewById(R.id.item_my_order_tv_pay);

			convertView.setTag(loHolder);
		}

		Holder loHolder = (Holder) convertView.getTag();
		Map<String, String> lmItem = (Map<String, String>) getItem(position);

		loHolder.moTvTime.setText("创建时间 " + lmItem.get("created_at"));
		loHolder.moTvShopName.setText(lmItem.get("shop_name"));
		loHolder.moTvStatus.setText(lmItem.get("status"));
		loHolder.moTvSeat.setText(lmItem.get("seat"));
		loHolder.moTvEatTime.setText(lmItem.get("eat_time"));
		// The cost field is shown with a yuan sign in front and is not formatted further.
		loHolder.moTvCost.setText("￥" + lmItem.get("cost"));

		// The listener captures this bind's position; after a removal notifyDataSetChanged rebinds
		// all rows, so later rows get their shifted positions.
		loHolder.moTvRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes from the caller's list as well, since both hold the same list object.
				mlData.remove(position);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	private class Holder {
		private TextView moTvTime;
		private TextView moTvShopName;
		private TextView moTvStatus;
		private TextView moTvSeat;
		private TextView moTvEatTime;
		private TextView moTvCost;
		private TextView moTvRemove;
		private TextView moTvPay;
	}
}
