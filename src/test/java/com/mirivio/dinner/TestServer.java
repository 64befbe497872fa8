/*
 * Helpers shared by the test classes in this package for talking to the local DinnerServer. start
 * binds the server to the port of the app's Consts.SERVER, so the app's own requests reach it
 * unchanged; post and login then send requests to that same address. login leaves the app in the
 * state a real login would: session in DBUser and user info in DinnerApp. waitUntil is how tests
 * wait for replies that come back on other threads.
 */
package com.mirivio.dinner;

import android.os.Looper;

import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.network.HttpSession;
import com.mirivio.dinner.network.JSONParser;
import com.mirivio.dinner.server.DinnerServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the job tests: the replacement server on the app's setting, waiting, and a logged-in user. */
public final class TestServer {
	private TestServer() {
	}

	public static DinnerServer start() {
		// Only the port is taken from Consts.SERVER; the server must be stopped by the caller or
		// the next start may find the port taken.
		return DinnerServer.start(URI.create(Consts.SERVER).getPort());
	}

	/** Runs the main looper until the condition holds (requests answer on other threads), at most 10 s. */
	public static void waitUntil(BooleanSupplier poCondition) {
		// The condition is checked before each pause, so it returns at once when already true; 200
		// rounds of 50 ms give the 10 s limit.
		for (int i = 0; i < 200 && !poCondition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Idling after the sleep runs whatever the reply threads posted to the main looper,
			// which is what can make the condition true.
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!poCondition.getAsBoolean()) throw new AssertionError("condition not met in 10 s");
	}

	/** POSTs name/value pairs to a server path and parses the single-object answer. */
	public static Map<String, String> post(String psPath, String... paPairs) throws Exception {
		List<NameValuePair> llParams = new ArrayList<NameValuePair>();
		// Arguments are taken as name, value pairs; an odd count throws at the last name because
		// it has no value.
		for (int i = 0; i < paPairs.length; i += 2) llParams.add(new BasicNameValuePair(paPairs[i], paPairs[i + 1]));
		return JSONParser.parseOne(HttpSession.readContent(new HttpSession(10000, 10000).post(Consts.SERVER + psPath, llParams)));
	}

	/** Registers the phone on the server and logs it in as the app does: session in DBUser, user info in DinnerApp. */
	public static String login(DinnerServer poServer, String psPhone, String psPassword) throws Exception {
		post("verify_codes/app_send_register", "phone_number", psPhone);
		// Uses the verification code the server recorded for the phone, since no message is really
		// sent; the password is sent as an md5 digest.
		post("users/app_register", "phone_number", psPhone, "verify_code", poServer.lastVerifyCode(psPhone),
				"password", Utils.md5(psPassword));
		String lsSession = post("users/app_login", "username", psPhone, "password", Utils.md5(psPassword)).get("session_id");
		DBUser loDb = new DBUser(RuntimeEnvironment.getApplication());
		// The plain password goes into DBUser while the server gets its digest, matching how the
		// app stores a logged-in user.
		loDb.addUser(psPhone, psPassword);
		loDb.userLogin(psPhone, psPassword, lsSession);
		((DinnerApp) RuntimeEnvironment.getApplication()).setUserInfo(JSONParser.parseOne(HttpSession.readContent(
				new HttpSession(10000, 10000).get(Consts.SERVER + "users/app_user_info?session_id=" + lsSession))));
		return lsSession;
	}
}
