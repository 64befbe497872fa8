// Stand-in for the navigation engine's obfuscated route-guide controller a.b taking the via and end points.
package com.baidu.navisdk.ui.routeguide.a;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {
	private static final b soInstance = new b();
	public GeoPoint moVia;
	public GeoPoint moEnd;

	public static b a() {
		return soInstance;
	}

	public void a(GeoPoint poVia) {
		moVia = poVia;
	}

	public void b(GeoPoint poEnd) {
		moEnd = poEnd;
	}
}
