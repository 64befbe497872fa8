// Stand-in for the navigation engine's common observer type.
package com.baidu.navisdk.comapi.base;

public interface BNObserver {
	void update(BNSubject subject, int type, int event, Object arg);
}
