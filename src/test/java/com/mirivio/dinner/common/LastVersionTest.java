/*
 * Drives Business.getLastVersion under Robolectric, keeping the what and obj of the message it
 * posts to a main-looper Handler; with a DinnerServer on the port of Consts.SERVER the code is 90
 * with a map naming "1.0", with no server 91 and a fixed text.
 */
package com.mirivio.dinner.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirivio.dinner.server.DinnerServer;

import java.net.URI;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LastVersionTest {
	private Object[] maMsg;

	private void getLastVersion() throws InterruptedException {
		maMsg = null;
		Business.getLastVersion(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message poMsg) {
				maMsg = new Object[] { poMsg.what, poMsg.obj };
			}
		});
		// Polls up to 200 × 50 ms, about 10 s, idling the main looper so queued messages run; if
		// none comes maMsg stays null.
		for (int i = 0; i < 200 && maMsg == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void lastVersionComesFromServer() throws Exception {
		DinnerServer loServer = DinnerServer.start(URI.create(Consts.SERVER).getPort());
		try {
			getLastVersion();
		} finally {
			loServer.stop();
		}
		assertEquals(90, maMsg[0]);
		assertEquals("1.0", ((Map<String, String>) maMsg[1]).get("name"));
	}

	@Test
	public void noServerGivesNetworkFailure() throws Exception {
		getLastVersion();
		assertEquals(91, maMsg[0]);
		assertEquals("网络不给力", maMsg[1]);
	}
}
