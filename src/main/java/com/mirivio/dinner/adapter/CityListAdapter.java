/*
 * Feeds an expandable city list in which each group is a map holding a "letter" String and a
 * "cities" String array. Group and child counts and items are read straight from that shared list.
 * The casts therefore fail if a group lacks either key or holds other types. Rows reuse their
 * convertView through holder objects kept in the view tag, and setChild edits a city in place
 * before asking the list to redraw.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mirivio.dinner.R;

import java.util.List;
import java.util.Map;

/**
 * 城市列表展开叠式视图的适配器
 */
public class CityListAdapter extends BaseExpandableListAdapter {

	private Context moContext;		// 上下文对象
	private List<Map<String, Object>> mlData;		// 数据
	
	/**
	 * 构造函数，设置上下文对象和数据
	 * @param poContext
	 * @param plData
	 */
	public CityListAdapter(Context poContext, List<Map<String, Object>> plData) {
		moContext = poContext;
		mlData = plData;
	}
	
	@Override
	public int getGroupCount() {
		// 获取组项的数目
		return mlData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// 根据组项位置获取子项数目
		return ((String[]) mlData.get(groupPosition).get("cities")).length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// 根据组项位置获取组项
		return mlData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 根据组项和子项位置索引值获取子项
		return ((String[]) mlData.get(groupPosition).get("cities"))[childPosition];
	}

	/**
	 * 根据组项和子项位置索引值设置子项的值
	 * @param piGroupPos
	 * @param piChildPos
	 * @param psValue
	 */
	public void setChild(int piGroupPos, int piChildPos, String psValue) {
		((String[]) mlData.get(piGroupPos).get("cities"))[piChildPos] = psValue;
		// The array is written in place, so anyone else holding the list passed to the constructor
		// also sees the change; notifying makes the visible child rows rebind.
		this.notifyDataSetChanged();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// 获取组项的ID，其值为其序号
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// 获取子项的ID，其值为其在组内的序号
		return childPosition;
	}

	/**
	 * IDs here are just positions, which change meaning whenever the data changes, so they are
	 * reported as not stable.
	 */
	@Override
	public boolean hasStableIds() {
		// 项的ID不稳定
		return false;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// 获取组项视图
		
		if (convertView == null) {
			
			// Only a newly created row is inflated; its holder caches the TextView lookup so that
			// recycled views skip both inflation and findViewById.
			LayoutInflater loInflater = LayoutInflater.from(moContext);
			convertView = loInflater.inflate(R.layout.group_item_city_list, null);
			
			GroupHolder loHolder = new GroupHolder();
			loHolder.moTvName = (TextView) convertView.findViewById(R.id.group_item_city_list_tv_name);
			
			convertView.setTag(loHolder);
		}
		
		Map<String, Object> lmItem = (Map<String, Object>) getGroup(groupPosition);
		
		// Reading the holder from the tag works for new and recycled views alike, because every
		// view this method creates gets its tag set above.
		GroupHolder loHolder = (GroupHolder) convertView.getTag();
		loHolder.moTvName.setText((String) lmItem.get("letter"));
		return convertView;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// 获取子项视图
		
		if (convertView == null) {
			
			LayoutInflater loInflater = LayoutInflater.from(moContext);
			convertView = loInflater.inflate(R.layout.child_item_city_list, null);
			
			ChildHolder loHolder = new ChildHolder();
			loHolder.moTvName = (TextView) convertView.findViewById(R.id.child_item_city_list_tv_name);
			
			convertView.setTag(loHolder);
		}
		
		// Only the text differs between child rows, so a recycled view just needs the new city
		// name.
		String lsCity = (String) getChild(groupPosition, childPosition);
		
		ChildHolder loHolder = (ChildHolder) convertView.getTag();
		loHolder.moTvName.setText(lsCity);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 是否可选取子项
		return true;
	}
	
	/**
	 * 城市列表组项视图类
	 */
	private class GroupHolder {
		private TextView moTvName;		// 组项的名称，其值为城市名拼音的首字母
	}
	
	/**
	 * 城市列表子项视图类
	 */
	private class ChildHolder {
		private TextView moTvName;		// 子项的名称，其值为城市的名称
	}
}
