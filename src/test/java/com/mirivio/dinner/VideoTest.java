/*
 * Runs the live video path under Robolectric against the in-process MC camera service: the shop
 * screen's camera row, PlayCameraActivity logging in and playing, and VAHelper bundles stepped by
 * hand. The static maps MC.sUsers, MC.sCameras and MC.sMicrophones are shared by every test, so
 * each test that changes them puts them back in finally. Frames reach either a fake video/avc
 * codec registered through ShadowMediaCodec, which counts them, or in software decoding the Bitmap
 * shadow, which counts shown pictures. A bundle is started, advanced with nextStep until a state
 * or result is reached, and must be stopped before the MC session is logged out.
 */
package com.mirivio.dinner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.common.MD5;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;

import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live video: a shop's camera row, login, stream start, frames into the decoder, leaving. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * The camera id the hall row sends as puid; the tests also use it as a camera key in
	 * MC.sCameras and MC.sMicrophones.
	 */
	private static final String HALL = "201115200353370511";

	@Test
	public void rowPlaysTheCameraWithFramesDecoded() throws Exception {
		AtomicInteger loDecoded = countDecodedFrames();
		ShopVideoActivity loShop = Robolectric.setupActivity(ShopVideoActivity.class);
		loShop.findViewById(R.id.shop_video_ll_hall).performClick();
		Intent loIntent = shadowOf(loShop).getNextStartedActivity();
		assertEquals(HALL, loIntent.getStringExtra("puid"));
		ActivityController<PlayCameraActivity> loPlay = Robolectric.buildActivity(PlayCameraActivity.class, loIntent).setup();
		// Three decoded frames prove the stream passed login and start and reached the decoder.
		waitFor(() -> loDecoded.get() >= 3);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		leave(loPlay);
	}

	@Test
	public void leavingStopsTheStreamAndLogsOut() throws Exception {
		AtomicInteger loDecoded = countDecodedFrames();
		ActivityController<PlayCameraActivity> loPlay = Robolectric.buildActivity(PlayCameraActivity.class,
				new Intent().putExtra("puid", HALL)).setup();
		waitFor(() -> loDecoded.get() >= 1);
		leave(loPlay);
		// No thread with these names may outlive leave, so rendering, consuming and the MC loop
		// all stop on leaving.
		for (Thread loThread : Thread.getAllStackTraces().keySet()) {
			assertFalse(loThread.getName(), loThread.isAlive() && loThread.getName().matches("REND|VIDEO_CONSUMER|MC_LOOP"));
		}
	}

	@Test
	public void refusedLoginCodeIsToasted() throws Exception {
		// Changes the stored digest for admin so the helper's login is refused with the E_LOGIN
		// code.
		MC.sUsers.put("admin", MD5.encrypt("other".getBytes()));
		try {
			ActivityController<PlayCameraActivity> loPlay = Robolectric.buildActivity(PlayCameraActivity.class,
					new Intent().putExtra("puid", HALL)).setup();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("登录未成功：" + MC.E_LOGIN, ShadowToast.getTextOfLatestToast());
			loPlay.pause().stop().destroy();
		} finally {
			// Restores the digest the other tests' logins are checked against, even when an
			// assertion above fails.
			MC.sUsers.put("admin", MD5.encrypt(new byte[0]));
		}
	}

	@Test
	public void streamStartErrorStopsAtTheFirstStep() throws Exception {
		MC loMC = login();
		// Camera id 0 gets E_NO_RES on the very first step, and the state shows no step was
		// passed.
		VAHelper.VABundle loBundle = VAHelper.start(ctx(), new TSRenderView(ctx(), null), "0", "IV", 0, loMC, null);
		assertEquals(MC.E_NO_RES, VAHelper.nextStep(loBundle));
		assertEquals(VAHelper.STEP_BEGIN, VAHelper.getState(loBundle));
		VAHelper.stop(loBundle);
		MCHelper.logout(loMC);
	}

	@Test
	public void frameLargerThanTheBufferIsReadAgain() throws Exception {
		// 3 << 19 is 1,572,864; the test only needs stepping to still reach the key frame state
		// with 0 for this camera.
		MC.sCameras.put("big", 3 << 19);
		MC loMC = login();
		VAHelper.VABundle loBundle = VAHelper.start(ctx(), new TSRenderView(ctx(), null), "big", "IV", 0, loMC, null);
		int liResult;
		// Steps until an error or the key frame state, so a failing step ends the loop instead of
		// spinning.
		do {
			liResult = VAHelper.nextStep(loBundle);
		} while (liResult == 0 && VAHelper.getState(loBundle) < VAHelper.STEP_KEY_FRAME_GOTTEN);
		assertEquals(0, liResult);
		assertEquals(VAHelper.STEP_KEY_FRAME_GOTTEN, VAHelper.getState(loBundle));
		VAHelper.stop(loBundle);
		MCHelper.logout(loMC);
	}

	@Test
	public void soundIsReadWithTheVideoAndAloneUpToTheStreamsEnd() throws Exception {
		AtomicInteger loDecoded = countDecodedFrames();
		MC.sMicrophones.add(HALL);
		MC loMC = login();
		VAHelper.VABundle loVideo = VAHelper.start(ctx(), new TSRenderView(ctx(), null), HALL, "IV", 0, loMC, null);
		VAHelper.VABundle loSound = VAHelper.start(ctx(), null, HALL, "IA", 0, loMC, null);
		try {
			// Both bundles are stepped in turn so that neither stream blocks the other while five
			// video frames are decoded.
			while (loDecoded.get() < 5) {
				step(loVideo);
				step(loSound);
			}
			assertEquals(VAHelper.STEP_KEY_FRAME_GOTTEN, VAHelper.getState(loSound));
			// the camera goes offline
			MC.sCameras.remove(HALL);
			// Once the camera is gone, the next step of both the video and the sound bundle
			// returns 4003.
			assertEquals(4003, VAHelper.nextStep(loVideo));
			assertEquals(4003, VAHelper.nextStep(loSound));
		} finally {
			VAHelper.stop(loVideo);
			VAHelper.stop(loSound);
			// Puts back the value this test's removal took away, so later tests find the camera
			// again.
			MC.sCameras.put(HALL, 400);
			MC.sMicrophones.remove(HALL);
			MCHelper.logout(loMC);
		}
	}

	@Test
	@Config(shadows = ShadowPictureBitmap.class)
	public void softwareDecodingShowsEachVideoFrameUpToTheStreamsEnd() throws Exception {
		// With this preference set, video frames are shown through Bitmap instead of the fake
		// codec, which is why the shadow below counts them.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("key_decoder_crashed", true).commit();
		ShadowPictureBitmap.sShown.set(0);
		MC.sMicrophones.add(HALL);
		MC loMC = login();
		VAHelper.VABundle loBundle = VAHelper.start(ctx(), new TSRenderView(ctx(), null), HALL, "IV", 0, loMC, null);
		try {
			// from the key frame on, video and sound frames alternate
			for (int liRead = 0; liRead < 20; ) {
				if (step(loBundle) == 0 && VAHelper.getState(loBundle) == VAHelper.STEP_KEY_FRAME_GOTTEN) {
					liRead++;
				}
			}
			// The bitmaps are drawn off the test thread, so the count is waited for and must then
			// be exactly 10, no more.
			waitFor(() -> ShadowPictureBitmap.sShown.get() >= 10);
			assertEquals(10, ShadowPictureBitmap.sShown.get());
			MC.sCameras.remove(HALL);
			// The final step runs on its own thread with a 5 s limit, so a step that never returns
			// fails the test instead of hanging it.
			FutureTask<Integer> loEnd = new FutureTask<>(() -> VAHelper.nextStep(loBundle));
			new Thread(loEnd).start();
			assertEquals(4003, (int) loEnd.get(5, TimeUnit.SECONDS));
		} finally {
			VAHelper.stop(loBundle);
			MC.sCameras.put(HALL, 400);
			MC.sMicrophones.remove(HALL);
			MCHelper.logout(loMC);
		}
	}

	@Test
	public void recordingGoesOnWhenAViewerSharingItLeaves() throws Exception {
		MC loMC = login();
		try {
			VAHelper.VABundle loOwner = VAHelper.start(ctx(), new TSRenderView(ctx(), null), HALL, "IV", 0, loMC, null);
			while (VAHelper.getState(loOwner) < VAHelper.STEP_KEY_FRAME_GOTTEN) {
				step(loOwner);
			}
			File loFile = new File(ctx().getCacheDir(), "hall.mp4");
			// The owner must have reached the key frame before recording starts.
			assertEquals(0, VAHelper.startRecord(loOwner, loFile.getPath()));
			// A second bundle on the same camera is started and stopped; the owner's recording
			// must not stop with it.
			VAHelper.VABundle loViewer = VAHelper.start(ctx(), new TSRenderView(ctx(), null), HALL, "IV", 0, loMC, null);
			VAHelper.stop(loViewer);
			long llSize = loFile.length();
			for (int liRead = 0; liRead < 3; ) {
				if (step(loOwner) == 0) {
					liRead++;
				}
			}
			// Three more successful reads must grow the file past its size from before the viewer
			// left.
			assertTrue(loFile.length() > llSize);
			VAHelper.stop(loOwner);
		} finally {
			MCHelper.logout(loMC);
		}
	}

	@Test
	public void callRecordsTheMicrophoneWithOneThread() throws Exception {
		MC loMC = login();
		try {
			VAHelper.VABundle loCall = VAHelper.startCall(ctx(), HALL, "OA", 0, loMC);
			for (int i = 0; i < 5; i++) {
				// The first three steps return 0 and the next two 4001.
				assertEquals(i < 3 ? 0 : 4001, VAHelper.nextStep(loCall));
			}
			assertEquals(VAHelper.STEP_DTC_ESTABLISHED, VAHelper.getState(loCall));
			// Exactly one producer thread runs for the call, and none is left after stop.
			assertEquals(1, countThreads("AUDIO_PRODUCER"));
			VAHelper.stop(loCall);
			assertEquals(0, countThreads("AUDIO_PRODUCER"));
		} finally {
			MCHelper.logout(loMC);
		}
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static MC login() throws InterruptedException {
		MC[] laMC = new MC[1];
		// Returns 0 on success and hands the session back through the one-element array.
		assertEquals(0, MCHelper.login(ctx(), "127.0.0.1", MC.PORT, "admin", "", "e", false, laMC));
		return laMC[0];
	}

	private static AtomicInteger countDecodedFrames() {
		AtomicInteger loCount = new AtomicInteger();
		// Each call registers a new 512 × 512 decoder for video/avc and a new counter; an input
		// buffer counts only when it has bytes left, and it is copied to the output unchanged.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
			if (in.hasRemaining()) {
				loCount.incrementAndGet();
			}
			out.put(in);
		}));
		return loCount;
	}

	// reads a frame if there is one
	private static int step(VAHelper.VABundle poBundle) throws Exception {
		// 4001 is retried after a 5 ms pause; any other result but 0 fails the test.
		int liResult = VAHelper.nextStep(poBundle);
		if (liResult == 4001) {
			Thread.sleep(5);
		} else {
			assertEquals(0, liResult);
		}
		return liResult;
	}

	private static int countThreads(String psName) {
		int liCount = 0;
		for (Thread loThread : Thread.getAllStackTraces().keySet()) {
			if (loThread.isAlive() && loThread.getName().equals(psName)) {
				liCount++;
			}
		}
		return liCount;
	}

	// a device's bitmaps take RGB565 pixels, the legacy shadow's only 4 bytes a pixel; counts the pictures shown
	@Implements(Bitmap.class)
	public static class ShadowPictureBitmap extends ShadowLegacyBitmap {
		/**
		 * Static so the test can reset and read it; it counts calls, not pixels.
		 */
		static final AtomicInteger sShown = new AtomicInteger();

		@Implementation
		protected void copyPixelsFromBuffer(Buffer poPixels) {
			// Counting replaces the legacy shadow's copy of the pixels.
			sShown.incrementAndGet();
		}
	}

	// the window going away destroys the surface before the activity
	private static void leave(ActivityController<PlayCameraActivity> poPlay) {
		// The callbacks are called on a copy of their list, so a callback that removes itself
		// while being called cannot break the iteration. Destroying the surface first, then the
		// activity, follows the order in which a window goes away on a device.
		SurfaceView loView = poPlay.get().findViewById(R.id.play_camera_tssv);
		for (SurfaceHolder.Callback loCallback : new ArrayList<>(shadowOf(loView).getFakeSurfaceHolder().getCallbacks())) {
			loCallback.surfaceDestroyed(loView.getHolder());
		}
		poPlay.pause().stop().destroy();
	}

	private static void waitFor(BooleanSupplier poCondition) throws InterruptedException {
		// Up to 1000 rounds of idle and 10 ms sleep, about 10 s; the last idle lets a condition
		// met during the final sleep still be seen.
		for (int i = 0; i < 1000 && !poCondition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(poCondition.getAsBoolean());
	}
}
