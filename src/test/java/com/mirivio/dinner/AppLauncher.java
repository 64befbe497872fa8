/*
 * Starts the app the way a launcher intent resolves it and captures its first screen. The activity
 * class is read from the package's launcher entry rather than named in code.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app the way a phone's launcher does, under Robolectric (this app's Android
 * host), prints the activity shown and writes a picture of the screen to target/launch.png.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		Intent loIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> llFound = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(loIntent, 0);
		// The first matching activity is used; with no match, get throws and the run fails.
		String lsName = llFound.get(0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> loClass = (Class<? extends Activity>) Class.forName(lsName);
		// The intent gets an explicit class name, so the built activity receives the same launcher
		// intent a real start would carry.
		Activity loActivity = Robolectric.buildActivity(loClass, loIntent.setClassName(
				loIntent.getPackage(), lsName)).setup().get();
		// Twenty rounds of 100 ms of real sleep plus 100 ms of main-looper time, about two seconds
		// of each, let background work finish and post its results before the capture.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View loDecor = loActivity.getWindow().getDecorView();
		// The decor view must have a nonzero laid-out size here, or createBitmap throws; native
		// graphics mode makes draw fill real pixels.
		Bitmap loBitmap = Bitmap.createBitmap(loDecor.getWidth(), loDecor.getHeight(), Bitmap.Config.ARGB_8888);
		loDecor.draw(new Canvas(loBitmap));
		File loFile = new File("target/launch.png");
		try (FileOutputStream loOut = new FileOutputStream(loFile)) {
			loBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOut);
		}
		System.out.println("Activity shown: " + loActivity.getClass().getName());
		System.out.println("Screen picture: " + loFile.getAbsolutePath());
	}
}
