// Stand-in for the navigation engine's obfuscated route-guide controller a.c; it logs the calls it gets.
package com.baidu.navisdk.ui.routeguide.a;

import java.util.ArrayList;
import java.util.List;

public class c {
	private static final c soInstance = new c();
	public final List<String> moCalls = new ArrayList<String>();

	public static c a() {
		return soInstance;
	}

	public void k() {
		moCalls.add("k");
	}

	public void a(int piMs) {
		moCalls.add("a(" + piMs + ")");
	}

	public void l() {
		moCalls.add("l");
	}

	public void m() {
		moCalls.add("m");
	}

	public void F() {
		moCalls.add("F");
	}
}
