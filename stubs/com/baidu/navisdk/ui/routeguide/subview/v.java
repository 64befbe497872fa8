// Stand-in for the navigation engine's obfuscated back-button listener v of PickPointView.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.View;

class v implements View.OnClickListener {
	private final PickPointView moView;

	v(PickPointView poView) {
		moView = poView;
	}

	@Override
	public void onClick(View poView) {
		moView.onBack();
	}
}
