// Stand-in for the navigation engine's obfuscated confirm-button listener w of PickPointView.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.View;

class w implements View.OnClickListener {
	private final PickPointView moView;

	w(PickPointView poView) {
		moView = poView;
	}

	@Override
	public void onClick(View poView) {
		moView.confirmPickIfPicked();
	}
}
