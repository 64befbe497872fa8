/*
 * Drives the account and coin screens end to end. Each test seeds a fresh DinnerServer through
 * TestServer.post calls that mirror the app's own requests, clicks through real activities, and
 * checks both the screen and what the server reports afterwards. The server's Random is replaced
 * so every draw returns miDraw, which tests set before each shake. The helpers wait on toasts and
 * dialogs with TestServer.waitUntil because screens change only after replies arrive, and idle()
 * advances the main looper so posted UI work runs.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.ZhiFuBao;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.widget.RefreshListView;
import com.mirivio.dinner.server.DinnerServer;

import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account and coin jobs (issue 4), each from its screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * A fresh server per test, started in setUp and stopped in tearDown, so accounts and balances
	 * never carry over between tests.
	 */
	private DinnerServer moServer;
	/**
	 * The value every server draw returns; tests set it before a shake to pick the outcome.
	 */
	private int miDraw;

	@Before
	public void setUp() {
		moServer = TestServer.start();
		// nextInt ignores its bound and returns miDraw, so draws of 50, 0 or 95 give the fixed
		// outcomes shakeForAward and myCoinAndMyPay expect.
		moServer.setRandom(new Random() {
			@Override
			public int nextInt(int piBound) {
				return miDraw;
			}
		});
	}

	@After
	public void tearDown() {
		moServer.stop();
		// Turns off the pay switch that rechargeCoin turns on, so the next test starts with
		// payment failing again.
		ZhiFuBao.setPayForTest(false);
	}

	/**
	 * Builds MainActivity, clicks the mine tab and runs half a second of main-looper work, so the
	 * tab's views are in place before any lookup.
	 */
	private static MainActivity mine() {
		MainActivity loMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		loMain.findViewById(R.id.main_ll_tab_mine).performClick();
		idle();
		return loMain;
	}

	/** Clicks a view and starts the activity it opened. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity poFrom, int piId, Class<T> poClass) {
		poFrom.findViewById(piId).performClick();
		// Under Robolectric the click only records the started intent. The assertion checks that
		// it targets poClass, and the activity is then built from that same intent so its extras
		// reach the opened screen.
		Intent loIntent = shadowOf(poFrom).getNextStartedActivity();
		assertEquals(poClass.getName(), loIntent.getComponent().getClassName());
		return Robolectric.buildActivity(poClass, loIntent).setup().get();
	}

	private static void type(Activity poActivity, int piId, String psText) {
		((EditText) poActivity.findViewById(piId)).setText(psText);
	}

	private static String text(Activity poActivity, int piId) {
		return ((TextView) poActivity.findViewById(piId)).getText().toString();
	}

	private static String toastAfter(Activity poActivity, int piClickId) {
		// Clearing first means a toast left by an earlier step cannot satisfy the wait below.
		ShadowToast.reset();
		poActivity.findViewById(piClickId).performClick();
		TestServer.waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void reg(String psPhone, String psPassword) throws Exception {
		// Registers an account straight through the server API. It reads the verify code the
		// server recorded for the phone and sends the password as an MD5 digest, the form the app
		// sends.
		TestServer.post("verify_codes/app_send_register", "phone_number", psPhone);
		TestServer.post("users/app_register", "phone_number", psPhone, "verify_code", moServer.lastVerifyCode(psPhone),
				"password", Utils.md5(psPassword));
	}

	/**
	 * Logs in through the API and returns the session id, used to read a user's balance without
	 * the UI.
	 */
	private String session(String psPhone, String psPassword) throws Exception {
		return TestServer.post("users/app_login", "username", psPhone, "password", Utils.md5(psPassword)).get("session_id");
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void returnTo(Activity poFrom, Activity poDone) {
		// Activity results are not delivered between independently built activities, so this
		// passes poDone's result code and intent to poFrom. It then idles and waits until no
		// dialog is showing, so later reads see the refreshed screen.
		shadowOf(poFrom).receiveResult(poDone.getIntent(), shadowOf(poDone).getResultCode(), shadowOf(poDone).getResultIntent());
		idle();
		TestServer.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for a showing dialog with this button and taps it. */
	private static Dialog tap(int piButton) {
		// A one-element array lets the lambda record the dialog it found; when several showing
		// dialogs hold the button, the last one in shown order wins.
		Dialog[] laFound = new Dialog[1];
		TestServer.waitUntil(() -> {
			for (Dialog loDialog : ShadowDialog.getShownDialogs())
				if (loDialog.isShowing() && loDialog.findViewById(piButton) != null) laFound[0] = loDialog;
			return laFound[0] != null;
		});
		laFound[0].findViewById(piButton).performClick();
		return laFound[0];
	}

	/** Taps the info dialog's OK and returns its text. */
	private static String infoDialog() {
		return ((TextView) tap(R.id.dialog_info_btn_ok).findViewById(R.id.dialog_info_tv_content)).getText().toString();
	}

	/**
	 * Returns the balance as the server formats it, with two decimals such as "5.00".
	 */
	private static String coin(String psSession) throws Exception {
		return TestServer.post("users/app_user_info", "session_id", psSession).get("coin");
	}

	@Test
	public void register() throws Exception {
		// The inviter account is created first, so the invite check later in the flow finds it.
		reg("13800000009", "secret9");
		RegisterActivity loReg = open(mine(), R.id.mine_btn_register, RegisterActivity.class);
		type(loReg, R.id.register_et_username, "12345");
		assertEquals("手机号格式错误", toastAfter(loReg, R.id.register_btn_send_verify_code));
		type(loReg, R.id.register_et_username, "13800000001");
		Button loSend = (Button) loReg.findViewById(R.id.register_btn_send_verify_code);
		loSend.performClick();
		// The button disables and counts down from 60 seconds; advancing the main looper by 60
		// seconds must enable it again.
		TestServer.waitUntil(() -> !loSend.isEnabled());
		assertEquals("60秒后重发", loSend.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(loSend.isEnabled());
		type(loReg, R.id.register_et_invite_username, "13800000009");
		loReg.findViewById(R.id.register_btn_check_invite_user).performClick();
		assertEquals("邀请人手机号验证通过", infoDialog());
		type(loReg, R.id.register_et_verify_code, "111111");
		type(loReg, R.id.register_et_password, "secret1");
		type(loReg, R.id.register_et_password_again, "secret2");
		// Each failing register click shows one toast, checked in the order password match,
		// agreement box, verify code. Fixing the fields one at a time proves that order; 111111 is
		// a code the server never sent.
		assertEquals("两次输入的密码不一致", toastAfter(loReg, R.id.register_btn_register));
		type(loReg, R.id.register_et_password_again, "secret1");
		assertEquals("请阅读并同意用户协议", toastAfter(loReg, R.id.register_btn_register));
		loReg.findViewById(R.id.register_cb_read_protocol).performClick();
		assertEquals("验证码错误或已过期", toastAfter(loReg, R.id.register_btn_register));
		type(loReg, R.id.register_et_verify_code, moServer.lastVerifyCode("13800000001"));
		assertEquals("恭喜，注册成功", toastAfter(loReg, R.id.register_btn_register));
		// Success finishes the screen, lets the new account log in with its password, and credits
		// the inviter from 0.00 to 5.00.
		assertTrue(loReg.isFinishing());
		assertEquals("true", TestServer.post("users/app_login", "username", "13800000001", "password", Utils.md5("secret1")).get("success"));
		assertEquals("5.00", coin(session("13800000009", "secret9")));
	}

	@Test
	public void login() throws Exception {
		reg("13800000002", "secret2");
		// A stored record with another password is written before login, so the later checks read
		// the record a successful login leaves behind.
		new DBUser(RuntimeEnvironment.getApplication()).addUser("13800000002", "oldpass");
		MainActivity loMain = mine();
		LoginActivity loLogin = open(loMain, R.id.mine_btn_login, LoginActivity.class);
		open(loLogin, R.id.login_tv_register, RegisterActivity.class);
		type(loLogin, R.id.login_et_username, "13800000002");
		type(loLogin, R.id.login_et_password, "wrong22");
		assertEquals("用户名或密码错误", toastAfter(loLogin, R.id.login_btn_login));
		type(loLogin, R.id.login_et_password, "secret2");
		loLogin.findViewById(R.id.login_btn_login).performClick();
		// Login finishes its screen only after the reply, so the wait comes before returnTo hands
		// the result back to main.
		TestServer.waitUntil(loLogin::isFinishing);
		returnTo(loMain, loLogin);
		assertEquals("13800000002", text(loMain, R.id.mine_tv_nickname));
		assertEquals("0.00", text(loMain, R.id.mine_tv_content_number));
		assertEquals(View.GONE, loMain.findViewById(R.id.mine_btn_login).getVisibility());
		// The stored session must be live on the server, and the stored password must not contain
		// the plain text that was typed.
		String lsSession = new DBUser(loMain).getLastUser().get("session_id");
		assertEquals("13800000002", TestServer.post("users/app_user_info", "session_id", lsSession).get("username"));
		assertFalse(new DBUser(loMain).getLastUser().get("password").contains("secret2"));
	}

	@Test
	public void mineTab() throws Exception {
		MainActivity loMain = mine();
		assertEquals(View.VISIBLE, loMain.findViewById(R.id.mine_btn_login).getVisibility());
		// Logged out, the coupon row is hidden and the pay row only toasts a login request.
		assertEquals(View.GONE, loMain.findViewById(R.id.mine_ll_conupon).getVisibility());
		assertEquals("请先登录", toastAfter(loMain, R.id.mine_ll_pay));
		// Login happens behind the UI, so a new MainActivity is built and its mine tab is read for
		// the account.
		TestServer.login(moServer, "13800000003", "secret3");
		loMain = mine();
		assertEquals("13800000003", text(loMain, R.id.mine_tv_nickname));
		assertEquals("0.00", text(loMain, R.id.mine_tv_content_number));
		loMain.findViewById(R.id.main_ll_tab_main_page).performClick();
		idle();
		loMain.findViewById(R.id.main_ll_tab_mine).performClick();
		idle();
		// laIds and laScreens are paired by index, so both arrays must keep the same length and
		// order for all 13 entries.
		int[] laIds = { R.id.mine_iv_settings, R.id.mine_ll_my_favourate, R.id.mine_btn_recharge_ecoin,
				R.id.mine_btn_recharge_goods_coupon, R.id.mine_ll_trans_coin, R.id.mine_ll_select_food, R.id.mine_ll_take_out,
				R.id.mine_ll_dinner, R.id.mine_ll_coin_goods_order, R.id.mine_ll_pay, R.id.mine_ll_coupon,
				R.id.mine_ll_my_goods_coupon, R.id.mine_ll_take_out_addr };
		Class<?>[] laScreens = { SettingsActivity.class, MyFavourateActivity.class, RechargeCoinActivity.class,
				RechargeGoodsCouponActivity.class, TransCoinActivity.class, MySelectFoodActivity.class, MyTakeOutActivity.class,
				MyOrderActivity.class, MyCoinGoodsOrdersActivity.class, MyPayActivity.class, MyCoinActivity.class,
				MyGoodsCouponActivity.class, TakeOutAddrActivity.class };
		for (int i = 0; i < laIds.length; i++) {
			loMain.findViewById(laIds[i]).performClick();
			assertEquals(laScreens[i].getName(), shadowOf(loMain).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settings() throws Exception {
		TestServer.login(moServer, "13800000004", "secret4");
		MainActivity loMain = mine();
		SettingsActivity loSet = open(loMain, R.id.mine_iv_settings, SettingsActivity.class);
		// Against the server's starting version, the check reports that the app is current.
		assertEquals("v1.0", text(loSet, R.id.settings_tv_version));
		assertEquals("亲，已经是最新版本咯", toastAfter(loSet, R.id.settings_ll_check_version));
		// Once the server announces 1.1 with a false third argument, the check shows a confirm
		// dialog. Its OK starts a view intent for the server's APK path and finishes settings.
		moServer.setLastVersion("1.1", 2, false);
		loSet.findViewById(R.id.settings_ll_check_version).performClick();
		tap(R.id.dialog_confirm_btn_ok);
		assertEquals(Consts.SERVER + "uploads/app_versions/Android/dinner_v1.1.apk",
				shadowOf(loSet).getNextStartedActivity().getDataString());
		assertTrue(loSet.isFinishing());
		loSet = open(loMain, R.id.mine_iv_settings, SettingsActivity.class);
		loSet.findViewById(R.id.settings_ll_about).performClick();
		Dialog loAbout = ShadowDialog.getLatestDialog();
		loAbout.findViewById(R.id.dialog_about_btn_ok).performClick();
		assertFalse(loAbout.isShowing());
		open(loSet, R.id.settings_ll_take_out_angel, SecretaryActivity.class);
		FeedbackActivity loFeedback = open(loSet, R.id.settings_ll_take_out_feedback, FeedbackActivity.class);
		type(loFeedback, R.id.feedback_et_content, "很好吃");
		// The counter shows what is left of the allowed length: three characters typed leave 497,
		// so the limit is 500.
		assertEquals("497字", text(loFeedback, R.id.feedback_tv_words_number));
		// Logout finishes settings. Back in main, the login button shows again and the stored user
		// is marked not logged in, and a new settings screen hides logout.
		loSet.findViewById(R.id.settings_ll_logout).performClick();
		returnTo(loMain, loSet);
		assertEquals(View.VISIBLE, loMain.findViewById(R.id.mine_btn_login).getVisibility());
		assertEquals("false", new DBUser(loMain).getLastUser().get("logged"));
		loSet = open(loMain, R.id.mine_iv_settings, SettingsActivity.class);
		assertEquals(View.GONE, loSet.findViewById(R.id.settings_ll_logout).getVisibility());
	}

	@Test
	public void versionCheckAtStart() {
		// With a true third argument, cancelling the startup update dialog finishes MainActivity.
		// With false, cancel keeps it open and only OK opens the APK and finishes.
		moServer.setLastVersion("2.0", 2, true);
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		tap(R.id.dialog_confirm_btn_cancel);
		assertTrue(loMain.isFinishing());
		moServer.setLastVersion("2.0", 2, false);
		loMain = Robolectric.setupActivity(MainActivity.class);
		tap(R.id.dialog_confirm_btn_cancel);
		assertFalse(loMain.isFinishing());
		loMain = Robolectric.setupActivity(MainActivity.class);
		tap(R.id.dialog_confirm_btn_ok);
		assertEquals(Consts.SERVER + "uploads/app_versions/Android/dinner_v2.0.apk",
				shadowOf(loMain).getNextStartedActivity().getDataString());
		assertTrue(loMain.isFinishing());
	}

	@Test
	public void transferCoin() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000005", "secret5");
		TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", "100");
		reg("13800000006", "secret6");
		MainActivity loMain = mine();
		TransCoinActivity loTrans = open(loMain, R.id.mine_ll_trans_coin, TransCoinActivity.class);
		Button loSend = (Button) loTrans.findViewById(R.id.trans_coin_btn_send_verify_code);
		loSend.performClick();
		TestServer.waitUntil(() -> !loSend.isEnabled());
		// The phone, balance and code errors surface in that order: with all three wrong only the
		// phone toast shows, then 1000 exceeds the 100 recharged, then 111111 is rejected.
		type(loTrans, R.id.trans_coin_et_to_phone_number, "1380000000");
		type(loTrans, R.id.trans_coin_et_verify_code, "111111");
		type(loTrans, R.id.trans_coin_et_num, "1000");
		assertEquals("手机号不正确", toastAfter(loTrans, R.id.trans_coin_btn_ok));
		type(loTrans, R.id.trans_coin_et_to_phone_number, "13800000006");
		loTrans.findViewById(R.id.trans_coin_btn_ok).performClick();
		assertEquals("同币余额不足", infoDialog());
		type(loTrans, R.id.trans_coin_et_num, "30");
		loTrans.findViewById(R.id.trans_coin_btn_ok).performClick();
		assertEquals("验证码错误或已过期", infoDialog());
		type(loTrans, R.id.trans_coin_et_verify_code, moServer.lastVerifyCode("13800000005"));
		loTrans.findViewById(R.id.trans_coin_btn_ok).performClick();
		assertEquals("\u606d\u559c\u60a8\uff0c\u8f6c\u8d26\u6210\u529f", infoDialog());
		assertTrue(loTrans.isFinishing());
		returnTo(loMain, loTrans);
		// The 30 transferred leaves the sender 100 − 30 = 70.00 and gives the recipient, who
		// started at 0, 30.00.
		assertEquals("70.00", text(loMain, R.id.mine_tv_content_number));
		assertEquals("30.00", coin(session("13800000006", "secret6")));
	}

	private static void shake(MainActivity poMain) {
		// Delivers one accelerometer reading of (0, 0, 20) to every registered listener.
		SensorManager loSm = (SensorManager) poMain.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(loSm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(loSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 20 }).build());
	}

	@Test
	public void shakeForAward() throws Exception {
		SensorManager loSm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before MainActivity is built, so getDefaultSensor can return it. The
		// media provider lets the shadow MediaPlayer accept any source for the shake sound.
		shadowOf(loSm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(poSource -> new ShadowMediaPlayer.MediaInfo());
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		loMain.findViewById(R.id.main_ll_tab_blow).performClick();
		idle();
		ShadowToast.reset();
		shake(loMain);
		assertEquals("亲，登录后才能摇一摇抽奖哦", ShadowToast.getTextOfLatestToast());
		String lsSession = TestServer.login(moServer, "13800000007", "secret7");
		// Each shake is preceded by the draw it should get: 50 credits 1 coin, 0 misses and plays
		// the sound, and 95 awards a drink. The fourth shake is refused as over the day's count,
		// so the balance ends at 1.00.
		miDraw = 50;
		shake(loMain);
		// The info text shows the waiting message until the result dialog is dismissed, then
		// returns to the shake_for_coin string.
		assertEquals("正在摇奖中，请等待结果...", text(loMain, R.id.shake_tv_info));
		assertEquals("中奖咯！\n恭喜您中奖1同币，已经打入到您的账户啦！", infoDialog());
		assertEquals(loMain.getString(R.string.shake_for_coin), text(loMain, R.id.shake_tv_info));
		TestServer.waitUntil(() -> text(loMain, R.id.mine_tv_content_number).equals("1.00"));
		miDraw = 0;
		shake(loMain);
		assertEquals("哎呀，刚刚和奖品擦肩而过，继续努力噢！！", infoDialog());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Utils.moSoundPlayer).getState());
		miDraw = 95;
		shake(loMain);
		assertEquals("中奖咯！\n恭喜您获得饮料一杯，请现场联系工作人员为您发奖，由工作人员点击确认！", infoDialog());
		ShadowToast.reset();
		shake(loMain);
		TestServer.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("今天的摇奖次数已用完，明天再来吧", ShadowToast.getTextOfLatestToast());
		assertEquals("1.00", coin(lsSession));
	}

	@Test
	public void rechargeCoin() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000008", "secret8");
		MainActivity loMain = mine();
		RechargeCoinActivity loRecharge = open(loMain, R.id.mine_btn_recharge_ecoin, RechargeCoinActivity.class);
		// The face values come from the server, so the wait lets the first one fill in before the
		// price and popup are read.
		TestServer.waitUntil(() -> text(loRecharge, R.id.recharge_coin_tv_select_amount).equals("面值:10"));
		assertEquals("￥10.00", text(loRecharge, R.id.recharge_coin_tv_select_price));
		loRecharge.findViewById(R.id.recharge_coin_ll_select_amount).performClick();
		// Choosing position 1 in the popup's list closes it and selects face value 50, priced at
		// 48.00.
		PopupWindow loPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) loPopup.getContentView().findViewById(R.id.menu_coin_recharge_amounts_lv)).performItemClick(null, 1, 1);
		assertFalse(loPopup.isShowing());
		assertEquals("面值:50", text(loRecharge, R.id.recharge_coin_tv_select_amount));
		assertEquals("￥48.00", text(loRecharge, R.id.recharge_coin_tv_select_price));
		// With the pay switch off, payment fails and the balance stays 0.00; with it on, 50 is
		// credited.
		assertEquals("支付失败", toastAfter(loRecharge, R.id.recharge_coin_btn_pay));
		assertEquals("0.00", coin(lsSession));
		ZhiFuBao.setPayForTest(true);
		assertEquals("充值成功", toastAfter(loRecharge, R.id.recharge_coin_btn_pay));
		returnTo(loMain, loRecharge);
		assertEquals("50.00", text(loMain, R.id.mine_tv_content_number));
		RechargeCoinActivity loTyped = open(loMain, R.id.mine_btn_recharge_ecoin, RechargeCoinActivity.class);
		TestServer.waitUntil(() -> text(loTyped, R.id.recharge_coin_tv_select_amount).length() > 0);
		// In the typed-amount tab the cost label mirrors the entry, and paying 7 takes the balance
		// from 50.00 to 57.00.
		loTyped.findViewById(R.id.recharge_coin_ll_tab_input).performClick();
		type(loTyped, R.id.recharge_coin_et_amount, "7");
		assertEquals("￥7", text(loTyped, R.id.recharge_coin_tv_input_cost));
		assertEquals("充值成功", toastAfter(loTyped, R.id.recharge_coin_btn_pay));
		assertEquals("57.00", coin(lsSession));
	}

	private void trans(String psSession, String psFrom, String psTo, int piNum) throws Exception {
		// Sends the transfer code, then transfers with the code the server recorded for psFrom,
		// which must be the phone of the session's owner.
		TestServer.post("verify_codes/app_send_trans_coin", "session_id", psSession);
		TestServer.post("users/app_trans_coin", "session_id", psSession, "to_phone_number", psTo,
				"number", String.valueOf(piNum), "verify_code", moServer.lastVerifyCode(psFrom));
	}

	/** The texts a flow row shows, its time left out. */
	private static String row(ListView poList, int piPos) {
		// The row is built fresh with no convertView, so no recycled state is read. Visible texts
		// are joined with a trailing bar, giving "type|amount|" for a two-text row.
		View loRow = poList.getAdapter().getView(piPos, null, poList);
		String lsOut = "";
		for (int liId : new int[] { R.id.item_my_coin_award_tv_type, R.id.item_my_coin_award_tv_amount, R.id.item_my_coin_award_tv_cost })
			if (loRow.findViewById(liId).getVisibility() == View.VISIBLE)
				lsOut += ((TextView) loRow.findViewById(liId)).getText() + "|";
		return lsOut;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static int rows(ListView poList) {
		// The adapter count includes the loading footer, so it is subtracted; once the last page
		// is in, the footer is gone and both counts agree.
		return poList.getAdapter().getCount() - poList.getFooterViewsCount();
	}

	/** Scrolls to the list's end, where the footer asks for the next page, until the list holds the rows. */
	private static void loadMore(RefreshListView poList, int piRows) {
		TestServer.waitUntil(() -> {
			// Selecting the position just past the last row brings the footer into view, and this
			// repeats on every poll until the page arrives.
			poList.setSelection(rows(poList));
			return rows(poList) == piRows;
		});
	}

	private static void touch(View poView, int piAction, float pfY) {
		poView.dispatchTouchEvent(MotionEvent.obtain(0, 0, piAction, 10, pfY, 0));
		idle();
	}

	/** Pulls the list down from its top far enough to refresh, and taps poThen before the reply can come in. */
	private static void pull(RefreshListView poList, View poThen) {
		poList.setSelection(0);
		idle();
		touch(poList, MotionEvent.ACTION_DOWN, 10);
		touch(poList, MotionEvent.ACTION_MOVE, 150);
		touch(poList, MotionEvent.ACTION_MOVE, 160);
		// This last move is sent without idling, and the click comes before ACTION_UP, so the tab
		// switch lands while the refresh starts rather than after its reply.
		poList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 500, 0));
		poThen.performClick();
		touch(poList, MotionEvent.ACTION_UP, 500);
	}

	@Test
	public void myCoinAndMyPay() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000010", "secret0");
		// A second account registers with this user as inviter, which adds an invite award to the
		// income list.
		TestServer.post("verify_codes/app_send_register", "phone_number", "13800000011");
		TestServer.post("users/app_register", "phone_number", "13800000011", "verify_code",
				moServer.lastVerifyCode("13800000011"), "password", Utils.md5("secret1"), "invite_phone_number", "13800000010");
		miDraw = 50;
		TestServer.post("users/app_shake", "session_id", lsSession);
		// Income rows: the invite award, the shake award, 18 recharges and one incoming transfer
		// of 5, 21 in all. With pages of 20, the last row needs loadMore.
		for (int i = 1; i <= 18; i++) TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", "" + i);
		String lsAddr = TestServer.post("receive_addresses/app_add", "session_id", lsSession, "city", "北京", "name", "张三",
				"telephone", "13800000010", "address", "长安街1号").get("id");
		// Spending rows: a goods order, a dish order paid with 5 coin and again marked paid with
		// 33 money, then 41 outgoing transfers. That makes 44 rows over three pages.
		TestServer.post("coin_goods_orders/app_add", "session_id", lsSession, "goods", "2,1;", "receive_address_id", lsAddr);
		String lsOrder = TestServer.post("mother_dish_orders/app_add", "session_id", lsSession, "receive_address_id", lsAddr,
				"order_items", "1,1;").get("id");
		TestServer.post("mother_dish_orders/app_pay_by_coin", "session_id", lsSession, "id", lsOrder, "coin", "5");
		TestServer.post("mother_dish_orders/app_set_paid", "session_id", lsSession, "id", lsOrder, "money", "33");
		for (int i = 0; i < 41; i++) trans(lsSession, "13800000010", "13800000011", 1);
		trans(session("13800000011", "secret1"), "13800000011", "13800000010", 5);
		MainActivity loMain = mine();
		MyCoinActivity loCoin = open(loMain, R.id.mine_ll_coupon, MyCoinActivity.class);
		RefreshListView loIn = (RefreshListView) loCoin.findViewById(R.id.my_coin_rlv_input);
		TestServer.waitUntil(() -> rows(loIn) == 20);
		// Rows are newest first: the incoming transfer leads, the recharge of 18 follows, and the
		// invite award made first is row 20.
		assertEquals("同币转入|数量：5.00|对方：13800000011|", row(loIn, 0));
		assertEquals("充值同币|数量：18.00|金额：￥18.00|", row(loIn, 1));
		assertEquals("摇一摇赠送|数量：1.00|", row(loIn, 19));
		loadMore(loIn, 21);
		assertEquals("邀请注册赠送|数量：5.00|被邀请人：13800000011|", row(loIn, 20));
		assertEquals(0, loIn.getFooterViewsCount());
		loCoin.findViewById(R.id.my_coin_ll_tab_consume).performClick();
		RefreshListView loOut = (RefreshListView) loCoin.findViewById(R.id.my_coin_rlv_consume);
		TestServer.waitUntil(() -> rows(loOut) == 20);
		assertEquals("同币转出|数量：1.00|对方：13800000011|", row(loOut, 0));
		loCoin.findViewById(R.id.my_coin_ll_tab_award).performClick();
		// The recharge happens after the list loaded, so only a refresh can bring it to row 0.
		TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", "30");
		pull(loIn, loCoin.findViewById(R.id.my_coin_ll_tab_consume));
		TestServer.waitUntil(() -> row(loIn, 0).equals("充值同币|数量：30.00|金额：￥30.00|"));
		// The refresh replaces the first page instead of adding to it, so the count stays 20, and
		// the consume list switched to mid-refresh keeps its own first row.
		assertEquals(20, rows(loIn));
		assertEquals("同币转出|数量：1.00|对方：13800000011|", row(loOut, 0));
		MyPayActivity loPay = open(loMain, R.id.mine_ll_pay, MyPayActivity.class);
		RefreshListView loPaid = (RefreshListView) loPay.findViewById(R.id.my_pay_rlv);
		TestServer.waitUntil(() -> rows(loPaid) == 20);
		// The three oldest spending rows end the list: the money half and coin half of the dish
		// order, then the goods order.
		loadMore(loPaid, 44);
		assertEquals("购买母餐|金额：￥33.00|支付方式：人民币|", row(loPaid, 41));
		assertEquals("购买母餐|金额：5.00|支付方式：同币|", row(loPaid, 42));
		assertEquals("兑换商品|数量：60.00|", row(loPaid, 43));
		assertEquals(0, loPaid.getFooterViewsCount());
	}
}
