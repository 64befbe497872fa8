// Stand-in for the navigation engine's obfuscated route-guide controller a.a (view mode).
package com.baidu.navisdk.ui.routeguide.a;

public class a {
	private static final a soInstance = new a();
	public int miMode;

	public static a b() {
		return soInstance;
	}

	public void b(int piMode) {
		miMode = piMode;
	}
}
