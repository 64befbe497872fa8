// Stand-in for the navigation engine's map point.
package com.baidu.nplatform.comapi.basestruct;

public class GeoPoint {
	public final int x;
	public final int y;

	public GeoPoint(int piX, int piY) {
		x = piX;
		y = piY;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
