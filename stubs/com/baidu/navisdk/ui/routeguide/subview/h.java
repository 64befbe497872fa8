// Stand-in for the navigation engine's obfuscated route-guide subview base h (show d(), hide e()).
package com.baidu.navisdk.ui.routeguide.subview;

public class h {
	b callback;

	protected void d() {
	}

	protected void e() {
	}
}
