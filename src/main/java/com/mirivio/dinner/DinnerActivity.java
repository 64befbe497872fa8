/*
 * Shows a pull-to-refresh list of shops built from a fixed in-memory list of four entries, with
 * two tabs above it that toggle their highlight and a time/person filter panel. onCreate runs
 * initMembers before initWidgets and setEventListeners because both use the views it looks up. The
 * activity is also the list's IRefreshWidget, handing it the header views it uses, and it ends any
 * refresh at once. Tapping a shop opens ShopDetailActivity with that shop's map, and an optional
 * "search" extra pre-fills the search box.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.adapter.ShopListAdapter;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DinnerActivity extends Activity implements IRefreshWidget
{
	private EditText moEtSearch;
	private ImageView moIvSearch;
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvProgress;
	private View moVRefresh;
	private ShopListAdapter moShopAdapter;
	private LinearLayout moLlBack;
	private RelativeLayout moRlTabBook;
	private RelativeLayout moRlTabFavourable;
	private RelativeLayout moRlTabFilter;
	private View moVHeader;
	private RefreshListView moRlv;
	private LinearLayout moLlFilterTimePerson;
	// 标识已经选择的选项卡，0代表预订-日期时间人数，1代表优惠，-1代表无
	private int miSelectedTabIndex;
	private String msSerchKWord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dinner);
		initMembers();
		initWidgets();
		setEventListeners();
	}
	
	private void initMembers()
	{
		moLlBack = (LinearLayout)findViewById(R.id.dinner_ll_back);
		moEtSearch = (EditText)findViewById(R.id.dinner_et_search);
		moIvSearch = (ImageView)findViewById(R.id.dinner_iv_search);
		moRlRefresh = (RelativeLayout)findViewById(R.id.dinner_rl_refresh);
		moTvRefresh = (TextView)findViewById(R.id.dinner_tv_pull_refresh);
		moIvProgress = (ImageView)findViewById(R.id.dinner_iv_progress);
		moVRefresh = findViewById(R.id.dinner_v_refresh);
		moRlTabBook = (RelativeLayout)findViewById(R.id.dinner_rl_tab_book);
		moRlTabFavourable = (RelativeLayout)findViewById(R.id.dinner_rl_tab_favourable);
		moRlTabFilter = (RelativeLayout)findViewById(R.id.dinner_rl_tab_filter);
		moVHeader = null;
		moLlFilterTimePerson = (LinearLayout)findViewById(R.id.dinner_ll_filter_time_person);
		moRlv = (RefreshListView)findViewById(R.id.dinner_rlv);
		// Starts with no tab selected, so the first tap on either tab selects it rather than
		// clearing it.
		miSelectedTabIndex = -1;
		// Null when the launching intent carries no "search" extra; initWidgets checks for that.
		msSerchKWord = getIntent().getStringExtra("search");
	}
	
	private void initWidgets()
	{
		// Registers this activity as the list's IRefreshWidget, which is how the list reaches the
		// header views returned by getHolderView and the other getters below.
		moRlv.setRefreshWidget(this);
		// The adapter holds the list from getShops, and OnListItemClick reads items back from it
		// by position.
		moShopAdapter = new ShopListAdapter(this, getShops());
		moRlv.setAdapter(moShopAdapter);
		// A null extra fails the first test, and a keyword of only spaces such as "  " trims to
		// length 0, so in both cases the search box stays empty.
		if (msSerchKWord != null && msSerchKWord.trim().length() > 0)
		{
			moEtSearch.setText(msSerchKWord);
		}
	}
	
	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
		moRlTabBook.setOnClickListener(new OnShowFilterLayout());
		moRlTabFavourable.setOnClickListener(new OnShowFavourable());
		moRlv.setOnItemClickListener(new OnListItemClick());
		moIvSearch.setOnClickListener(new OnSearch());
	}
	
	/**
	 * Builds four shop maps in which every value is a string, including flags such as
	 * "true"/"false" and numbers such as rating and personal_cost. A new HashMap is made for each
	 * shop so the entries share no state. Only the first entry carries min_takeout_cost, so code
	 * reading that key must handle it being absent.
	 */
	private List<Map<String,String>> getShops()
	{
		List<Map<String,String>> llResult = new ArrayList<Map<String,String>>();
		Map<String,String> lmItem = new HashMap<String, String>();
		lmItem.put("img", "uploads/imgs/shop_01.jpg");
		lmItem.put("name", "铁锅门养身香辣馆(北城天街店)");
		lmItem.put("rating", "5");
		lmItem.put("support_coupon", "false");
		lmItem.put("support_dinner", "true");
		lmItem.put("support_pick_food", "true");
		lmItem.put("support_take_out", "false");
		lmItem.put("support_pay_order", "false");
		lmItem.put("personal_cost", "50");
		lmItem.put("id", "-2");
		lmItem.put("address", "重庆市江北区观音桥北城天街12号");
		lmItem.put("distance", "<200m");
		lmItem.put("hint", "商家提供wifi，刷卡，车位    经过公交车站：706路，219路");
		lmItem.put("phone", "02300000001");
		lmItem.put("notice", "微信公众号：demo_shop_01");
		lmItem.put("work_time", "10:00~22:00");
		lmItem.put("min_takeout_cost", "0.0");
		llResult.add(lmItem);
		lmItem = new HashMap<String, String>();
		lmItem.put("img", "uploads/imgs/shop_02.jpg");
		lmItem.put("name", "过江龙火锅（北城天街店）");
		lmItem.put("rating", "5");
		lmItem.put("support_coupon", "false");
		lmItem.put("support_dinner", "true");
		lmItem.put("support_pick_food", "false");
		lmItem.put("support_take_out", "false");
		lmItem.put("support_pay_order", "false");
		lmItem.put("personal_cost", "70");
		lmItem.put("id", "2");
		lmItem.put("address", "江北区江北北城天街12号附近13号");
		lmItem.put("distance", "300m");
		lmItem.put("hint", "商家提供wifi，刷卡，车位    经过公交车站：706路，219路");
		lmItem.put("phone", "02300000002");
		lmItem.put("notice", "微信公众号：demo_shop_02");
		lmItem.put("work_time", "10:00~22:00");
		llResult.add(lmItem);
		lmItem = new HashMap<String, String>();
		lmItem.put("img", "uploads/imgs/shop_03.jpg");
		lmItem.put("name", "一念一味  （北城天街店）");
		lmItem.put("rating", "5");
		lmItem.put("support_coupon", "false");
		lmItem.put("support_dinner", "true");
		lmItem.put("support_pick_food", "false");
		lmItem.put("support_take_out", "false");
		lmItem.put("support_pay_order", "false");
		lmItem.put("personal_cost", "70");
		lmItem.put("id", "3");
		lmItem.put("address", "北城天街路12号附近6号（原欧式一条街）");
		lmItem.put("distance", "400m");
		lmItem.put("hint", "商家提供wifi，刷卡，车位    经过公交车站：706路，219路");
		lmItem.put("phone", "02300000003");
		lmItem.put("notice", "微信公众号：demo_shop_03");
		lmItem.put("work_time", "10:00~22:00");
		llResult.add(lmItem);
		lmItem = new HashMap<String, String>();
		lmItem.put("img", "uploads/imgs/shop_04.png");
		lmItem.put("name", "老基地老火锅（北城天街店）");
		lmItem.put("rating", "5");
		lmItem.put("support_coupon", "false");
		lmItem.put("support_dinner", "true");
		lmItem.put("support_pick_food", "false");
		lmItem.put("support_take_out", "false");
		lmItem.put("support_pay_order", "false");
		lmItem.put("personal_cost", "85");
		lmItem.put("id", "4");
		lmItem.put("address", "观音桥北城天街龙湖枫香庭正门旁");
		lmItem.put("distance", "400m");
		lmItem.put("hint", "商家提供wifi，刷卡，车位    经过公交车站：706路，219路");
		lmItem.put("phone", "13800000004");
		lmItem.put("notice", "微信公众号：demo_shop_04");
		lmItem.put("work_time", "10:00~22:00");
		llResult.add(lmItem);
		return llResult;
	}
	
	/**
	 * These four getters give RefreshListView the views in this layout that make up its refresh
	 * header: the holder, the title text, the prepare view and the progress image.
	 */
	@Override
	public View getHolderView()
	{
		return moRlRefresh;
	}

	@Override
	public TextView getTitleView()
	{
		return moTvRefresh;
	}

	@Override
	public View getPrepareProgressView()
	{
		return moVRefresh;
	}
	
	@Override
	public ImageView getProgressIv()
	{
		return moIvProgress;
	}

	@Override
	public void startRefresh()
	{
		// Calls back into the list to stop the refresh as soon as it starts; the shop list itself
		// is not rebuilt.
		moRlv.stopRefresh();
	}

	@Override
	public void startLoad()
	{
		
	}
	
	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}

	/**
	 * Toggles the book tab. From -1 or 1 it selects tab 0, greys the book tab, whitens the
	 * favourable tab and shows the time/person filter. A second tap returns to -1 and hides the
	 * filter. Example: index 1, tap, index 0 with the filter shown, tap again, index -1 with the
	 * filter gone.
	 */
	private class OnShowFilterLayout implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (miSelectedTabIndex != 0)
			{
				miSelectedTabIndex = 0;
				moRlTabBook.setBackgroundColor(getResources().getColor(R.color.bg_gray));
				moRlTabFavourable.setBackgroundColor(getResources().getColor(R.color.white));
				moLlFilterTimePerson.setVisibility(View.VISIBLE);
			}
			else
			{
				// Only the book tab needs resetting here, because the favourable tab was already
				// whitened when index 0 was selected above.
				miSelectedTabIndex = -1;
				moRlTabBook.setBackgroundColor(getResources().getColor(R.color.white));
				moLlFilterTimePerson.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same toggle for tab 1, but it never changes the filter panel's visibility, so moving from
	 * tab 0 to tab 1 leaves the time/person filter shown.
	 */
	private class OnShowFavourable implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (miSelectedTabIndex != 1)
			{
				miSelectedTabIndex = 1;
				moRlTabBook.setBackgroundColor(getResources().getColor(R.color.white));
				moRlTabFavourable.setBackgroundColor(getResources().getColor(R.color.bg_gray));
			}
			else
			{
				miSelectedTabIndex = -1;
				// The book tab needs no reset, because this branch means the index was 1, and
				// selecting 1 already whitened it.
				moRlTabFavourable.setBackgroundColor(getResources().getColor(R.color.white));
			}
		}
	}
	
	private class OnListItemClick implements AdapterView.OnItemClickListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The cast relies on the adapter holding the Map items created in getShops.
			Map<String,String> lmShop = (Map<String, String>)moShopAdapter.getItem(position);
			// Passes the whole shop map under "shop"; the Serializable cast holds because getShops
			// builds each item as a HashMap.
			Utils.gotoActivity(DinnerActivity.this, ShopDetailActivity.class, false, "shop", (Serializable)lmShop);
		}
	}
	
	private class OnSearch implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Only asks the adapter to redraw its current items; the text in moEtSearch is not
			// read here.
			moShopAdapter.notifyDataSetChanged();
		}
	}
}
