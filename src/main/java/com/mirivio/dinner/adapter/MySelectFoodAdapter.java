/*
 * Lists the food a user has picked, one map of string fields per row, showing time, shop, foods
 * and cost. Each row has a remove button that deletes it from the caller's list and a scan button
 * that opens the barcode CaptureActivity. The list is held by reference, so removals change the
 * caller's data too. The context must be an Activity, because the scan handler casts it.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;

import java.util.List;
import java.util.Map;

public class MySelectFoodAdapter extends BaseAdapter {
	private List<Map<String, String>> mlData;
	private Context moContext;

	public MySelectFoodAdapter(Context poContext, List<Map<String, String>> plData) {
		moContext = poContext;
		// Not copied: the adapter and its caller share one list.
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
		if (null == convertView) {
			// A fresh row is inflated only when there is no view to recycle; its views are kept in
			// a Holder on the tag.
			convertView = LayoutInflater.from(moContext).inflate(R.layout.item_my_select_food, null);

			Holder loHolder = new Holder();
			loHolder.moTvTime = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_time);
			loHolder.moTvShopName = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_shop_name);
			loHolder.moTvFoods = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_foods);
			loHolder.moTvCost = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_cost);
			loHolder.moTvRemove = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_remove);
			loHolder.moTvScan = (TextView) convertView.findViewById(R.id.item_my_select_food_tv_scan);

			convertView.setTag(loHolder);
		}

		Holder loHolder = (Holder) convertView.getTag();
		Map<String, String> lmItem = (Map<String, String>) getItem(position);

		loHolder.moTvTime.setText("点餐时间 " + lmItem.get("created_at"));
		loHolder.moTvShopName.setText(lmItem.get("shop_name"));
		loHolder.moTvFoods.setText(lmItem.get("foods"));
		loHolder.moTvCost.setText("￥" + lmItem.get("cost"));

		// Rebound on each getView with the current position; notifyDataSetChanged after a removal
		// makes the rows below pick up their new, lower positions.
		loHolder.moTvRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mlData.remove(position);
				notifyDataSetChanged();
			}
		});

		loHolder.moTvScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan button does not depend on which row was tapped; every row opens the
				// same capture screen.
				Utils.gotoActivity((Activity) moContext, CaptureActivity.class, false, null, null);
			}
		});
		
		return convertView;
	}

	private class Holder {
		private TextView moTvTime;
		private TextView moTvShopName;
		private TextView moTvFoods;
		private TextView moTvCost;
		private TextView moTvRemove;
		private TextView moTvScan;
	}
}
