/*
 * Reads and writes the host L's fields directly: context for toasts, E and D as arguments for the
 * online retry, and F, z and G after a result arrives. Only type 3 events are handled; 258 is
 * logged as success and 259 as failure. Each handled event ends with one call to a.c.a().F(),
 * except when the online retry call returns true.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcher;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver;
import com.baidu.navisdk.ui.util.TipTool;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.common.NetworkUtils;
import com.baidu.navisdk.util.jar.JarUtils;

/**
 * Handles results of the catalogue space search: on success it shows the result tip, hands the POI
 * list to the host and re-enables the refresh button; on failure it retries online or shows a toast.
 */
class SpaceSearchObserver implements BNPoiSearcherObserver {
    final L host;
    
    SpaceSearchObserver(L searchHost) {
        super();
        host = searchHost;
    }
    
    @Override
    public void update(BNSubject bnsubject, int type, int event, Object obj) {
        // Logs every event, including those whose type is not 3.
        com.baidu.navisdk.util.common.LogUtil.e("RouteGuide", (new StringBuilder()).append("event:").append(event).toString());
        if(3 == type) {
            
            switch(event) {
            // obj is cast to SearchArg on each use, so a 258 or 259 event carrying any other
            // object throws ClassCastException.
            case 258: 
                com.baidu.navisdk.util.common.LogUtil.e("RouteGuide", (new StringBuilder()).append("searchSpace. asynSpaceSearchByCatalog success, netmode = ").append(((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mNetMode).toString());
                String tip;
                // With 5 POIs the tip is the head text, then 5, then the tail text; an empty list
                // gets the no-result string instead.
                if(((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mPoiList.size() > 0)
                    tip = (new StringBuilder()).append(JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_result_tip_head)).append(((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mPoiList.size()).append(JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_result_tip_tail)).toString();
                else
                    tip = JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_no_result);
                TipTool.onCreateToastDialog(host.context, tip);
                // The list is passed on even when it is empty.
                L.setPoiList(host, ((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mPoiList);
                com.baidu.navisdk.ui.routeguide.a.c.a().F();
                // Sets F and makes z clickable again, and raises G by one on every success, for
                // example from 2 to 3.
                host.a(R.drawable.nsdk_drawable_rg_space_search_refresh_normal);
                host.F = true;
                host.z.setClickable(true);
                host.G = 1 + host.G;
                break;
                
            case 259: 
                com.baidu.navisdk.util.common.LogUtil.e("RouteGuide", (new StringBuilder()).append("searchSpace. asynSpaceSearchByCatalog failed, netmode = ").append(((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mNetMode).toString());
                // A failure in net mode 0 leads to an online retry when a network is available, or
                // to the network-error toast when none is. A failure in any other mode shows the
                // failed toast.
                if(((com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg)obj).mNetMode == 0) {
                    if(!NetworkUtils.isNetworkAvailable(host.context)) {
                        TipTool.onCreateToastDialog(host.context, JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_network_error));
                        com.baidu.navisdk.ui.routeguide.a.c.a().F();
                    } else {
                        com.baidu.navisdk.util.common.LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog try ONLINE");
                        // Reuses host.E and host.D and asks for net mode 1; F() runs here only
                        // when the call returns false.
                        if(!BNPoiSearcher.getInstance().asynSpaceSearchByCatalog(host.E, host.D, 20, 1))
                            com.baidu.navisdk.ui.routeguide.a.c.a().F();
                    }
                } else {
                    com.baidu.navisdk.util.common.LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog failed when ONLINE");
                    TipTool.onCreateToastDialog(host.context, JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_failed));
                    com.baidu.navisdk.ui.routeguide.a.c.a().F();
                }
                break;
            default:
                break;
            }

        }
    }
}
