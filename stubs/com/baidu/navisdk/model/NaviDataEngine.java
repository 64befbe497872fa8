// Stand-in for the navigation engine's data engine holding its models by name.
package com.baidu.navisdk.model;

import java.util.HashMap;
import java.util.Map;

public class NaviDataEngine {
	private static final NaviDataEngine soInstance = new NaviDataEngine();
	private final Map<String, Object> moModels = new HashMap<String, Object>();

	private NaviDataEngine() {
		moModels.put("RoutePlanModel", new RoutePlanModel());
	}

	public static NaviDataEngine getInstance() {
		return soInstance;
	}

	public Object getModel(String psName) {
		return moModels.get(psName);
	}
}
