/*
 * Shows a list of goods that can be bought with coins, each row giving image, name, description,
 * price and stock. The adapter keeps its own list: setData replaces the contents and appendData
 * adds to the end. Both notify the list view so that rows rebind. getView reuses recycled rows
 * through a holder kept in the view tag and fills every field on each bind.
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
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可兑换的同币商品列表项适配器
 */
public class CoinGoodsAdapter extends BaseAdapter {

	private Context moContext;		// 上下文对象
	/**
	 * Starts empty, so the list shows no rows until setData or appendData is called.
	 */
	private List<Map<String, String>> mlGoods = new ArrayList<Map<String,String>>();	// 商品数据
	
	/**
	 * 构造函数，设置上下文对象
	 * @param poContext
	 */
	public CoinGoodsAdapter(Context poContext) {
		moContext = poContext;
	}
	
	/**
	 * 设置商品数据
	 * @param plGoods
	 */
	public void setData(List<Map<String, String>> plGoods) {
		mlGoods.clear();
		mlGoods.addAll(plGoods);
		notifyDataSetChanged();
	}
	
	/**
	 * 追加商品数据
	 * @param plGoods
	 */
	public void appendData(List<Map<String, String>> plGoods) {
		mlGoods.addAll(plGoods);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// 获取商品条目数
		return mlGoods.size();
	}

	@Override
	public Object getItem(int position) {
		// 获取单个商品条目
		return mlGoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 获取商品条目序号
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取单个商品条目视图
		
		if (convertView == null) {
			LayoutInflater loInflater = LayoutInflater.from(moContext);
			convertView = loInflater.inflate(R.layout.item_coin_goods, null);
			
			Holder loHolder = new Holder();
			loHolder.moIv = (ImageView) convertView.findViewById(R.id.item_coin_goods_iv);
			loHolder.moTvName = (TextView) convertView.findViewById(R.id.item_coin_goods_tv_name);
			loHolder.moTvDesc = (TextView) convertView.findViewById(R.id.item_coin_goods_tv_desc);
			loHolder.moTvPrice = (TextView) convertView.findViewById(R.id.item_coin_goods_tv_price);
			loHolder.moTvStoreCount = (TextView) convertView.findViewById(R.id.item_coin_goods_tv_store_count);
			
			convertView.setTag(loHolder);
		}
		
		Map<String, String> lmGoods = (Map<String, String>) getItem(position);
		
		// Every field is rewritten on each bind, so a recycled row keeps no values from the item
		// it showed before.
		Holder loHolder = (Holder) convertView.getTag();
		
		// 设置商品图片
		ImageLoader.getInstance().displayImage(Consts.SERVER + lmGoods.get("img"), loHolder.moIv);		
		
		// 设置商品名称
		loHolder.moTvName.setText(lmGoods.get("name"));
		// 设置商品描述
		loHolder.moTvDesc.setText(lmGoods.get("desc"));
		// 设置商品价格
		loHolder.moTvPrice.setText(lmGoods.get("price") + "同币");
		
		// "store_count" must be an integer string, since Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		String lsStoreCount = lmGoods.get("store_count");
		
		// 根据商品库存设置其库存状态
		if (Integer.parseInt(lsStoreCount) > 0) {
			// Positive stock shows the number; for example, "12" gives 库存量：12.
			loHolder.moTvStoreCount.setText("库存量：" + lmGoods.get("store_count"));
		} else {
			// Zero or negative stock shows the out-of-stock text; for example, "0" lands here.
			loHolder.moTvStoreCount.setText("库存不足");
		}
		
		return convertView;
	}

	/**
	 * 可兑换的同币商品列表项视图对象类
	 */
	private class Holder {
		private ImageView moIv;							// 商品图片
		private TextView moTvName, moTvDesc, moTvPrice, moTvStoreCount;		// 商品名称、描述、价格和库存
	}
}
