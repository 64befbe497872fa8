// Stand-in for the navigation engine's JarUtils: inflates and answers from the app's resources.
package com.baidu.navisdk.util.jar;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JarUtils {
	public static View inflate(Activity poActivity, int piLayout, ViewGroup poRoot) {
		return LayoutInflater.from(poActivity).inflate(piLayout, poRoot);
	}

	public static Resources getResources() {
		return ActivityThread.currentApplication().getResources();
	}
}
