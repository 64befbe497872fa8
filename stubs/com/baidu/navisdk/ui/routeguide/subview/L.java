// Stand-in for the navigation engine's obfuscated space-search host L, listening to BNPoiSearcher.
package com.baidu.navisdk.ui.routeguide.subview;

import java.util.List;

import android.content.Context;
import android.widget.ImageButton;

import com.baidu.navisdk.comapi.poisearch.BNPoiSearcher;
import com.baidu.navisdk.util.jar.JarUtils;

public class L {
	Context context;
	public final ImageButton z;
	public boolean F;
	public int G;
	int E;
	Object D;
	public List<?> moPoiList;

	public L(Context poContext) {
		context = poContext;
		z = new ImageButton(poContext);
		BNPoiSearcher.getInstance().addObserver(new SpaceSearchObserver(this));
	}

	void a(int piDrawable) {
		z.setImageDrawable(JarUtils.getResources().getDrawable(piDrawable));
	}

	static void setPoiList(L poHost, List<?> poList) {
		poHost.moPoiList = poList;
	}
}
