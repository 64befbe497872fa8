/*
 * Runs a point-picking screen over the map during route guidance. The constructor inflates a title
 * bar with back and confirm buttons into the given container and adds the popup widget beside it.
 * The map observer is registered only while the view is shown: d() adds it and e() or destroy()
 * removes it. A map tap reaches handleSingleClick through MapEventObserver, which turns the screen
 * position into a GeoPoint and passes it to the popup with a title chosen by
 * RGCacheStatus.sPickPointType. confirmPick later takes the GeoPoint back from popupWidget.a()
 * and, by that same type, hands it to the call logged as via point (type 1) or end point (type 2).
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class PickPointView extends h
    implements android.view.View.OnClickListener
{

    private Activity activity;
    private View rootView;
    private ImageButton backButton;
    private ImageButton confirmButton;
    private ViewGroup container;
    private com.baidu.navisdk.ui.routeguide.subview.widget.b popupWidget;
	private RelativeLayout titleLayout;
	private TextView titleView;

    private BNMapObserver mapObserver;
 
    /**
     * Starts false and becomes true on the first tap handled by handleSingleClick;
     * confirmPickIfPicked checks it.
     */
    private boolean hasPicked;
    
    public PickPointView(Activity activity, ViewGroup viewgroup, b callback) {
        super();
        // Created here but registered only in d(), so map events reach this view only after it has
        // been shown, and only until e() hides it.
        mapObserver = new MapEventObserver(this);
        hasPicked = false;

        this.activity = activity;
        this.callback = callback;
        container = viewgroup;
        rootView = JarUtils.inflate(activity, R.layout.nsdk_layout_rg_selectpt_view, null);
        container.addView(rootView);

        popupWidget = new com.baidu.navisdk.ui.routeguide.subview.widget.b(activity);
        popupWidget.a(false);
        popupWidget.a(BNMapController.getInstance().getMapController());
        container.addView(popupWidget.d());

        // These lookups go through container, which searches the layout added just above, so
        // rootView must be added before them.
        titleLayout = (RelativeLayout)container.findViewById(R.id.pickpoint_title_layout);
        titleView = (TextView)container.findViewById(R.id.pickpoint_title_tv);
        backButton = (ImageButton)container.findViewById(R.id.btn_pickpoint_back);
        backButton.setOnClickListener(new v(this));
        confirmButton = (ImageButton)container.findViewById(R.id.btn_confirm_pickpoint);
        confirmButton.setOnClickListener(new w(this));
        
    }

    @Override
    protected void d() {
        super.d();
        // Registered on show; e() and destroy() remove it.
        BNMapController.getInstance().addObserver(mapObserver);
        if(rootView != null)
            rootView.setVisibility(View.VISIBLE);
        // e() passes 3 to this same call, so showing and hiding always send the two values in
        // turn.
        com.baidu.navisdk.ui.routeguide.a.a.b().b(4);
    }

    @Override
    protected void e() {
        super.e();
        BNMapController.getInstance().deleteObserver(mapObserver);
        if(rootView != null)
            rootView.setVisibility(View.INVISIBLE);
        com.baidu.navisdk.ui.routeguide.a.a.b().b(3);
    }

    /**
     * Nulling rootView makes a second destroy skip the removal, and makes later d() and e() calls
     * leave visibility alone, since both check rootView for null.
     */
    public void destroy() {
        if(container != null && rootView != null) {
            container.removeView(rootView);
            rootView = null;
        }
        BNMapController.getInstance().deleteObserver(mapObserver);
    }

    /**
     * Left empty: the back and confirm buttons get their own listeners in the constructor, not
     * this one.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Does nothing unless all four views were found. Day mode picks the selector drawables and
     * dark text 0xff333333; night mode picks the night card drawables and the lighter 0xffb2bdc1.
     * The confirm button's image is not changed.
     */
    public void setDayStyle(boolean day) {
    	if(backButton != null && confirmButton != null && titleLayout != null && titleView != null){
    		titleView.setTextColor(day ? 0xff333333 : 0xffb2bdc1);
    		backButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
    		backButton.setImageDrawable(JarUtils.getResources().getDrawable(day ? R.drawable.nsdk_drawable_common_ic_map_back : R.drawable.nsdk_drawable_common_ic_map_back_night));
    		confirmButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
    		titleLayout.setBackgroundDrawable(JarUtils.getResources().getDrawable(day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
    	}
    }

    void handleSingleClick(MotionEvent motionevent) {
    	LogUtil.e("RouteGuide", "handleSingleClick START");

        // Touch coordinates are truncated to int before the screen-to-geo conversion, so a tap at
        // 120.7 becomes pixel 120.
        GeoPoint geopoint = BNMapController.getInstance().getGeoPosByScreenPos((int)motionevent.getX(), (int)motionevent.getY());
        RoutePlanModel routeplanmodel = (RoutePlanModel)NaviDataEngine.getInstance().getModel("RoutePlanModel");
        routeplanmodel.getPointSelectNode().setFrom(4);
        String title = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_point);
        // Any type other than 1 or 2, for example 0, keeps the default pick-point title.
        if(RGCacheStatus.sPickPointType == 1)
            title = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_via_point); 
        else if(RGCacheStatus.sPickPointType == 2)
        	title = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_end_point);
        
        // A null popup skips the display, but hasPicked is still set below.
        if(null != popupWidget)
            popupWidget.a(geopoint, title, null, 0, true, null);
        hasPicked = true;
    }
    
    /**
     * Acts only when popupWidget.b() returns true, and calls popupWidget.c() before reading the
     * GeoPoint. A type other than 1 or 2 still reads the point but passes it nowhere.
     */
    final void confirmPick() {
    	
        LogUtil.e("RouteGuide", "BNPoiSearcherObserver");
    	if(null != popupWidget && popupWidget.b()){
    		popupWidget.c();
            GeoPoint geo = popupWidget.a();
    		switch (RGCacheStatus.sPickPointType) {
    		
			case 0x01:
				com.baidu.navisdk.ui.routeguide.a.b.a().a(geo);
	            LogUtil.e("RouteGuide", "PICK_VIA_POINT");

				break;
			case 0x02:
				com.baidu.navisdk.ui.routeguide.a.b.a().b(geo);
                LogUtil.e("RouteGuide", "PICK_END_POINT ");
                break;

			default:
				break;
			}

    	}
    }
    
    /**
     * Calls confirmPick only after at least one tap has reached handleSingleClick. hasPicked is
     * not reset here, so once set, every later call goes through.
     */
    final void confirmPickIfPicked() {
    	if (hasPicked) {
    		confirmPick();
    	}
    }

    /**
     * Runs the state machine with a fixed event string first, then the two calls on a.c, and then
     * applies the same popupWidget.b() check that confirmPick uses before calling popupWidget.c().
     */
    public void onBack() {
        RouteGuideFSM.getInstance().run("[\u8FD4\u56DE]\u6309\u94AE\u70B9\u51FB");
        com.baidu.navisdk.ui.routeguide.a.c.a().l();
        com.baidu.navisdk.ui.routeguide.a.c.a().m();
        if(null != popupWidget && popupWidget.b())
            popupWidget.c();
    }
    
}
