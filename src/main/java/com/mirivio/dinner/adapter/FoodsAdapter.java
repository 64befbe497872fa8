/*
 * Binds dish categories and their dishes to a two-level expandable list on the dish-selection
 * screen. Each group map holds a "name" and a "foods" list of dish maps whose values are strings.
 * The plus and minus buttons on a dish row do three things in order: they change that dish map's
 * "count" in place, record the change in the cart database for the current shop, and push the
 * recomputed total to the activity through setCart. Because counts are kept in the shared maps,
 * redraws, getCartCost and callers of getData all read the values the buttons wrote.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.dinner.DishDetailActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.SelectFoodActivity;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBMotherDishCart;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 选菜页面数据绑定
 * (自写ExpandableListAdapter)
 */
public class FoodsAdapter extends BaseExpandableListAdapter {
	private SelectFoodActivity moActivity; // 选择菜品界面
	/**
	 * Each element is a category map. getChildrenCount, getChild and getCartCost all cast its
	 * "foods" key to a list of dish maps, so every group needs that key.
	 */
	private List<Map<String, Object>> mlData; // 菜品类型数据
	/**
	 * Passed to every cart database call, so increases and decreases are recorded against this
	 * shop.
	 */
	private String msShopId; // 当前店铺

	@SuppressLint("UseSparseArrays")
	public FoodsAdapter(SelectFoodActivity poActivity, List<Map<String, Object>> plData, String psShopId) {
		moActivity = poActivity;
		mlData = plData;
		msShopId = psShopId;
	}

	/**
	 * 获取菜品类型数据
	 */
	public List<Map<String, Object>> getData() {
		// Returns the field itself, so callers see the counts that the buttons wrote into the dish
		// maps.
		return mlData;
	}

	@Override
	public int getGroupCount() {
		return mlData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> llFoods = (List<Map<String, String>>)((Map<String, Object>)getGroup(groupPosition)).get("foods");
		// The cast is unchecked, so a "foods" value that is not a list of string maps only fails
		// when the list or its entries are used.
		return llFoods.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mlData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> llFoods = (List<Map<String, String>>)((Map<String, Object>)getGroup(groupPosition)).get("foods");
		return llFoods.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions double as ids. Since hasStableIds returns false, the list does not rely on
		// these ids staying the same across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder loHolder;
		// A holder is built only for a newly inflated row. A recycled row already carries its
		// holder as its tag, which the next step reads back for both cases.
		if(convertView == null) {
			convertView = LayoutInflater.from(moActivity).inflate(R.layout.group_item_foods, null);
			loHolder = new GroupHolder();
			loHolder.moTvSubject = (TextView) convertView.findViewById(R.id.group_item_foods_tv_name);
			convertView.setTag(loHolder);
		}

		loHolder = (GroupHolder) convertView.getTag();
		Map<String, Object> lmSubject = (Map<String, Object>) getGroup(groupPosition);

		loHolder.moTvSubject.setText((String) lmSubject.get("name"));

		return convertView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Builds the holder once per inflated row, so rebinding a recycled row skips the
		// findViewById lookups.
		if(convertView == null) {
			convertView = LayoutInflater.from(moActivity).inflate(R.layout.child_item_foods, null);
			ChildHolder loHolder = new ChildHolder();
			loHolder.moIvImg = (ImageView) convertView.findViewById(R.id.child_item_foods_iv_img);
			loHolder.moTvName = (TextView) convertView.findViewById(R.id.child_item_foods_tv_name);
			loHolder.moTvPrice = (TextView) convertView.findViewById(R.id.child_item_foods_tv_price);
			loHolder.moBtnMinus = (Button) convertView.findViewById(R.id.child_item_foods_btn_minus);
			loHolder.moTvCount = (TextView) convertView.findViewById(R.id.child_item_foods_tv_count);
			loHolder.moBtnAdd = (Button) convertView.findViewById(R.id.child_item_foods_btn_add);
			convertView.setTag(loHolder);
		}

		final ChildHolder loHolder = (ChildHolder) convertView.getTag();
		// The holder and the dish map are final so that the click listeners below capture this
		// row's views and this dish. The listeners are replaced on every bind, so a recycled row
		// always acts on the dish it now shows.
		final Map<String, String> lmItem = (Map<String, String>) getChild(groupPosition, childPosition);

		// 设置数据
		ImageLoader.getInstance().displayImage(Consts.SERVER + lmItem.get("img"), loHolder.moIvImg);
		loHolder.moTvName.setText(lmItem.get("name"));
		loHolder.moTvPrice.setText("￥" + lmItem.get("price"));
		// The count is a string. A missing count and a count of 0 both hide the minus button and
		// the count label, so a recycled row does not keep showing the previous dish's count.
		String lsCount = lmItem.get("count");
		if(lsCount != null) { // 如果有点餐数量
			int liCount = Integer.parseInt(lsCount);
			if(liCount > 0) { //if count > 0 --- set view visible
				loHolder.moBtnMinus.setVisibility(View.VISIBLE);
				loHolder.moTvCount.setVisibility(View.VISIBLE);
				loHolder.moTvCount.setText(lsCount);
			} else { // 数量小于 1 重用视图时要还原被占用的视图
				loHolder.moBtnMinus.setVisibility(View.GONE);
				loHolder.moTvCount.setVisibility(View.GONE);
			}
		} else { // 不存在点餐数量 重用视图时要还原被占用的视图
			loHolder.moBtnMinus.setVisibility(View.GONE);
			loHolder.moTvCount.setVisibility(View.GONE);
		}

		// 点餐 【+】 和【-】按钮 +1 & -1
		loHolder.moBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 第一个 改变点餐数量并显示当前数量
				String lsOriCount = lmItem.get("count");
				// A missing count starts at "1"; otherwise it is parsed and incremented, for
				// example "2" becomes "3", and stored back as a string.
				if(lsOriCount != null) { // 已经有了数量
					lmItem.put("count", String.valueOf(Integer.parseInt(lsOriCount) + 1));
				} else { // 初始化
					lmItem.put("count", "1");
				}

				// 第三个 增加一个点餐数量
				DBMotherDishCart loDBCart = new DBMotherDishCart(moActivity);
				// A helper is opened for each click and closed right after the single increase.
				loDBCart.increaseDish(msShopId, lmItem.get("id"));
				loDBCart.close();

				// 第一个 改变点餐数量并显示当前数量
				loHolder.moBtnMinus.setVisibility(View.VISIBLE);
				loHolder.moTvCount.setVisibility(View.VISIBLE);
				// The label shows the value just written to the map, so display and data stay in
				// step before the total is recomputed.
				loHolder.moTvCount.setText(lmItem.get("count"));

				// 第二个 点餐完成后 根据已点菜品更新购物车金额
				moActivity.setCart(getCartCost());
			}
		});

		// 第一个 取消点餐 并改变点餐数量显示
		loHolder.moBtnMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The minus button is only visible when the count is above 0, so a count is
				// present here. For example, "1" becomes 0, which hides both views below.
				int liCount = Integer.parseInt(lmItem.get("count")) - 1; // 数量减 1
				lmItem.put("count", String.valueOf(liCount)); // 显示数量
				loHolder.moTvCount.setText(String.valueOf(liCount));

				if(liCount == 0) { // 数量为 0 时隐藏
					loHolder.moBtnMinus.setVisibility(View.GONE);
					loHolder.moTvCount.setVisibility(View.GONE);
				}

				// 第三个 取消一个点餐 删除或者减少点餐数量
				DBMotherDishCart loDBCart = new DBMotherDishCart(moActivity);
				// Runs after the map update. The total computed next reads the map rather than the
				// database.
				loDBCart.decreaseDish(msShopId, lmItem.get("id"));
				loDBCart.close();

				// 第二个 点餐完成后 根据已点菜品更新购物车金额
				moActivity.setCart(getCartCost());
			}
		});

		// 此处点击菜品进入查看菜品详细
		convertView.setOnClickListener(new View.OnClickListener() {
			// Tapping the row body opens the dish detail screen and passes this dish map as the
			// "dish" extra.
			@Override
			public void onClick(View v) {
				// 跳转菜品详细页面
				Utils.gotoActivity(moActivity, DishDetailActivity.class, false,
						   "dish", (Serializable) lmItem);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child selection is turned off; row taps are handled by the row's own click listener.
		return false;
	}

	/**
	 * 子列表 (菜品) 视图
	 */
	@SuppressWarnings("unused")
	private class ChildHolder {
		private ImageView moIvImg;
		private TextView moTvName;
		private TextView moTvPrice;
		private Button moBtnMinus;
		private Button moBtnAdd;
		private TextView moTvCount;
	}

	/**
	 * 分组列表 (菜品分组) 视图
	 */
	@SuppressWarnings("unused")
	private class GroupHolder {
		private TextView moTvSubject;
	}

	/**
	 * 根据已点菜品获取购物车总金额
	 */
	public float getCartCost() {
		// Sums price times count over every dish in every group and skips dishes whose count is
		// missing or "0". For example, a dish priced "12.5" with count "2" adds 25.0.
		float lfCost = 0;
		for(Map<String, Object> lm : mlData) {
			@SuppressWarnings("unchecked")
			List<Map<String, String>> llFoods = (List<Map<String, String>>) lm.get("foods");
			for(Map<String, String> lmDish : llFoods) {
				String lsCount = lmDish.get("count");
				if(lsCount != null && !lsCount.equals("0")) {
					// The price is parsed as a float, so totals carry float rounding.
					lfCost += Float.parseFloat(lmDish.get("price")) * Integer.parseInt(lsCount);
				}
			}
		}
		return lfCost;
	}

}
