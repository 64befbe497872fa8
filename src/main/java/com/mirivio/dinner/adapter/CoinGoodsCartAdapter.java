/*
 * Backs the coin-goods shopping cart list, keeping each item's selection in its map as a "checked"
 * string and mirroring quantity changes into DBCoinGoodsCart. A master checkbox selects or clears
 * all items through OnSelectAll. Each row's checkbox updates its own item and sets the master box
 * to checked only when every item is checked. Whenever selection or count changes, calcCost sums
 * price times count over the checked items into the total text view. Listeners are swapped for
 * no-ops before checkboxes are set from code, so those changes do not re-enter selectAll or
 * overwrite item state.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 同币商品购物车列表项适配器
 */
public class CoinGoodsCartAdapter extends BaseAdapter {

	private Context moContext;		// 上下文对象
	private List<Map<String, String>> mlGoods;		// 商品序列
	private CheckBox moCbMain;			// 全选复选框
	private OnSelectAll moOnSelectAll;	// 全选事件监听器
	private TextView moTvCost;			// 总价
	
	/**
	 * 构造函数，设置上下文对象、商品序列、全选复选框和总价
	 * @param poContext
	 * @param plGoods
	 * @param poCbMain
	 * @param poTvCost
	 */
	public CoinGoodsCartAdapter(Context poContext, List<Map<String, String>> plGoods, CheckBox poCbMain, TextView poTvCost) {
		moContext = poContext;
		// The caller's list is used directly, so removals made here also change it.
		mlGoods = plGoods;
		moCbMain = poCbMain;
		moTvCost = poTvCost;
		
		// 设置全选事件监听
		moOnSelectAll = new OnSelectAll();
		// OnCheckChanged swaps this listener out and restores it whenever it sets the master box
		// from code.
		moCbMain.setOnCheckedChangeListener(moOnSelectAll);
	}
	
	/**
	 * 移除已经选取的商品
	 */
	public void removeSelected() {
		// 从购物车中删除已选定的商品
		DBCoinGoodsCart loDBCart = new DBCoinGoodsCart(moContext);
		
		// Walking from the end means removing index i never shifts items not yet visited; for
		// example, with checked items at 1 and 2, item 2 is removed first and index 1 still points
		// to the right map.
		for (int i = mlGoods.size() - 1; i >= 0; i--) {
			if (Boolean.parseBoolean(mlGoods.get(i).get("checked"))) {
				loDBCart.deleteGoods(mlGoods.get(i).get("id"));
				mlGoods.remove(i);
			}
		}
		
		// The database helper is closed only after every deletion; then the list is redrawn and
		// the total recomputed from what remains.
		loDBCart.close();
		this.notifyDataSetChanged();
		calcCost();
	}
	
	/**
	 * The list view queries the count repeatedly, so the empty check runs often, and it needs the
	 * context to be an Activity.
	 */
	@Override
	public int getCount() {
		// 获取购物车商品种类数，若商品被清空则返回上一界面
		if (mlGoods.size() == 0) {
			((Activity) moContext).finish();
		}
		return mlGoods.size();
	}

	@Override
	public Object getItem(int piIndex) {
		// 根据商品种类索引值获取单个商品
		return mlGoods.get(piIndex);
	}

	@Override
	public long getItemId(int piIndex) {
		// 根据商品种类索引值获取商品序号
		return piIndex;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int piIndex, View poVItem, ViewGroup poVGroup) {
		// 获取单个商品种类的条目视图
		
		if (poVItem == null) {
			LayoutInflater loInflater = LayoutInflater.from(moContext);
			poVItem = loInflater.inflate(R.layout.item_coin_goods_cart, null);
			
			Holder loHolder = new Holder();
			loHolder.moCb = (CheckBox) poVItem.findViewById(R.id.item_coin_goods_cart_cb);
			loHolder.moIv = (ImageView) poVItem.findViewById(R.id.item_coin_goods_cart_iv);
			loHolder.moTvName = (TextView) poVItem.findViewById(R.id.item_coin_goods_cart_tv_name);
			loHolder.moTvPrice = (TextView) poVItem.findViewById(R.id.item_coin_goods_cart_tv_price);
			loHolder.moTvCount = (TextView) poVItem.findViewById(R.id.item_coin_goods_cart_tv_count);
			loHolder.moTvStoreCount = (TextView) poVItem.findViewById(R.id.item_coin_goods_cart_tv_store_count);
			loHolder.moBtnDecrease = (Button) poVItem.findViewById(R.id.item_coin_goods_cart_btn_decrease);
			loHolder.moBtnIncrease = (Button) poVItem.findViewById(R.id.item_coin_goods_cart_btn_increase);
			
			poVItem.setTag(loHolder);
		}
		
		Map<String, String> lmItem = (Map<String, String>) getItem(piIndex);
		Holder loHolder = (Holder) poVItem.getTag();
		
		// The index is captured at bind time, and a recycled row gets a fresh listener on each
		// bind so it refers to its current position.
		CompoundButton.OnCheckedChangeListener loCheckedChanged = new OnCheckChanged(piIndex);
		// 设置选择事件监听为空，以免修改选定状态时调用其事件
		loHolder.moCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton poCb, boolean pbChecked) {}
		});
		
		// 设置是否选定
		loHolder.moCb.setChecked(Boolean.parseBoolean(lmItem.get("checked")));
		
		// 重新设置选择事件监听的管理器
		loHolder.moCb.setOnCheckedChangeListener(loCheckedChanged);
		
		// 设置商品图片
		ImageLoader.getInstance().displayImage(Consts.SERVER + lmItem.get("img"), loHolder.moIv);
		// 设置商品名称
		loHolder.moTvName.setText(lmItem.get("name"));
		// 设置商品价格
		loHolder.moTvPrice.setText(lmItem.get("price") + "同币");
		// 设置商品数量
		loHolder.moTvCount.setText(lmItem.get("count"));
		// 设置商品库存量
		loHolder.moTvStoreCount.setText("库存量:" + lmItem.get("store_count"));
		
		// Each bind builds a new OnChangeCount holding this item's map and holder, so both buttons
		// of a recycled row act on the item now shown.
		OnChangeCount loCountChangeListener = new OnChangeCount(lmItem, loHolder);
		loHolder.moBtnDecrease.setOnClickListener(loCountChangeListener);
		loHolder.moBtnIncrease.setOnClickListener(loCountChangeListener);
		
		// The total is recomputed on every row bind, not only after changes.
		calcCost();
		return poVItem;
	}

	/**
	 * 全选
	 * @param pbSelect
	 */
	private void selectAll(boolean pbSelect) {
		// 将所有商品的状态设为选中或未选中，并更新其条目视图
		for (Map<String, String> lmItem : mlGoods) {
			// Values are stored as "true" or "false" strings and read back with
			// Boolean.parseBoolean, so a missing key counts as unchecked.
			lmItem.put("checked", String.valueOf(pbSelect));
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 计算总价
	 */
	private void calcCost() {
		// 计算所有选定商品的总价并设置总价
		float lfCost = 0;
		
		// Each checked item adds price times count; for example, price "2.5" with count "3" plus
		// price "4" with count "1" gives 11.5, shown as 11.5同币. Both fields must parse, or the
		// loop throws NumberFormatException.
		for (Map<String, String> lmItem : mlGoods) {
			if (Boolean.parseBoolean(lmItem.get("checked"))) {
				float lfPrice = Float.parseFloat(lmItem.get("price"));
				lfCost += lfPrice * Integer.parseInt(lmItem.get("count"));
			}
		}
		
		moTvCost.setText(lfCost + "同币");
	}
	
	/**
	 * 同币商品购物车列表项对象类
	 */
	private class Holder {
		// 选择框、商品图片、商品名称、商品价格、商品数量、商品库存量、减少按钮和增加按钮
		private CheckBox moCb;
		private ImageView moIv;
		private TextView moTvName, moTvPrice, moTvCount, moTvStoreCount;
		private Button moBtnDecrease, moBtnIncrease;
	}
	
	/**
	 * 同币商品购物车列表项选择改变事件监听器类
	 */
	private class OnCheckChanged implements CompoundButton.OnCheckedChangeListener {

		private int miIndex;		// 商品在构物车中的索引值
		
		/**
		 * 构造函数，设置商品在构物车中的索引值
		 * @param piIndex
		 */
		public OnCheckChanged(int piIndex) {
			miIndex = piIndex;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton poCb, boolean pbChecked) {
			// 设置当前商品的选定状态，并更改总全选复小框的选定状态以及总价
			Map<String, String> lmItem = (Map<String, String>) getItem(miIndex);
			lmItem.put("checked", String.valueOf(pbChecked));
			
			// Stays false on an uncheck, since one unchecked item means the master box cannot be
			// checked.
			boolean lbIsAllSelected = false;
			
			if (pbChecked) {
				// 检查当前购物车所有商品是否都已选定
				boolean lbCurIsSelected = true;
				
				for (Map<String, String> lmItem2 : mlGoods) {
					if (!Boolean.parseBoolean(lmItem2.get("checked"))) {
						lbCurIsSelected = false;
						break;
					}
				}
				
				if (lbCurIsSelected == true) {
					lbIsAllSelected = true;
				}
			}
			
			// 设置总全选复小框的选取状态
			moCbMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton poCb, boolean pbChecked) {}
			});
			
			// With the no-op listener in place, setting the master box here does not run
			// selectAll, which would otherwise rewrite every item's state.
			moCbMain.setChecked(lbIsAllSelected);
			moCbMain.setOnCheckedChangeListener(moOnSelectAll);
			calcCost();
		}
		
	}
	
	/**
	 * 同币商品购物车商品数量改变监听器类
	 */
	private class OnChangeCount implements View.OnClickListener {

		private Map<String, String> mmGoods;		// 商品信息
		private Holder moHolder;		// 同币商品购物车列表项对象
		
		/**
		 * 构造函数，设置商品信息和同币商品购物车列表项对象
		 * @param pmGoods
		 * @param poHolder
		 */
		public OnChangeCount(Map<String, String> pmGoods, Holder poHolder) {
			mmGoods = pmGoods;
			moHolder = poHolder;
		}
		
		@Override
		public void onClick(View poV) {
			// 点击商品的数量减少或增加按钮时的处理函数
			DBCoinGoodsCart loDBCart = new DBCoinGoodsCart(moContext);
			// The count comes from the item map, which each click keeps in step with the database.
			int liCount = Integer.parseInt(mmGoods.get("count"));
			
			switch (poV.getId()) {
			
			// 点击了减少商品数量按钮
			case R.id.item_coin_goods_cart_btn_decrease:
				// 更新数据库中的对应商品的数量并设置当前商品的数量
				loDBCart.decreaseGoods(mmGoods.get("id"));
				// Decreasing has no lower check here; a count reaching zero is handled below by
				// removing the item from the list.
				liCount --;
				break;
			
			// 点击了增加商品数量按钮	
			case R.id.item_coin_goods_cart_btn_increase:
				// 若商品数量小于库存量才能增加其数量
				int liStoreCount = Integer.parseInt(mmGoods.get("store_count"));
				
				// The count increases only while stock exceeds it; for example, stock 5 with count
				// 5 returns early with no database write and no redraw.
				if (liStoreCount > liCount) {
					// 更新数据库中的对应商品的数量并设置当前商品的数量
					loDBCart.increaseGoods(mmGoods.get("id"));
					liCount ++;
				} else {
					return;
				}
				
				break;

			default:
				break;
			}
			
			mmGoods.put("count", String.valueOf(liCount));
			moHolder.moTvCount.setText(String.valueOf(liCount));
			
			// 当商品数量为0时，将其从购物车移除，并更新显示区
			if (liCount <= 0) {
				// remove(Object) drops the first map in the list equal to this item and the list
				// redraws; an empty list then makes getCount finish the screen.
				mlGoods.remove(mmGoods);
				notifyDataSetChanged();
			}
			
			calcCost();
		}
	}
	
	/**
	 * 同币商品购物车全选时的事件监听器类
	 */
	private class OnSelectAll implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton poCb, boolean pbChecked) {
			// 当选定或取消了选定状态时调用其函数
			selectAll(pbChecked);
		}
	}
}
