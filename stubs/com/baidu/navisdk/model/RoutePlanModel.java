// Stand-in for the navigation engine's route plan model with its point-select node.
package com.baidu.navisdk.model;

public class RoutePlanModel {
	private final PointSelectNode moNode = new PointSelectNode();

	public PointSelectNode getPointSelectNode() {
		return moNode;
	}

	public static class PointSelectNode {
		public int miFrom;

		public void setFrom(int piFrom) {
			miFrom = piFrom;
		}
	}
}
