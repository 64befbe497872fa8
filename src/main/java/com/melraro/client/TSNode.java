/*
 * Base of the node tree. Each node links to its parent and keeps its children keyed by id in a
 * LinkedHashMap, so iteration follows insertion order. getChildrenSet returns the live entry view,
 * not a copy.
 */
package com.melraro.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TSNode {
	public TSNode mParent;
	public final Map<String, TSNode> mID2Children = new LinkedHashMap<String, TSNode>();

	public abstract String id();

	public TSNode findById(String id) {
		return mID2Children.get(id);
	}

	public Set<Map.Entry<String, TSNode>> getChildrenSet() {
		return mID2Children.entrySet();
	}
}
