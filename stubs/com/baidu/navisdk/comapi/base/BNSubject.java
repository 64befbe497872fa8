// Stand-in for the navigation engine's BNSubject: a list of observers it notifies.
package com.baidu.navisdk.comapi.base;

import java.util.ArrayList;
import java.util.List;

public class BNSubject {
	private final List<BNObserver> moObservers = new ArrayList<BNObserver>();

	public void addObserver(BNObserver poObserver) {
		if (!moObservers.contains(poObserver))
			moObservers.add(poObserver);
	}

	public void deleteObserver(BNObserver poObserver) {
		moObservers.remove(poObserver);
	}

	public void notifyObservers(int piType, int piEvent, Object poArg) {
		for (BNObserver loObserver : new ArrayList<BNObserver>(moObservers))
			loObserver.update(this, piType, piEvent, poArg);
	}
}
