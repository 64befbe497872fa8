/*
 * Lists three camera views of a shop and opens PlayCameraActivity for the one tapped. A single
 * click listener tells the panels apart by view id and passes a fixed puid for each one. The back
 * row returns to the previous screen.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.dinner.common.Utils;

public class ShopVideoActivity extends Activity {

	private LinearLayout moLlBack;
	private LinearLayout moLlDesk;
	private LinearLayout moLlHall;
	private LinearLayout moLlCorridor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_video);

		initMembers();
		setEventListeners();
	}

	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.shop_video_ll_back);
		moLlDesk = (LinearLayout) findViewById(R.id.shop_video_ll_information_desk);
		moLlHall = (LinearLayout) findViewById(R.id.shop_video_ll_hall);
		moLlCorridor = (LinearLayout) findViewById(R.id.shop_video_ll_corridor);
	}

	private void setEventListeners() {
		this.moLlBack.setOnClickListener(new OnBack());
		// One listener instance serves all three panels, so it must branch on the clicked view's
		// id.
		OnPlayVideo loPlay = new OnPlayVideo();
		this.moLlDesk.setOnClickListener(loPlay);
		this.moLlHall.setOnClickListener(loPlay);
		this.moLlCorridor.setOnClickListener(loPlay);
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnPlayVideo implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String lsPuid = null;
			// Each panel id maps to its own constant puid, which is passed on as-is.
			switch (v.getId()) {
				case R.id.shop_video_ll_information_desk:
					lsPuid = "201115200219152783";
					break;
				case R.id.shop_video_ll_hall:
					lsPuid = "201115200353370511";
					break;
				case R.id.shop_video_ll_corridor:
					lsPuid = "201115200235929999";
					break;
				// Any other view id returns without starting an activity.
				default:
					return;
			}
			// The chosen puid travels to PlayCameraActivity under the extra key "puid".
			Utils.gotoActivity(ShopVideoActivity.this, PlayCameraActivity.class, false, "puid", lsPuid);
		}
	}

}
