/*
 * Runs the app's screens under Robolectric against one DinnerServer shared by the whole class.
 * Each test opens an activity from an intent, clicks views or list rows, and checks text,
 * visibility, toasts and the intent the activity starts next. The click helpers pop the next
 * started activity from the shadow, so each returns only the intent fired by that click, or null.
 * Tests pass that intent back into open to move from screen to screen as a user would. Native
 * graphics mode gives bitmaps real pixels, which assertServerImage relies on.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirivio.dinner.server.DinnerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics is needed so a loaded bitmap's pixels can be read in assertServerImage; without
 * it the colour check has no real image data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	/**
	 * Started once before any test and stopped after all of them, so every test in the class sees
	 * the same server state, including the login made in myOrdersDetailCallAndPay.
	 */
	private static DinnerServer moServer;

	@BeforeClass
	public static void startServer() {
		moServer = TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		moServer.stop();
	}

	/**
	 * A null intent builds the activity with no extras. Otherwise setClass retargets the intent at
	 * poClass, so an intent taken from a click can be reused whatever component it named. setup()
	 * runs the lifecycle up to resumed and visible before returning the instance.
	 */
	private static <T extends Activity> T open(Class<T> poClass, Intent poIntent) {
		return Robolectric.buildActivity(poClass, poIntent == null ? null : poIntent.setClass(RuntimeEnvironment.getApplication(), poClass)).setup().get();
	}

	/**
	 * A null key means no intent at all, so the value is ignored. Otherwise a fresh intent carries
	 * the single extra.
	 */
	private static <T extends Activity> T open(Class<T> poClass, String psKey, Serializable poValue) {
		return open(poClass, psKey == null ? null : new Intent().putExtra(psKey, poValue));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so a null result means this click
	 * started nothing, as long as earlier intents were already taken.
	 */
	private static Intent click(Activity poActivity, int piId) {
		poActivity.findViewById(piId).performClick();
		return shadowOf(poActivity).getNextStartedActivity();
	}

	private static Intent clickRow(Activity poActivity, int piList, int piPos) {
		ListView loLv = (ListView) poActivity.findViewById(piList);
		// The row position is also passed as the item id, and no row view is passed.
		loLv.performItemClick(null, piPos, piPos);
		return shadowOf(poActivity).getNextStartedActivity();
	}

	private static String text(Activity poActivity, int piId) {
		return ((TextView) poActivity.findViewById(piId)).getText().toString();
	}

	/**
	 * Builds a fresh row through the adapter with no recycled view. The text therefore comes from
	 * the adapter's binding for that position, even if the row has not been laid out on screen.
	 */
	private static String rowText(Activity poActivity, int piList, int piPos, int piId) {
		ListView loLv = (ListView) poActivity.findViewById(piList);
		return ((TextView) loLv.getAdapter().getView(piPos, null, loLv).findViewById(piId)).getText().toString();
	}

	private static void assertOpens(Class<?> poClass, Intent poIntent) {
		assertEquals(poClass.getName(), poIntent.getComponent().getClassName());
	}

	private static void assertDials(String psPhone, Intent poIntent) {
		assertEquals(Intent.ACTION_DIAL, poIntent.getAction());
		assertEquals("tel:" + psPhone, poIntent.getDataString());
	}

	/**
	 * Waits through TestServer.waitUntil until the ImageView holds a BitmapDrawable, which shows
	 * the image arrived from the server. It then asserts that pixel (8, 8) has a red channel more
	 * than 100 above its blue.
	 */
	private static void assertServerImage(ImageView poIv) {
		TestServer.waitUntil(() -> poIv.getDrawable() instanceof BitmapDrawable);
		int liPx = ((BitmapDrawable) poIv.getDrawable()).getBitmap().getPixel(8, 8);
		assertTrue(Color.red(liPx) - Color.blue(liPx) > 100);
	}

	@Test
	public void restaurantsShowKeywordFilterAndOpenShop() {
		// The "search" extra both fills the search box and filters the list, which holds 4 shops
		// for this keyword.
		DinnerActivity loA = open(DinnerActivity.class, "search", "火锅");
		assertEquals("火锅", text(loA, R.id.dinner_et_search));
		assertEquals(4, ((ListView) loA.findViewById(R.id.dinner_rlv)).getAdapter().getCount());
		assertEquals("人均:￥70", rowText(loA, R.id.dinner_rlv, 1, R.id.item_shop_list_tv_person_price));
		View loFilter = loA.findViewById(R.id.dinner_ll_filter_time_person);
		// The booking tab toggles the time and person filter: the first click shows it and the
		// second hides it again.
		loA.findViewById(R.id.dinner_rl_tab_book).performClick();
		assertEquals(View.VISIBLE, loFilter.getVisibility());
		loA.findViewById(R.id.dinner_rl_tab_book).performClick();
		assertEquals(View.GONE, loFilter.getVisibility());
		// The clicked row's shop travels as a Map in the "shop" extra, and its name must match row
		// 1 of the list.
		Intent loNext = clickRow(loA, R.id.dinner_rlv, 1);
		assertOpens(ShopDetailActivity.class, loNext);
		assertEquals("过江龙火锅（北城天街店）", ((Map<?, ?>) loNext.getSerializableExtra("shop")).get("name"));
	}

	@Test
	public void pullRefreshesShopList() {
		DinnerActivity loA = open(DinnerActivity.class, null, null);
		View loLv = loA.findViewById(R.id.dinner_rlv), loHolder = loA.findViewById(R.id.dinner_rl_refresh);
		// The touch runs from a DOWN at y=0 through MOVEs to 150, 200 and 600. The header must be
		// visible at 150, mid-pull, and gone after the release and refresh.
		float[] laY = { 0, 150, 200, 600 };
		for (int i = 0; i < laY.length; i++) {
			// Action 0 is ACTION_DOWN and 2 is ACTION_MOVE. Every event uses x=10 and times of
			// zero.
			loLv.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : 2, 10, laY[i], 0));
			// Advances the main looper by a second after each event, so any delayed work the pull
			// posts has run before the next check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (i == 1) assertEquals(View.VISIBLE, loHolder.getVisibility());
		}
		// Refreshing must leave the list at the same 4 shops rather than appending a second copy.
		assertEquals(View.GONE, loHolder.getVisibility());
		assertEquals(4, ((ListView) loLv).getAdapter().getCount());
	}

	@Test
	public void pullTakenByAParentHidesTheHeaderAndAllowsTheNextPull() {
		DinnerActivity loA = open(DinnerActivity.class, null, null);
		View loLv = loA.findViewById(R.id.dinner_rlv), loHolder = loA.findViewById(R.id.dinner_rl_refresh);
		// The sequence is DOWN, MOVE, CANCEL (action 3, as when a parent takes the gesture), then
		// a second DOWN and MOVE. After the cancel the header must be hidden, and the second pull
		// must be able to show it again.
		int[] laActions = { 0, 2, 3, 0, 2 };
		float[] laY = { 0, 150, 150, 0, 150 };
		for (int i = 0; i < laY.length; i++) {
			loLv.dispatchTouchEvent(MotionEvent.obtain(0, 0, laActions[i], 10, laY[i], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (i == 2) assertEquals(View.GONE, loHolder.getVisibility());
		}
		assertEquals(View.VISIBLE, loHolder.getVisibility());
	}

	@Test
	public void searchBoxEmptyWithoutOrWithBlankKeyword() {
		// A missing extra and a keyword of only spaces both leave the search box empty.
		assertEquals("", text(open(DinnerActivity.class, null, null), R.id.dinner_et_search));
		assertEquals("", text(open(DinnerActivity.class, "search", "  "), R.id.dinner_et_search));
	}

	/**
	 * Opens the unfiltered shop list and clicks row piPos, returning the intent for
	 * ShopDetailActivity. Rows 0, 1 and 2 are different shops with different features.
	 */
	private static Intent shopIntent(int piPos) {
		return clickRow(open(DinnerActivity.class, null, null), R.id.dinner_rlv, piPos);
	}

	@Test
	public void shopShowsItsDataAndLeadsOn() {
		ShopDetailActivity loA = open(ShopDetailActivity.class, shopIntent(1));
		assertEquals("过江龙火锅（北城天街店）", text(loA, R.id.shop_detail_tv_name));
		assertEquals(5f, ((RatingBar) loA.findViewById(R.id.shop_detail_rb)).getRating(), 0f);
		assertEquals("江北区江北北城天街12号附近13号", text(loA, R.id.shop_detail_tv_address));
		assertEquals("营业时间：10:00~22:00", text(loA, R.id.shop_detail_tv_work_time));
		assertEquals("微信公众号：demo_shop_02", text(loA, R.id.shop_detail_tv_notice));
		assertServerImage((ImageView) loA.findViewById(R.id.shop_detail_iv_shop_img));
		assertDials("02300000002", click(loA, R.id.shop_detail_iv_call));
		assertOpens(ShopQueueActivity.class, click(loA, R.id.shop_detail_iv_queue));
		assertOpens(OrderShopDinnerActivity.class, click(loA, R.id.shop_detail_iv_dinner));
		assertOpens(ShopVideoActivity.class, click(loA, R.id.shop_detail_iv_camera));
		// Shop row 1 does not support picking food, so tapping that entry must start no activity.
		assertNull(click(loA, R.id.shop_detail_ll_pick_food));
	}

	@Test
	public void pickFoodOnlyWhereTheShopSupportsIt() {
		// Shop row 0 supports picking food, so the same tap opens SelectFoodActivity with that
		// shop.
		ShopDetailActivity loA = open(ShopDetailActivity.class, shopIntent(0));
		Intent loNext = click(loA, R.id.shop_detail_ll_pick_food);
		assertOpens(SelectFoodActivity.class, loNext);
		SelectFoodActivity loFood = open(SelectFoodActivity.class, loNext);
		assertEquals("铁锅门养身香辣馆(北城天街店)", text(loFood, R.id.select_food_tv_title));
	}

	@Test
	public void queueAndReserveShowSuccess() throws Exception {
		// One shop intent is reused for both the queue screen and the reservation screen.
		Intent loShop = shopIntent(2);
		ShopQueueActivity loQ = open(ShopQueueActivity.class, loShop);
		assertEquals("一念一味  （北城天街店）", text(loQ, R.id.shop_queue_tv_name));
		loQ.findViewById(R.id.shop_queue_btn_submit).performClick();
		assertEquals(View.GONE, loQ.findViewById(R.id.shop_queue_ll_waitnumber).getVisibility());
		String lsMsg = text(loQ, R.id.shop_queue_tv_waitnumber_success_message);
		String lsTime = text(loQ, R.id.shop_queue_tv_waitnumber_success_service_time);
		assertTrue(lsMsg.startsWith("预定排号成功！"));
		SimpleDateFormat loFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Both strings end in a "yyyy-MM-dd HH:mm" time after a fixed prefix. The predicted
		// service time must be exactly 15 minutes (15 × 60000 ms) after the queue time.
		assertEquals(15 * 60000L, loFormat.parse(lsTime.substring("预计服务时间：".length())).getTime()
				- loFormat.parse(lsMsg.substring("预定排号成功！".length())).getTime());
		assertOpens(ShopVideoActivity.class, click(loQ, R.id.shop_queue_tv_camera));

		// Reserving must hide the order form and show the success panel with its message.
		OrderShopDinnerActivity loO = open(OrderShopDinnerActivity.class, loShop);
		loO.findViewById(R.id.shop_order_btn_order).performClick();
		assertEquals(View.GONE, loO.findViewById(R.id.shop_order_ll_order).getVisibility());
		assertEquals(View.VISIBLE, loO.findViewById(R.id.shop_order_ll_reserve_success).getVisibility());
		assertTrue(text(loO, R.id.shop_queue_tv_reserve_success_message).startsWith("预定成功！"));
		assertOpens(ShopVideoActivity.class, click(loO, R.id.shop_order_iv_camera));
	}

	@Test
	public void flashDealsAndTopEaters() {
		// Snapshots the live threads so the later check ignores Timer threads that already existed
		// before this activity was built.
		Set<Thread> loBefore = Thread.getAllStackTraces().keySet();
		ActivityController<SecondRobActivity> loCtl = Robolectric.buildActivity(SecondRobActivity.class).setup();
		SecondRobActivity loA = loCtl.get();
		assertEquals(4, ((ViewPager) loA.findViewById(R.id.second_rob_vp_banner)).getAdapter().getCount());
		assertEquals(3, ((ListView) loA.findViewById(R.id.second_rob_rlv)).getAdapter().getCount());
		assertEquals("远山茗坊", rowText(loA, R.id.second_rob_rlv, 0, R.id.item_second_rob_tv_title));
		TextView loTab = (TextView) loA.findViewById(R.id.second_rob_tv_tab_yesterday);
		loTab.performClick();
		assertEquals(loA.getResources().getColor(R.color.bg_gray), ((android.graphics.drawable.ColorDrawable) loTab.getBackground()).getColor());
		// Runs the flash-deal screen through pause, stop and destroy.
		loCtl.pause().stop().destroy();
		// java.util.Timer threads are named "Timer-N" by default. The condition holds once every
		// Timer thread that appeared during the test has ended.
		TestServer.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !loBefore.contains(t)));
		DaRenActivity loD = open(DaRenActivity.class, null, null);
		loD.findViewById(R.id.da_ren_ll_back).performClick();
		assertTrue(loD.isFinishing());
	}

	@Test
	public void myOrdersDetailCallAndPay() throws Exception {
		// Logs in on the shared server first, because the order screens below load that user's
		// orders.
		TestServer.login(moServer, "13900000007", "secret7");
		MyOrderActivity loA = open(MyOrderActivity.class, null, null);
		assertEquals("重庆大队长主题火锅", rowText(loA, R.id.my_order_lv, 1, R.id.item_my_order_tv_shop_name));
		MyOrderDetailActivity loD = open(MyOrderDetailActivity.class, clickRow(loA, R.id.my_order_lv, 0));
		assertEquals("￥45", text(loD, R.id.my_order_tv_price));
		assertEquals(2, ((ListView) loD.findViewById(R.id.my_order_detail_lv)).getAdapter().getCount());
		assertTrue(text(loD, R.id.my_order_detail_tv_info).contains("订单编号：2014103000000001"));
		assertDials("02912345678", click(loD, R.id.my_order_detail_iv_shop_phone));
		SelectPayTypeActivity loP = open(SelectPayTypeActivity.class, click(loD, R.id.my_order_detail_btn_pay));
		assertEquals("名典咖啡语茶(高新四路店)", text(loP, R.id.select_pay_type_tv_shop_name));
		assertEquals("￥45", text(loP, R.id.select_pay_type_tv_cost));
		// The balance shown is 0.00, so confirming payment must fail with a toast.
		assertEquals("0.00", text(loP, R.id.select_pay_type_tv_balance));
		loP.findViewById(R.id.select_pay_type_btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		((DinnerApp) RuntimeEnvironment.getApplication()).getUserInfo().put("coin", "20.00");
		// Clicking pay again yields a new intent. The first SelectPayTypeActivity is simply left
		// open.
		loP = open(SelectPayTypeActivity.class, click(loD, R.id.my_order_detail_btn_pay));
		loP.findViewById(R.id.select_pay_type_btn_ok).performClick();
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		// The second attempt must show a different toast and leave no dialog still showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void myPickedFoodScanDetailViewShopAndCall() {
		MySelectFoodActivity loA = open(MySelectFoodActivity.class, null, null);
		assertEquals("拿铁咖啡、原味奶茶", rowText(loA, R.id.my_select_food_lv, 0, R.id.item_my_select_food_tv_foods));
		ListView loLv = (ListView) loA.findViewById(R.id.my_select_food_lv);
		// The scan button lives inside the row view built by the adapter. Clicking it must start
		// the ZXing CaptureActivity.
		loLv.getAdapter().getView(0, null, loLv).findViewById(R.id.item_my_select_food_tv_scan).performClick();
		assertOpens(CaptureActivity.class, shadowOf(loA).getNextStartedActivity());
		SelectFoodDetailActivity loD = open(SelectFoodDetailActivity.class, clickRow(loA, R.id.my_select_food_lv, 0));
		assertEquals("订单状态：待扫码", text(loD, R.id.select_food_detail_tv_status));
		assertDials("02912345678", click(loD, R.id.select_food_detail_iv_shop_phone));
		ShopDetailActivity loShop = open(ShopDetailActivity.class, click(loD, R.id.select_food_detail_ll_shop_name));
		assertEquals("名典咖啡语茶(高新四路店)", text(loShop, R.id.shop_detail_tv_name));
	}

	@Test
	public void favouritesCouponsAndRecharge() {
		MyFavourateActivity loF = open(MyFavourateActivity.class, null, null);
		ViewPager loVp = (ViewPager) loF.findViewById(R.id.my_favourate_vp);
		assertEquals(2, loVp.getAdapter().getCount());
		// Tapping the take-out tab moves the pager to page 1 and hides the dine-in tab's
		// underline.
		loF.findViewById(R.id.my_favourate_ll_tab_take_out).performClick();
		assertEquals(1, loVp.getCurrentItem());
		assertEquals(View.INVISIBLE, loF.findViewById(R.id.my_favourate_v_tab_line_dinner).getVisibility());
		MyGoodsCouponActivity loC = open(MyGoodsCouponActivity.class, null, null);
		loC.findViewById(R.id.my_goods_coupon_ll_tab_consume).performClick();
		assertEquals(View.VISIBLE, loC.findViewById(R.id.my_goods_coupon_rlv_consume).getVisibility());
		assertEquals(View.GONE, loC.findViewById(R.id.my_goods_coupon_rlv_input).getVisibility());
		RechargeGoodsCouponActivity loR = open(RechargeGoodsCouponActivity.class,
				click(loC, R.id.my_goods_coupon_tv_recharge));
		((TextView) loR.findViewById(R.id.recharge_goods_coupon_et_pwd)).setText("123456");
		loR.findViewById(R.id.recharge_goods_coupon_btn_recharge).performClick();
		// The six-digit password "123456" is refused with a toast.
		assertEquals("充值卡密码不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageLoadsBannerUrlAndGoesBack() {
		WebViewActivity loA = open(WebViewActivity.class, "url", "http://www.dinner.example/");
		assertEquals("http://www.dinner.example/", shadowOf((android.webkit.WebView) loA.findViewById(R.id.web_view_wv)).getLastLoadedUrl());
		loA.findViewById(R.id.web_view_ll_back).performClick();
		assertTrue(loA.isFinishing());
	}

	@Test
	public void takeOutConfirmAndPopularOpenByIntent() {
		TakeOutActivity loA = open(TakeOutActivity.class, null, null);
		assertEquals(20, ((ListView) loA.findViewById(R.id.take_out_rlv)).getAdapter().getCount());
		assertEquals("起送金额：40元", rowText(loA, R.id.take_out_rlv, 1, R.id.item_take_out_tv_min_cost));
		// Both screens open with no extras and must not finish straight away.
		assertFalse(open(ConfirmTOOrderActivity.class, null, null).isFinishing());
		assertFalse(open(PopularListActivity.class, null, null).isFinishing());
	}

	@Test
	public void scannerShowsTextOfQrImage() throws Exception {
		// Encodes a 200×200 QR code and copies it pixel by pixel into a bitmap, then writes it to
		// a temporary PNG.
		BitMatrix loM = new QRCodeWriter().encode("dinner-table-8", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap loBmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++) loBmp.setPixel(x, y, loM.get(x, y) ? Color.BLACK : Color.WHITE);
		File loFile = File.createTempFile("scan", ".png");
		try (FileOutputStream loOut = new FileOutputStream(loFile)) {
			loBmp.compress(Bitmap.CompressFormat.PNG, 100, loOut);
		}
		// The system property holds the PNG's path while CaptureActivity is opened. The assertion
		// then expects the decoded text as the first child of the content view.
		System.setProperty("dinner.scan.image", loFile.getPath());
		try {
			SelectFoodDetailActivity loD = open(SelectFoodDetailActivity.class,
					clickRow(open(MySelectFoodActivity.class, null, null), R.id.my_select_food_lv, 1));
			CaptureActivity loC = open(CaptureActivity.class, click(loD, R.id.select_food_detail_btn_scan));
			assertEquals("dinner-table-8", ((TextView) ((android.view.ViewGroup) loC.findViewById(android.R.id.content)).getChildAt(0)).getText());
		} finally {
			// Clears the property and deletes the file even when an assertion fails, so later
			// tests never see this image.
			System.clearProperty("dinner.scan.image");
			loFile.delete();
		}
	}
}
