// Stand-in for the navigation engine's obfuscated map popup widget.b: a title bubble over a map point.
package com.baidu.navisdk.ui.routeguide.subview.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {
	private final TextView moView;
	private GeoPoint moPoint;
	public BNMapController moMap;
	public boolean mbClickable;

	public b(Activity poActivity) {
		moView = new TextView(poActivity);
		moView.setVisibility(View.GONE);
	}

	public void a(boolean pbClickable) {
		mbClickable = pbClickable;
	}

	public void a(BNMapController poMap) {
		moMap = poMap;
	}

	public View d() {
		return moView;
	}

	public boolean b() {
		return moView.getVisibility() == View.VISIBLE;
	}

	public void c() {
		moView.setVisibility(View.GONE);
	}

	public GeoPoint a() {
		return moPoint;
	}

	public void a(GeoPoint poPoint, String psTitle, Object poIcon, int piOffset, boolean pbShow, Object poListener) {
		moPoint = poPoint;
		moView.setText(psTitle);
		moView.setVisibility(pbShow ? View.VISIBLE : View.GONE);
	}
}
