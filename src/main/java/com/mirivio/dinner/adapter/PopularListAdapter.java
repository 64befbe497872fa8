/*
 * Shows a fixed list of popular items, each a title, an intro and an image taken from the app's
 * resources. Each item is a map of strings, and the "img" field holds the drawable's resource id
 * written in decimal. Rows are recycled, and their views are kept in a Holder on the view's tag.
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

import java.util.List;
import java.util.Map;

public class PopularListAdapter extends BaseAdapter {
	private Context moContext;
	private List<Map<String, String>> mlPopularItems;

	public PopularListAdapter(Context poContext,
			List<Map<String, String>> plPopularItems) {
		moContext = poContext;
		// The caller's list is held by reference; changes to it appear only after
		// notifyDataSetChanged is called.
		mlPopularItems = plPopularItems;
	}

	@Override
	public int getCount() {
		return mlPopularItems.size();
	}

	@Override
	public Object getItem(int piPos) {
		return mlPopularItems.get(piPos);
	}

	@Override
	public long getItemId(int piPos) {
		return piPos;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int piPos, View poV, ViewGroup poVg) {
		if (poV == null) {
			poV = LayoutInflater.from(moContext).inflate(
					R.layout.item_popular_main, null);

			Holder loHolder = new Holder();
			loHolder.moTvTitle = (TextView) poV
					.findViewById(R.id.item_popular_main_tv_title);
			loHolder.moTvIntro = (TextView) poV
					.findViewById(R.id.item_popular_main_tv_intro);
			loHolder.moIv = (ImageView) poV
					.findViewById(R.id.item_popular_main_iv);

			poV.setTag(loHolder);
		}

		Map<String, String> lmItem = (Map<String, String>) getItem(piPos);

		Holder loHolder = (Holder) poV.getTag();
		loHolder.moTvTitle.setText(lmItem.get("title"));
		loHolder.moTvIntro.setText(lmItem.get("intro"));
		// "img" is parsed to an int resource id and the drawable is loaded again on every bind; a
		// non-numeric value throws NumberFormatException, and an id that does not exist makes
		// getDrawable throw.
		loHolder.moIv.setImageDrawable(moContext.getResources().getDrawable(
				Integer.parseInt(lmItem.get("img"))));

		return poV;
	}

	private class Holder {
		private TextView moTvTitle;
		private TextView moTvIntro;
		private ImageView moIv;
	}
}
