/*
 * Picks between a first-run swipe tour and a single tap-to-continue image, based on a stored
 * config flag. onCreate inflates the layout and looks up the pager and the image view. initWidgets
 * then reads the flag and shows exactly one of the two views. The flag is written before the tour
 * is shown, so every later launch takes the image branch, even if the tour was never swiped
 * through.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.mirivio.dinner.adapter.WelcomePageAdapter;
import com.mirivio.dinner.common.Utils;

/**
 * app欢迎界面
 */
public class WelcomeActivity extends Activity {

	private ViewPager moVp;				// 欢迎界面可滑动的几个页面
	private ImageView moIv;				// 欢迎界面的图片
	private WelcomePageAdapter moAdapter;		// 欢迎界面可滑动的几个页面的适配器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initMembers();
		initWidgets();
	}
	
	/**
	 * 初始化成员变量
	 */
	private void initMembers() {
		moVp = (ViewPager) findViewById(R.id.welcome_vp);
		moIv = (ImageView) findViewById(R.id.welcome_iv);
	}
	
	/**
	 * 初始化组件
	 */
	private void initWidgets() {
		
		// A null result is treated as the first launch; any stored value counts as already opened.
		String lsHasOpened = Utils.getCfg(this, "has_opened");
		
		if (lsHasOpened == null) {
			
			Utils.setCfg(this, "has_opened", String.valueOf(true));
			
			// 第一次运行，显示欢迎界面
			moVp.setVisibility(View.VISIBLE);
			moIv.setVisibility(View.GONE);
			
			// The adapter gets four drawables in order, and the fourth is the same image that is
			// shown alone on later launches.
			moAdapter = new WelcomePageAdapter(WelcomeActivity.this,
					new int[] {
							R.drawable.bg_welcome_1,
							R.drawable.bg_welcome_2,
							R.drawable.bg_welcome_3,
							R.drawable.bg_welcome_4
					});
			
			moVp.setAdapter(moAdapter);
		} else {
			
			// 不是第一次运行，显示进入界面
			moVp.setVisibility(View.GONE);
			moIv.setVisibility(View.VISIBLE);
			moIv.setImageResource(R.drawable.bg_welcome_4);
			
			moIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.gotoActivity(WelcomeActivity.this, MainActivity.class, true, null, null);
				}
			});
		}
	}
}
