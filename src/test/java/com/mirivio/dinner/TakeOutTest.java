/*
 * Drives the take-out flow end to end under Robolectric against the local DinnerServer that each
 * test starts: home screen and city choice, the dish menu and cart, order placement, address book,
 * payment and the order list. Screens are opened by taking the Intent the previous screen started
 * and building that activity from it, and results are handed back by hand with openForResult and
 * returnTo. Because server replies arrive on other threads, nearly every action is followed by
 * settle, which waits until no loading dialog still shows. Login state, the cart database, stored
 * config and the app's cached shop and user info live in the shared Application, so helpers and
 * tests go through RuntimeEnvironment.getApplication().
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirivio.dinner.adapter.MyTakeOutAdapter;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.ZhiFuBao;
import com.mirivio.dinner.db.DBMotherDishCart;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.network.HttpSession;
import com.mirivio.dinner.network.JSONParser;
import com.mirivio.dinner.server.DinnerServer;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeOutTest {
	/**
	 * Started fresh for every test and stopped in tearDown, so no orders, users or addresses carry
	 * over between tests.
	 */
	private DinnerServer moServer;

	/**
	 * The location property set here is what the app reads as the located city; tests that need
	 * another city clear it or store one in config.
	 */
	@Before
	public void setUp() {
		moServer = TestServer.start();
		System.setProperty("dinner.location.city", "西安市");
	}

	@After
	public void tearDown() {
		// Also turns test payment back off and clears both location properties, because they are
		// process-wide and would leak into the next test.
		moServer.stop();
		ZhiFuBao.setPayForTest(false);
		System.clearProperty("dinner.location.city");
		System.clearProperty("dinner.location.addr");
	}

	/**
	 * Idles the main looper until every shown dialog is closed, failing after 10 s, so a screen
	 * whose loading dialog never closes makes the test fail here.
	 */
	private static void settle() {
		TestServer.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static String text(Activity poActivity, int piId) {
		return text(poActivity.getWindow().getDecorView(), piId);
	}

	/**
	 * Takes a root View rather than an Activity so rows built by an adapter can be read the same
	 * way.
	 */
	private static String text(View poView, int piId) {
		return ((TextView) poView.findViewById(piId)).getText().toString();
	}

	private static void type(Activity poActivity, int piId, String psText) {
		((TextView) poActivity.findViewById(piId)).setText(psText);
	}

	/**
	 * Consumes the Intent from the activity's started-activity queue, so calling it twice returns
	 * the next one, or null once the queue is empty.
	 */
	private static Intent next(Activity poActivity) {
		return shadowOf(poActivity).getNextStartedActivity();
	}

	private static void click(Activity poActivity, int piId) {
		poActivity.findViewById(piId).performClick();
	}

	@Test
	public void homeShowsStoredCityAndItsShopAndOpensScreens() {
		// With the location property cleared, nothing overrides the stored config city, so the
		// screen must show that stored city.
		System.clearProperty("dinner.location.city");
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", "北京");
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		settle();
		assertEquals("北京", text(loMain, R.id.home_page_tv_locale));
		Map<String, String> lmShop = ((DinnerApp) loMain.getApplication()).getMotherShop();
		assertEquals("母菜坊北京店", lmShop.get("name"));
		// A downward drag on the scroll view shows the refresh header, which is gone again after
		// one more second of looper time.
		pull(loMain.findViewById(R.id.home_page_sv));
		assertEquals(View.VISIBLE, loMain.findViewById(R.id.home_page_rl_refresh).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, loMain.findViewById(R.id.home_page_rl_refresh).getVisibility());
		click(loMain, R.id.home_page_ll_take_out);
		assertEquals(lmShop, next(loMain).getSerializableExtra("shop"));
		type(loMain, R.id.home_page_et_search, "面");
		click(loMain, R.id.home_page_iv_search);
		assertEquals("面", next(loMain).getStringExtra("search"));
		ViewPager loVp = (ViewPager) loMain.findViewById(R.id.home_page_vp_banner);
		loVp.getChildAt(0).performClick();
		assertEquals(WebViewActivity.class.getName(), next(loMain).getComponent().getClassName());
		ListView loLv = (ListView) loMain.findViewById(R.id.home_page_lv_polular);
		// The first three rows of the popular list each open the screen at the same index in this
		// array.
		Class<?>[] laScreens = { SecondRobActivity.class, DaRenActivity.class, ShopVideoActivity.class };
		for (int i = 0; i < 3; i++) {
			loLv.performItemClick(null, i, i);
			assertEquals(laScreens[i].getName(), next(loMain).getComponent().getClassName());
		}
	}

	/**
	 * Checks the first child of the first group before clicking, so a changed city list fails here
	 * rather than silently picking another city. The packed group/child position is turned into a
	 * flat list position because performItemClick takes flat positions; the returned activity
	 * still holds the result that returnTo passes back.
	 */
	private static CityListActivity pickCity(Activity poFrom, int piGroup, int piChild) {
		CityListActivity loCities = openForResult(poFrom, CityListActivity.class);
		ExpandableListView loElv = (ExpandableListView) loCities.findViewById(R.id.city_list_elv);
		assertEquals("西安", loElv.getExpandableListAdapter().getChild(0, 0));
		loElv.performItemClick(null, loElv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(piGroup, piChild)), 0);
		return loCities;
	}

	/**
	 * The stored config says one city while the location property from setUp says another; the
	 * screen ends on the located city without its suffix, and settle proves every loading dialog
	 * was closed along the way.
	 */
	@Test
	public void locatedCityOtherThanStoredClosesEveryLoadingDialog() {
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", "北京");
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		settle();
		assertEquals("西安", text(loMain, R.id.home_page_tv_locale));
	}

	@Test
	public void pickedCityReloadsHomeShopAndUnsupportedFallsBack() {
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		settle();
		assertEquals("西安", text(loMain, R.id.home_page_tv_locale));
		assertEquals("母菜坊西安店", ((DinnerApp) loMain.getApplication()).getMotherShop().get("name"));
		click(loMain, R.id.home_page_ll_locale);
		// Group 3, child 0 of the city list; the app's shop must follow the chosen city once the
		// reload settles.
		returnTo(pickCity(loMain, 3, 0), loMain);
		settle();
		assertEquals("广州", text(loMain, R.id.home_page_tv_locale));
		assertEquals("母菜坊广州店", ((DinnerApp) loMain.getApplication()).getMotherShop().get("name"));
		click(loMain, R.id.home_page_ll_locale);
		// Group 1, child 1 is a city the test expects to be refused with a toast, while the config
		// city and shop still follow the pick.
		returnTo(pickCity(loMain, 1, 1), loMain);
		settle();
		assertEquals("您选择的城市尚未开通同城吃货", ShadowToast.getTextOfLatestToast());
		assertEquals("重庆", Utils.getCfg(loMain, "city"));
		assertEquals("母菜坊重庆店", ((DinnerApp) loMain.getApplication()).getMotherShop().get("name"));
	}

	/**
	 * The city is stored before the activity is built, so the menu loads the shop of that city on
	 * creation.
	 */
	private static ActivityController<SelectFoodActivity> openMenu(String psCity) {
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", psCity);
		ActivityController<SelectFoodActivity> loMenu = Robolectric.buildActivity(SelectFoodActivity.class).setup();
		settle();
		return loMenu;
	}

	/**
	 * Builds the child row fresh from the adapter with no recycled view, so the returned View
	 * reflects the adapter's current data, not a row already on screen.
	 */
	private static View dish(SelectFoodActivity poMenu, int piGroup, int piChild) {
		ExpandableListView loElv = (ExpandableListView) poMenu.findViewById(R.id.select_food_elv_food);
		return loElv.getExpandableListAdapter().getChildView(piGroup, piChild, false, null, loElv);
	}

	@Test
	public void menuFillsCartAndOrdersAfterLogin() throws Exception {
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", "北京");
		// This test opens the menu itself instead of using openMenu, because it must pause and
		// restart the controller before settle.
		ActivityController<SelectFoodActivity> loCtl = Robolectric.buildActivity(SelectFoodActivity.class).setup();
		// Stopped and restarted while loading: two loads run, and both replies come in.
		loCtl.pause().stop().restart().start().resume();
		settle();
		// The second reply may arrive after settle sees no dialog; the sleep and a further idle
		// let it be handled before anything is checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		SelectFoodActivity loMenu = loCtl.get();
		assertEquals("我要叫外卖", text(loMenu, R.id.select_food_tv_title));
		assertEquals("满20元起送", text(loMenu, R.id.select_food_mtv_notice));
		assertEquals(View.GONE, loMenu.findViewById(R.id.select_food_ll_cart).getVisibility());
		// Group 2, child 0 is the fried rice priced 12: one added gives a cost of 12.0 and the
		// submit button shows the 8.00 still missing to the minimum of 20 (20 − 12).
		View loRice = dish(loMenu, 2, 0);
		loRice.findViewById(R.id.child_item_foods_btn_add).performClick();
		assertEquals("￥12.0", text(loMenu, R.id.select_food_tv_cost));
		assertEquals("还差￥8.00", text(loMenu, R.id.select_food_btn_submit));
		assertFalse(loMenu.findViewById(R.id.select_food_btn_submit).isClickable());
		loRice.performClick();
		// Clicking the row started the dish detail; its add button adds one more and finishes the
		// screen.
		DishDetailActivity loDish = Robolectric.buildActivity(DishDetailActivity.class, next(loMenu)).setup().get();
		assertEquals("蛋炒饭", text(loDish, R.id.dish_detail_tv_name));
		click(loDish, R.id.dish_detail_btn_add);
		assertTrue(loDish.isFinishing());
		// Resuming the menu must pick up the count added on the detail screen: 2 rice, 24.00, and
		// the submit button no longer shows a shortfall.
		loCtl.pause().stop().restart().resume();
		settle();
		assertEquals("2", ((TextView) dish(loMenu, 2, 0).findViewById(R.id.child_item_foods_tv_count)).getText());
		assertEquals("选好了", text(loMenu, R.id.select_food_btn_submit));
		click(loMenu, R.id.select_food_ll_cart);
		assertEquals("￥24.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cart_tv_cost)).getText());
		ShadowDialog.getLatestDialog().dismiss();
		click(loMenu, R.id.select_food_btn_submit);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), next(loMenu).getComponent().getClassName());
		// Logs in behind the app's back; the second submit then starts the next screen with the
		// order, whose cost is 2 × 12.
		TestServer.login(moServer, "13800000001", "123456");
		click(loMenu, R.id.select_food_btn_submit);
		Map<String, Object> lmOrder = (Map<String, Object>) next(loMenu).getSerializableExtra("order");
		assertEquals("24.0", lmOrder.get("cost"));
		assertEquals("2", ((List<Map<String, String>>) lmOrder.get("order_items")).get(0).get("count"));
	}

	/**
	 * Needs a logged-in user, or submit starts the login screen instead of the order detail. The
	 * rice row is rebuilt before each click so every click hits the current adapter data.
	 */
	private static Intent orderFromMenu(String psCity, int piRice) {
		SelectFoodActivity loMenu = openMenu(psCity).get();
		for (int i = 0; i < piRice; i++) dish(loMenu, 2, 0).findViewById(R.id.child_item_foods_btn_add).performClick();
		loMenu.findViewById(R.id.select_food_btn_submit).performClick();
		return next(loMenu);
	}

	/**
	 * Reads the logged-in user's orders straight from the server, parsing each order_items array
	 * into nested maps; index 0 is the order the tests treat as newest.
	 */
	private static List<Map<String, Object>> serverOrders(String psSession) throws Exception {
		return JSONParser.parseMultiInMulti(HttpSession.readContent(new HttpSession(10000, 10000).get(
				Consts.SERVER + "mother_dish_orders/app_list?session_id=" + psSession)), new String[] { "order_items" });
	}

	/**
	 * Returns the server id of the new address, which tests compare with the receive_address_id
	 * stored on an order.
	 */
	private static String addAddr(String psSession, String psName) throws Exception {
		return TestServer.post("receive_addresses/app_add", "session_id", psSession, "city", "北京", "name", psName,
				"telephone", "13800000001", "address", psName + "家").get("id");
	}

	@Test
	public void orderGoesToChosenAddressAndEmptiesCart() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		addAddr(lsSession, "张三");
		String lsSecond = addAddr(lsSession, "李四");
		// Two rice, so the order totals 24.00.
		Intent loOrder = orderFromMenu("北京", 2);
		((DinnerApp) RuntimeEnvironment.getApplication()).setMotherShop(
				(Map<String, String>) ((Map<String, Object>) loOrder.getSerializableExtra("order")).get("shop"));
		TakeOutDetailActivity loDetail = Robolectric.buildActivity(TakeOutDetailActivity.class, loOrder).setup().get();
		settle();
		assertEquals("订单状态：未下单", text(loDetail, R.id.take_out_detail_tv_status));
		// With no choice made yet, the first address added is the one shown.
		assertEquals("张三  13800000001\n张三家", text(loDetail, R.id.take_out_detail_tv_address));
		click(loDetail, R.id.take_out_detail_ll_call);
		assertEquals("tel:010-88880001", next(loDetail).getDataString());
		click(loDetail, R.id.take_out_detail_ll_address);
		TakeOutAddrActivity loBook = openForResult(loDetail, TakeOutAddrActivity.class);
		settle();
		((ListView) loBook.findViewById(R.id.take_out_addr_lv)).performItemClick(null, 1, 1);
		returnTo(loBook, loDetail);
		((Spinner) loDetail.findViewById(R.id.take_out_detail_sp_send_time)).setSelection(2);
		type(loDetail, R.id.take_out_detail_et_remark, "少辣");
		click(loDetail, R.id.take_out_detail_btn_pay);
		settle();
		assertEquals(SelectPayTypeActivity.class.getName(), shadowOf(loDetail).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("订单状态：未支付", text(loDetail, R.id.take_out_detail_tv_status));
		assertEquals(View.VISIBLE, loDetail.findViewById(R.id.take_out_detail_tv_time).getVisibility());
		// Placing the order empties the cart of shop -1, the shop key this test's menu used.
		assertTrue(new DBMotherDishCart(loDetail).getDishes("-1").isEmpty());
		Map<String, Object> lmOrder = serverOrders(lsSession).get(0);
		assertEquals("24.00", lmOrder.get("cost"));
		assertEquals(lsSecond, lmOrder.get("receive_address_id"));
		assertEquals("12:00", lmOrder.get("wish_send_time"));
		assertEquals("少辣", lmOrder.get("remark"));
		assertEquals("2", ((List<Map<String, String>>) lmOrder.get("order_items")).get(0).get("count"));
		// Reopens the detail from the order as the server returns it, to show that the chosen
		// address, not the first one, was saved.
		loDetail = Robolectric.buildActivity(TakeOutDetailActivity.class, new Intent().putExtra("order", (Serializable) lmOrder)).setup().get();
		settle();
		assertEquals("订单状态：未支付", text(loDetail, R.id.take_out_detail_tv_status));
		assertEquals("李四  13800000001\n李四家", text(loDetail, R.id.take_out_detail_tv_address));
		click(loDetail, R.id.take_out_detail_ll_call);
		assertEquals("tel:010-88880001", next(loDetail).getDataString());
	}

	/**
	 * Only peeks at the request, leaving it queued so returnTo can later take it and answer it;
	 * the class check fails early if the click started a different screen.
	 */
	private static <T extends Activity> T openForResult(Activity poFrom, Class<T> poClass) {
		Intent loAsk = shadowOf(poFrom).peekNextStartedActivityForResult().intent;
		assertEquals(poClass.getName(), loAsk.getComponent().getClassName());
		return Robolectric.buildActivity(poClass, loAsk).setup().get();
	}

	/**
	 * Pops the oldest pending request of poTo and delivers poFrom's result code and Intent for it,
	 * so it must follow the openForResult that left that request queued.
	 */
	private static void returnTo(Activity poFrom, Activity poTo) {
		shadowOf(poTo).receiveResult(shadowOf(poTo).getNextStartedActivityForResult().intent,
				shadowOf(poFrom).getResultCode(), shadowOf(poFrom).getResultIntent());
	}

	@Test
	public void addressBookAddsEditsAndPrefillsLocatedAddress() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		addAddr(lsSession, "张三");
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", "北京");
		TakeOutAddrActivity loBook = Robolectric.setupActivity(TakeOutAddrActivity.class);
		settle();
		ListView loLv = (ListView) loBook.findViewById(R.id.take_out_addr_lv);
		click(loBook, R.id.take_out_addr_ll_add_addr);
		NewTakeOutAddrActivity loNew = openForResult(loBook, NewTakeOutAddrActivity.class);
		type(loNew, R.id.new_take_out_addr_et_linkman, "王五");
		type(loNew, R.id.new_take_out_addr_et_phone, "13900000002");
		click(loNew, R.id.new_take_out_addr_tv_save);
		assertEquals("请选择所在城市", ShadowToast.getTextOfLatestToast());
		click(loNew, R.id.new_take_out_addr_tv_city);
		returnTo(pickCity(loNew, 1, 0), loNew);
		type(loNew, R.id.new_take_out_addr_et_minute, "朝阳路1号");
		click(loNew, R.id.new_take_out_addr_tv_save);
		settle();
		returnTo(loNew, loBook);
		settle();
		assertEquals(2, loLv.getCount());
		Map<String, String> lmNew = (Map<String, String>) loLv.getItemAtPosition(1);
		assertEquals("王五 北京 朝阳路1号", lmNew.get("name") + " " + lmNew.get("city") + " " + lmNew.get("address"));
		loLv.performItemClick(null, 1, 1);
		EditTakeOutAddrActivity loEdit = openForResult(loBook, EditTakeOutAddrActivity.class);
		assertEquals("13900000002", text(loEdit, R.id.edit_take_out_addr_et_phone));
		type(loEdit, R.id.edit_take_out_addr_et_minute, "朝阳路2号");
		click(loEdit, R.id.edit_take_out_addr_tv_save);
		settle();
		returnTo(loEdit, loBook);
		settle();
		assertEquals("朝阳路2号", ((Map<String, String>) loLv.getItemAtPosition(1)).get("address"));
		System.setProperty("dinner.location.addr", "雁塔区小寨路1号");
		click(loBook, R.id.take_out_addr_ll_orientation);
		shadowOf(Looper.getMainLooper()).idle();
		loNew = openForResult(loBook, NewTakeOutAddrActivity.class);
		assertEquals("西安", text(loNew, R.id.new_take_out_addr_tv_city));
		assertEquals("雁塔区小寨路1号", text(loNew, R.id.new_take_out_addr_et_minute));
	}

	/** A logged-in user with coin, an address and the detail screen of a new order of piRice fried rice in 北京. */
	private TakeOutDetailActivity placedOrder(String psCoin, int piRice) throws Exception {
		// The user, the coin recharge and the address are all created on the server before the
		// menu is opened, so the order can be placed at once.
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		// Skipped when psCoin is null. The new balance is also written into the app's cached user
		// info, which the pay screen reads.
		if (psCoin != null) ((DinnerApp) RuntimeEnvironment.getApplication()).getUserInfo().put("coin",
				TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", psCoin).get("coin"));
		addAddr(lsSession, "张三");
		TakeOutDetailActivity loDetail = Robolectric.buildActivity(TakeOutDetailActivity.class, orderFromMenu("北京", piRice)).setup().get();
		settle();
		// The first pay click places the order; on success it starts the pay-type screen for a
		// result.
		click(loDetail, R.id.take_out_detail_btn_pay);
		settle();
		return loDetail;
	}

	@Test
	public void coinCoveringTheOrderPaysIt() throws Exception {
		TakeOutDetailActivity loDetail = placedOrder("50", 2);
		SelectPayTypeActivity loPay = openForResult(loDetail, SelectPayTypeActivity.class);
		// Cost 24.0 against a balance of 50.00 leaves 0.00 to pay by money.
		assertEquals("￥24.0 50.00 ￥0.00", text(loPay, R.id.select_pay_type_tv_cost) + " "
				+ text(loPay, R.id.select_pay_type_tv_balance) + " " + text(loPay, R.id.select_pay_type_tv_need_cost));
		click(loPay, R.id.select_pay_type_btn_ok);
		settle();
		returnTo(loPay, loDetail);
		settle();
		assertEquals("订单状态：已支付", text(loDetail, R.id.take_out_detail_tv_status));
		assertEquals(View.GONE, loDetail.findViewById(R.id.take_out_detail_rl_pay).getVisibility());
		Map<String, Object> lmOrder = serverOrders(Utils.getSessionId(loDetail)).get(0);
		assertEquals("2 24.00", lmOrder.get("status") + " " + lmOrder.get("coin_paid"));
		// The server keeps 50 − 24 = 26.00 coin after paying with coin alone.
		assertEquals("26.00", TestServer.post("users/app_user_info", "session_id", Utils.getSessionId(loDetail)).get("coin"));
	}

	@Test
	public void unpaidRestLeavesOrderUnpaidAndTooLittleCoinIsRefused() throws Exception {
		TakeOutDetailActivity loDetail = placedOrder("10", 2);
		SelectPayTypeActivity loPay = openForResult(loDetail, SelectPayTypeActivity.class);
		// Balance 10 against cost 24 leaves 14.00 to pay by money.
		assertEquals("￥14.00", text(loPay, R.id.select_pay_type_tv_need_cost));
		click(loPay, R.id.select_pay_type_btn_ok);
		settle();
		// Test payment is off, so the money part fails; the server still records the coin part, so
		// the order stays in status 1 with 10.00 coin paid.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		click(loPay, R.id.select_pay_type_btn_ok);
		settle();
		// The second try is refused for the coin balance, and the pay screen stays open.
		assertEquals("同币余额不足", ShadowToast.getTextOfLatestToast());
		assertFalse(loPay.isFinishing());
		Map<String, Object> lmOrder = serverOrders(Utils.getSessionId(loDetail)).get(0);
		assertEquals("1 10.00", lmOrder.get("status") + " " + lmOrder.get("coin_paid"));
	}

	@Test
	public void coinAndMoneyPayToTheCentAndARefusedPaidStateIsReported() throws Exception {
		TakeOutDetailActivity loDetail = placedOrder("11", 2);
		((DinnerApp) RuntimeEnvironment.getApplication()).getUserInfo().put("coin", "10.10");
		SelectPayTypeActivity loPay = openForResult(loDetail, SelectPayTypeActivity.class);
		assertEquals("￥13.90", text(loPay, R.id.select_pay_type_tv_need_cost));
		ZhiFuBao.setPayForTest(true);
		click(loPay, R.id.select_pay_type_btn_ok);
		settle();
		assertEquals("13.90", shadowOf(loPay).getResultIntent().getStringExtra("pay_money"));
		// Replaces the stored session with one the server does not know, so the paid-state request
		// sent after the result is refused and the app asks for login again.
		new DBUser(loDetail).userLogin("13800000001", "123456", "expired");
		returnTo(loPay, loDetail);
		settle();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals("订单状态：未支付", text(loDetail, R.id.take_out_detail_tv_status));
	}

	/**
	 * Places orders straight through the server, each for one rabbit dish of 38.00 to one new
	 * address, and returns their ids in the order they were created.
	 */
	private static String[] orderRabbits(String psSession, int piOrders) throws Exception {
		String lsAddr = addAddr(psSession, "张三");
		String[] laIds = new String[piOrders];
		for (int i = 0; i < piOrders; i++) laIds[i] = TestServer.post("mother_dish_orders/app_add", "session_id", psSession,
				"order_items", "1,1", "receive_address_id", lsAddr, "wish_send_time", "立即送出", "remark", "").get("id");
		return laIds;
	}

	private static MyTakeOutAdapter myOrders(Activity poMine) {
		settle();
		ListView loLv = (ListView) poMine.findViewById(R.id.my_take_out_lv);
		ListAdapter loAd = loLv.getAdapter();
		// The list may have a header or footer view, in which case ListView wraps the app's
		// adapter; it is unwrapped to reach MyTakeOutAdapter either way.
		return (MyTakeOutAdapter) (loAd instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) loAd).getWrappedAdapter() : loAd);
	}

	/**
	 * Sends a touch down at y 0 and moves to 120, 120 and 500, idling the main looper for one
	 * second before each event so anything the list posted runs between touches.
	 */
	private static void pull(View poList) {
		int[] laY = { 0, 120, 120, 500 };
		for (int i = 0; i < laY.length; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			poList.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, laY[i], 0));
		}
	}

	private static String status(String psSession, int piNewest) throws Exception {
		return (String) serverOrders(psSession).get(piNewest).get("status");
	}

	@Test
	public void myTakeOutLoadsMoreCancelsPaysAndOpensOrders() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		// 21 orders is one more than the first page of 20, so scrolling to the end must load
		// exactly one more.
		orderRabbits(lsSession, 21);
		MyTakeOutActivity loMine = Robolectric.setupActivity(MyTakeOutActivity.class);
		MyTakeOutAdapter loAd = myOrders(loMine);
		assertEquals(20, loAd.getCount());
		ListView loLv = (ListView) loMine.findViewById(R.id.my_take_out_lv);
		loLv.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		TestServer.waitUntil(() -> loAd.getCount() == 21);
		View loRow = loAd.getView(0, null, loLv);
		assertEquals("璧山手撕兔 ￥38.00", text(loRow, R.id.item_my_take_out_tv_foods) + " " + text(loRow, R.id.item_my_take_out_tv_cost));
		loRow.findViewById(R.id.item_my_take_out_tv_remove).performClick();
		settle();
		assertEquals("已取消", text(loAd.getView(0, null, loLv), R.id.item_my_take_out_tv_status));
		// The row shows the cancelled text and the server holds status 5 for the newest order.
		assertEquals("5", status(lsSession, 0));
		ZhiFuBao.setPayForTest(true);
		loAd.getView(1, null, loLv).findViewById(R.id.item_my_take_out_tv_pay).performClick();
		SelectPayTypeActivity loPay = openForResult(loMine, SelectPayTypeActivity.class);
		click(loPay, R.id.select_pay_type_btn_ok);
		shadowOf(Looper.getMainLooper()).idle();
		returnTo(loPay, loMine);
		settle();
		// Test payment makes the whole 38.00 go in money.
		assertEquals("已支付", text(loAd.getView(1, null, loLv), R.id.item_my_take_out_tv_status));
		assertEquals("38.00", serverOrders(lsSession).get(1).get("money_paid"));
		loLv.performItemClick(null, 2, 2);
		TakeOutDetailActivity loDetail = openForResult(loMine, TakeOutDetailActivity.class);
		settle();
		assertEquals("订单状态：未支付", text(loDetail, R.id.take_out_detail_tv_status));
		// Cancels row 2 on the server only; pulling the list from the top must reload it and show
		// the new status.
		TestServer.post("mother_dish_orders/app_cancel", "session_id", lsSession, "id", (String) ((Map) loAd.getItem(2)).get("id"));
		loLv.setSelection(0);
		pull(loLv);
		TestServer.waitUntil(() -> "5".equals(((Map) loAd.getItem(2)).get("status")));
		// The refresh reloads the first page, so the count is back to 20 rather than 21.
		assertEquals(20, loAd.getCount());
	}

	@Test
	public void cancellingAnOrderPaidMeanwhileIsRefused() throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		String lsId = orderRabbits(lsSession, 1)[0];
		MyTakeOutActivity loMine = Robolectric.setupActivity(MyTakeOutActivity.class);
		MyTakeOutAdapter loAd = myOrders(loMine);
		// Marks the order paid on the server after the list was loaded, so the row still offers
		// cancel.
		TestServer.post("mother_dish_orders/app_set_paid", "session_id", lsSession, "id", lsId, "money", "38");
		loAd.getView(0, null, null).findViewById(R.id.item_my_take_out_tv_remove).performClick();
		settle();
		assertEquals("订单当前状态不能取消", ShadowToast.getTextOfLatestToast());
		assertEquals("2", status(lsSession, 0));
	}

	@Test
	public void cartCountsEachDishOfTheShopUntilEmptied() {
		DBMotherDishCart loCart = new DBMotherDishCart(RuntimeEnvironment.getApplication());
		// Shop -1 gets dish 5 twice and dish 3 once; taking one of each away leaves dish 5 with
		// count 1 and no row for dish 3, whose count fell to zero.
		loCart.increaseDish("-1", "5");
		loCart.increaseDish("-1", "5");
		loCart.increaseDish("-1", "3");
		loCart.decreaseDish("-1", "3");
		loCart.decreaseDish("-1", "5");
		loCart.increaseDish("-2", "7");
		List<Map<String, String>> llDishes = loCart.getDishes("-1");
		assertEquals(1, llDishes.size());
		assertEquals("5 1", llDishes.get(0).get("id") + " " + llDishes.get(0).get("count"));
		// Deleting shop -1 removes only that shop's dishes; shop -2 keeps its one row.
		loCart.deleteShop("-1");
		assertTrue(loCart.getDishes("-1").isEmpty());
		assertEquals(1, loCart.getDishes("-2").size());
	}

	@Test
	public void orderBelowTheMinimumIsRefusedAndCartKept() throws Exception {
		// One rice costs 12, below the minimum of 20, so the pay click is refused: no order on the
		// server and the cart still holds the dish.
		TakeOutDetailActivity loDetail = placedOrder(null, 1);
		assertEquals("未达到起送金额￥20.00", ShadowToast.getTextOfLatestToast());
		assertEquals("订单状态：未下单", text(loDetail, R.id.take_out_detail_tv_status));
		assertEquals(1, new DBMotherDishCart(loDetail).getDishes("-1").size());
		assertTrue(serverOrders(Utils.getSessionId(loDetail)).isEmpty());
	}
}
