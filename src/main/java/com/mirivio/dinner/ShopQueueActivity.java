/*
 * Lets the user take a queue number at a shop, showing the shop's image and name from the map
 * passed under the key "shop". Pressing submit swaps the waiting panel for a success panel. That
 * panel is stamped with the current time and an expected service time fifteen minutes later. The
 * submit handler only changes views on this screen. A camera icon opens the shop's video list.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import com.mirivio.dinner.common.Consts;

public class ShopQueueActivity extends Activity {

	private LinearLayout moLlBack;
	private ImageView moIvShop;
	private Map<String, String> mmShopInfo;
	private TextView moTvShopName;

	private LinearLayout moLlWaitnumber;//等待页面
	private LinearLayout moLlWaitnumberSuccess;//排队成功页面
	private Button moBtnSubmit;
	private ImageView moIvcamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_queue);

		initMembers();
		initWidgets();
		setEventListeners();
	}

	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.shop_queue_ll_back);
		moIvShop = (ImageView)findViewById(R.id.shop_queue_iv_shop_img);
		moTvShopName = (TextView)findViewById(R.id.shop_queue_tv_name);

		moLlWaitnumber = (LinearLayout)findViewById(R.id.shop_queue_ll_waitnumber);
		moLlWaitnumberSuccess = (LinearLayout) findViewById(R.id.shop_queue_ll_waitnumber_success);
		moBtnSubmit = (Button)findViewById(R.id.shop_queue_btn_submit);
		moIvcamera = (ImageView)findViewById(R.id.shop_queue_tv_camera);

		moLlWaitnumber = (LinearLayout)findViewById(R.id.shop_queue_ll_waitnumber);
		moLlWaitnumberSuccess = (LinearLayout) findViewById(R.id.shop_queue_ll_waitnumber_success);
		// initMembers must run before initWidgets, because initWidgets reads the shop's img and
		// name from this map.
		mmShopInfo = (Map<String, String>) getIntent().getSerializableExtra("shop");

	}

	private void initWidgets() {
		ImageLoader.getInstance().displayImage(Consts.SERVER+mmShopInfo.get("img"), this.moIvShop);
		moTvShopName.setText(mmShopInfo.get("name"));
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		this.moBtnSubmit.setOnClickListener(new OnSubmit());
		this.moIvcamera.setOnClickListener(new OnCamera());
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnSubmit implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Both panels sit in the same layout, so submitting just hides the form and reveals
			// the success panel in its place.
			moLlWaitnumber.setVisibility(View.GONE);
			moLlWaitnumberSuccess.setVisibility(View.VISIBLE);
			// Times are formatted to the minute, for example 18:50 with the date in front.
			SimpleDateFormat loFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			Calendar loCalendar = Calendar.getInstance();
			((TextView) findViewById(R.id.shop_queue_tv_waitnumber_success_message)).setText("预定排号成功！"+loFormat.format(loCalendar.getTime()));
			// The same Calendar is moved on only after the first time has been printed, so the
			// second text is fifteen minutes later. 18:50 becomes 19:05, and 23:50 rolls into the
			// next day at 00:05.
			loCalendar.add(Calendar.MINUTE, 15);
			((TextView) findViewById(R.id.shop_queue_tv_waitnumber_success_service_time)).setText("预计服务时间："+loFormat.format(loCalendar.getTime()));
		}
	}

	private class OnCamera implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent loIntent = new Intent();
			loIntent.setClass(ShopQueueActivity.this, ShopVideoActivity.class);
			startActivity(loIntent);
		}
	}
}
