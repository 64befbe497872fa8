// Stand-in for the navigation engine's route-guide config.
package com.baidu.navisdk.ui.routeguide;

public class BNavConfig {
	public static int pRGLocateMode;
}
