/*
 * Named list of domain roads; format gives a root DomainNode the first road, or an empty road when
 * the list is empty.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.List;

public class DomainRoadSets {
	public String mName;
	public String mDesc;
	public List<String> mDomainRoads = new ArrayList<String>();

	public void format(DomainNode root) {
		root.mDomainRoad = mDomainRoads.isEmpty() ? "" : mDomainRoads.get(0);
	}
}
