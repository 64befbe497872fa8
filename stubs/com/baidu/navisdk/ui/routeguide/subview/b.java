// Stand-in for the navigation engine's obfuscated subview callback type b.
package com.baidu.navisdk.ui.routeguide.subview;

public interface b {
}
