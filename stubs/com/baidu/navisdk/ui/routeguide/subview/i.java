// Stand-in for the navigation engine's obfuscated route-guide search panel i with its search button.
package com.baidu.navisdk.ui.routeguide.subview;

import android.content.Context;
import android.view.View;

public class i {
	public final View moSearchButton;
	public String msLast;

	public i(Context poContext) {
		moSearchButton = new View(poContext);
		moSearchButton.setOnClickListener(new SearchButtonListener(this, poContext));
	}

	void j() {
		msLast = "j";
	}

	static void searchInLocateMode2(i poPanel, Context poContext) {
		poPanel.msLast = "searchInLocateMode2";
	}

	static void searchInOtherLocateMode(i poPanel, Context poContext) {
		poPanel.msLast = "searchInOtherLocateMode";
	}
}
