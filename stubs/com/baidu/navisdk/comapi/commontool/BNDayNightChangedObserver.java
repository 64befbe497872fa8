// Stand-in for the navigation engine's day/night change observer.
package com.baidu.navisdk.comapi.commontool;

import com.baidu.navisdk.comapi.base.BNObserver;

public interface BNDayNightChangedObserver extends BNObserver {
}
