/*
 * Shows dinner shops and take-out shops as two swipeable pages of a ViewPager, with a tab strip
 * above. The two ListViews are built in code and handed to MyFavouratePagerAdapter in order, so
 * page 0 is dinner and page 1 is take-out. Tab taps only move the pager, while the tab underlines
 * are updated in onPageSelected, which keeps them in step with both swipes and taps. Tapping a row
 * opens ShopDetailActivity for a dinner row or SelectFoodActivity for a take-out row, passing the
 * row's map.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mirivio.dinner.adapter.MyFavouratePagerAdapter;
import com.mirivio.dinner.adapter.ShopListAdapter;
import com.mirivio.dinner.adapter.TakeOutAdapter;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.Map;

public class MyFavourateActivity extends Activity {
	
	private LinearLayout moLlBack;
	private LinearLayout moLlTabDinner;
	private LinearLayout moLlTabTakeOut;
	private View moVTabLineDinner;
	private View moVTabLineTakeOut;
	private ViewPager moVp;
	
	private ListView moLvDinner;
	private ListView moLvTakeOut;
	private MyFavouratePagerAdapter moPagerAdapter;
	
	private ShopListAdapter moDinnerAdapter;
	private TakeOutAdapter moTakeOutAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favourate);
		initMembers();
		initWidgets();
		setEventListeners();
	}

	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.my_favourate_ll_back);
		moLlTabDinner = (LinearLayout)findViewById(R.id.my_favourate_ll_tab_dinner);
		moLlTabTakeOut = (LinearLayout)findViewById(R.id.my_favourate_ll_tab_take_out);
		moVTabLineDinner = findViewById(R.id.my_favourate_v_tab_line_dinner);
		moVTabLineTakeOut = findViewById(R.id.my_favourate_v_tab_line_take_out);
		moVp = (ViewPager)findViewById(R.id.my_favourate_vp);
		// Created in code, not found in the layout; they appear only as pages of moVp.
		moLvDinner = new ListView(this);
		moLvTakeOut = new ListView(this);
	}
	
	private void initWidgets() {
		// Array order fixes the page indexes, 0 for the dinner list and 1 for the take-out list.
		// onPageSelected and OnTabClick both rely on this order.
		moPagerAdapter = new MyFavouratePagerAdapter(new ListView[]{moLvDinner,moLvTakeOut});
		moVp.setAdapter(moPagerAdapter);
	}
	
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moVp.setOnPageChangeListener(new OnChangePage());
		OnTabClick loOnTabClick = new OnTabClick();
		moLlTabDinner.setOnClickListener(loOnTabClick);
		moLlTabTakeOut.setOnClickListener(loOnTabClick);
		moLvDinner.setOnItemClickListener(new OnViewShop());
		moLvTakeOut.setOnItemClickListener(new OnViewTakeOut());
	}
	
	private class OnBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	}

	private class OnChangePage implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int piIndex) {
			// Any index other than 0 is treated as the take-out page. INVISIBLE, unlike GONE,
			// keeps the hidden underline's layout space.
			if(piIndex == 0)
			{
				moVTabLineDinner.setVisibility(View.VISIBLE);
				moVTabLineTakeOut.setVisibility(View.INVISIBLE);
			}
			else
			{
				moVTabLineDinner.setVisibility(View.INVISIBLE);
				moVTabLineTakeOut.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private class OnTabClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only selects the page. Underline changes come from onPageSelected, which ViewPager
			// calls when the selected page changes.
			if(v.getId() == R.id.my_favourate_ll_tab_dinner)
				moVp.setCurrentItem(0);
			else if(v.getId() == R.id.my_favourate_ll_tab_take_out)
				moVp.setCurrentItem(1);
		}
		
	}
	
	private class OnViewShop implements AdapterView.OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row's map is sent to ShopDetailActivity under the key "shop".
			Map<String, String> lmShop = (Map<String, String>) moDinnerAdapter.getItem(position);
			
			Utils.gotoActivity(MyFavourateActivity.this, ShopDetailActivity.class, false
					, "shop", (Serializable)lmShop);
		}
		
	}
	
	private class OnViewTakeOut implements AdapterView.OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Take-out rows go to SelectFoodActivity, but under the same "shop" key that dinner
			// rows use.
			Map<String, String> lmTakeOut = (Map<String, String>) moTakeOutAdapter.getItem(position);
			
			Utils.gotoActivity(MyFavourateActivity.this, SelectFoodActivity.class, false
					, "shop", (Serializable)lmTakeOut);
		}
		
	}
}
