/*
 * Click listener for a search button on panel i. Every click first makes two calls on a.c, k() and
 * then a(5000), before choosing a search path.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.content.Context;
import android.view.View;

import com.baidu.navisdk.ui.routeguide.BNavConfig;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;

class SearchButtonListener implements android.view.View.OnClickListener {
    final i panel;
    final Context context;
    
    SearchButtonListener(i searchPanel, Context context) {
        super();
        panel = searchPanel;
        this.context = context;
    }
    
    @Override
    public void onClick(View view) {
        com.baidu.navisdk.ui.routeguide.a.c.a().k();
        com.baidu.navisdk.ui.routeguide.a.c.a().a(5000);
        // In the SpaceSearch state the click goes to j(); otherwise the search follows
        // pRGLocateMode.
        if("SpaceSearch".equals(RouteGuideFSM.getInstance().getCurrentState())) {
            panel.j();
        } else {
            // Locate mode 2 takes its own path; any other value, such as 0 or 1, uses
            // searchInOtherLocateMode.
            if(BNavConfig.pRGLocateMode == 2)
                i.searchInLocateMode2(panel, context);
            else
                i.searchInOtherLocateMode(panel, context);
        }
       
    }
}
