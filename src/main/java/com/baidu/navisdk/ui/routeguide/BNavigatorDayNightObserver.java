/*
 * Forwards day/night change notifications to the map controller's style mode and switches the
 * navigator's simple dashboard background.
 */
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

/**
 * 昼夜间模式切换的监听器
 */
class BNavigatorDayNightObserver implements BNDayNightChangedObserver {
    /**
     * Kept so updates can reach the navigator's dashboard view.
     */
    final BNavigator navigator;

    BNavigatorDayNightObserver(BNavigator navigator) {
        this.navigator = navigator;
    }

    // 收到昼夜变更事件时切换地图样式，并按事件更新仪表盘背景
    @Override
    public void update(BNSubject subject, int type, int event, Object object) {
        // Notifications of any other type are ignored.
        if (type == 1) {
            BNMapController.getInstance().setStyleMode(event);
            // Any event other than 2 or 3 changes only the map style.
            if (2 == event) {
                this.navigator.mSimpleDashboardView.setBackgroundBmp(true);
            } else if (3 == event) {
                this.navigator.mSimpleDashboardView.setBackgroundBmp(false);
            }
        }
    }
}
