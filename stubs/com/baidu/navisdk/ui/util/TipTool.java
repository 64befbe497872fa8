// Stand-in for the navigation engine's TipTool: shows a toast.
package com.baidu.navisdk.ui.util;

import android.content.Context;
import android.widget.Toast;

public class TipTool {
	public static void onCreateToastDialog(Context poContext, String psText) {
		Toast.makeText(poContext, psText, Toast.LENGTH_SHORT).show();
	}
}
