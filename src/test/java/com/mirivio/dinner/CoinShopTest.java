/*
 * Runs the coin shop screens against a fresh DinnerServer per test. Users, addresses, orders and
 * shipping are seeded through TestServer.post and the server's own methods, and the cart through
 * DBCoinGoodsCart. Activities are built directly from the intent a previous screen started, taken
 * by next(), and results are fed back with receiveResult. Expected sums follow from the server's
 * prices: goods 1 costs 120 and goods 2 costs 60, so one of goods 1 and two of goods 2 come to
 * 240.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirivio.dinner.adapter.CommentsAdapter;
import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.server.DinnerServer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coin shop: goods list and detail, cart and order, an order, my orders, comments, chat. */
@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {
	private DinnerServer moServer;

	@Before
	public void setUp() {
		moServer = TestServer.start();
	}

	@After
	public void tearDown() {
		moServer.stop();
	}

	private static <T extends Activity> T open(Class<T> poClass, Intent poIntent) {
		// Builds and resumes the activity with poIntent without any starting screen, so the caller
		// must set every extra.
		return Robolectric.buildActivity(poClass, poIntent).setup().get();
	}

	private static String text(Activity poActivity, int piId) {
		return ((TextView) poActivity.findViewById(piId)).getText().toString();
	}

	private static Intent next(Activity poActivity, Class<?> poClass) {
		// Takes the next started intent off the queue and fails if it targets another class, so
		// each call consumes one start.
		Intent loIntent = shadowOf(poActivity).getNextStartedActivity();
		assertEquals(poClass.getName(), loIntent.getComponent().getClassName());
		return loIntent;
	}

	private static DBCoinGoodsCart cart() {
		// A new helper on the application context on each call; the tests expect each instance to
		// see the cart the activities changed.
		return new DBCoinGoodsCart(RuntimeEnvironment.getApplication());
	}

	/** A logged-in user with the coin given and one receive address; returns the session. */
	private String user(String psCoin) throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		// A null psCoin skips the recharge, leaving no coin, which is enough for a test that only
		// needs a login.
		if (psCoin != null) TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", psCoin);
		// This is the user's first address on a fresh server, which sentOrder refers to as id 1.
		TestServer.post("receive_addresses/app_add", "session_id", lsSession, "city", "北京", "name", "张三",
				"telephone", "13800000001", "address", "长安街1号");
		return lsSession;
	}

	private static Map<String, String> info(String psSession) throws Exception {
		return TestServer.post("users/app_user_info", "session_id", psSession);
	}

	private static Map<String, String> goods(String psId) throws Exception {
		return TestServer.post("coin_goods/app_info", "id", psId);
	}

	private static CoinGoodsCartActivity openCart(int piRows) {
		CoinGoodsCartActivity loActivity = open(CoinGoodsCartActivity.class, new Intent());
		ListView loLv = (ListView) loActivity.findViewById(R.id.coin_goods_cart_lv);
		// Counts laid-out child views rather than adapter items, so later getChildAt calls find
		// every row.
		TestServer.waitUntil(() -> loLv.getAdapter() != null && loLv.getChildCount() == piRows);
		return loActivity;
	}

	@Test
	public void goodsListShowsStockAndOpensDetailAndCart() {
		// One of goods 2 in the cart makes the cart badge read 1.
		cart().increaseGoods("2");
		CoinGoodsActivity loActivity = open(CoinGoodsActivity.class, new Intent());
		ListView loLv = (ListView) loActivity.findViewById(R.id.coin_goods_rlv);
		TestServer.waitUntil(() -> loLv.getAdapter().getCount() > 0);
		assertEquals(3, loLv.getAdapter().getCount());
		assertEquals("1", text(loActivity, R.id.coin_goods_tv_cart_count));
		@SuppressWarnings("unchecked")
		Map<String, String> lmLast = (Map<String, String>) loLv.getAdapter().getItem(0);
		assertEquals("竹筷礼盒", lmLast.get("name"));
		assertEquals("库存不足", ((TextView) loLv.getAdapter().getView(0, null, loLv)
				.findViewById(R.id.item_coin_goods_tv_store_count)).getText().toString());
		// Loading again must not add rows: the footer goes and the count stays 3.
		loActivity.startLoad();
		TestServer.waitUntil(() -> loLv.getFooterViewsCount() == 0 && loLv.getAdapter().getCount() == 3);
		// Position 2 holds goods 1, whose id reaches the detail screen as goods_id.
		loLv.performItemClick(null, 2, 2);
		assertEquals("1", next(loActivity, CoinGoodsDetailActivity.class).getStringExtra("goods_id"));
		loActivity.findViewById(R.id.coin_goods_rl_cart).performClick();
		next(loActivity, CoinGoodsCartActivity.class);
	}

	@Test
	public void detailShowsGoodsAndAddsToCartWithinStock() {
		CoinGoodsDetailActivity loActivity = open(CoinGoodsDetailActivity.class, new Intent().putExtra("goods_id", "1"));
		TestServer.waitUntil(() -> ((ViewPager) loActivity.findViewById(R.id.coin_goods_detail_vp_imgs)).getAdapter() != null);
		assertEquals("1/2", text(loActivity, R.id.coin_goods_detail_tv_img_index));
		assertEquals("库存量:20", text(loActivity, R.id.coin_goods_detail_tv_store_count));
		assertEquals("评价(0)", text(loActivity, R.id.coin_goods_detail_tv_comment_times));
		// With 19 already in the cart, one click reaches the stock of 20 and a second click is
		// refused, so the count stays 20.
		for (int i = 0; i < 19; i++) cart().increaseGoods("1");
		loActivity.findViewById(R.id.coin_goods_detail_btn_add_to_cart).performClick();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		loActivity.findViewById(R.id.coin_goods_detail_btn_add_to_cart).performClick();
		assertEquals("亲，该商品库存量不够了哦", ShadowToast.getTextOfLatestToast());
		assertEquals(20, cart().getGoodsCount("1"));
		loActivity.findViewById(R.id.coin_goods_detail_ll_comment_header).performClick();
		assertEquals("1", ((Map<?, ?>) next(loActivity, ShowAllCommentActivity.class).getSerializableExtra("object")).get("comment_type"));
		loActivity.findViewById(R.id.coin_goods_detail_btn_buy).performClick();
		next(loActivity, CoinGoodsCartActivity.class);
		cart().clear();
		// Goods 3 has no stock, so adding is disabled, and with the cart just cleared, Buy toasts
		// instead of opening the cart.
		CoinGoodsDetailActivity loSoldOut = open(CoinGoodsDetailActivity.class, new Intent().putExtra("goods_id", "3"));
		TestServer.waitUntil(() -> text(loSoldOut, R.id.coin_goods_detail_tv_store_count).equals("库存不足"));
		assertFalse(loSoldOut.findViewById(R.id.coin_goods_detail_btn_add_to_cart).isEnabled());
		loSoldOut.findViewById(R.id.coin_goods_detail_btn_buy).performClick();
		assertEquals("亲，购物车是空的，先逛逛吧！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(loSoldOut).getNextStartedActivity());
	}

	@Test
	public void chatOpensFromTheDetailForALoggedInUser() throws Exception {
		CoinGoodsDetailActivity loActivity = open(CoinGoodsDetailActivity.class, new Intent().putExtra("goods_id", "1"));
		loActivity.findViewById(R.id.coin_goods_detail_ll_chat_online).performClick();
		assertEquals("登录后才能咨询哦", ShadowToast.getTextOfLatestToast());
		// A login behind the UI is enough for the next chat click to open ChatActivity without
		// rebuilding the detail screen.
		user(null);
		loActivity.findViewById(R.id.coin_goods_detail_ll_chat_online).performClick();
		ChatActivity loChat = open(ChatActivity.class, next(loActivity, ChatActivity.class));
		ListView loLv = (ListView) loChat.findViewById(R.id.chat_rlv);
		// The chat list starts with four entries: the first row holds text and the second holds an
		// image.
		assertEquals(4, loLv.getAdapter().getCount());
		assertTrue(((ViewGroup) loLv.getAdapter().getView(0, null, loLv)).getChildAt(0) instanceof TextView);
		assertTrue(((ViewGroup) loLv.getAdapter().getView(1, null, loLv)).getChildAt(0) instanceof ImageView);
	}

	/** An order of goods 1 ×1 and 2 ×2 by the user, sent by the shop; returns its id. */
	private String sentOrder(String psSession) throws Exception {
		// Goods are written as id,count pairs ending in semicolons: one of goods 1 and two of
		// goods 2, 120 + 2 × 60 = 240.
		String lsId = TestServer.post("coin_goods_orders/app_add", "session_id", psSession, "goods", "1,1;2,2;",
				"receive_address_id", "1", "remark", "").get("id");
		// Shipping through the server sets the logistics company and number that the order screen
		// shows.
		assertTrue(moServer.shipCoinGoodsOrder(Long.parseLong(lsId), "顺丰", "SF100"));
		return lsId;
	}

	private static String status(String psSession, String psId) throws Exception {
		return TestServer.post("coin_goods_orders/app_get", "session_id", psSession, "id", psId).get("status");
	}

	@Test
	public void orderShowsLinesConfirmsReceiptAndOpensComment() throws Exception {
		String lsSession = user("300");
		String lsId = sentOrder(lsSession);
		Intent loIntent = new Intent().putExtra("id", lsId);
		CoinGoodsOrderActivity loActivity = open(CoinGoodsOrderActivity.class, loIntent);
		TestServer.waitUntil(() -> text(loActivity, R.id.coin_goods_order_tv_status).equals("配送中"));
		assertEquals("快递公司：顺丰", text(loActivity, R.id.coin_goods_order_tv_logistics_company));
		assertEquals("240.00", text(loActivity, R.id.coin_goods_order_tv_cost));
		assertEquals(2, ((ListView) loActivity.findViewById(R.id.coin_goods_order_lv)).getAdapter().getCount());
		// Confirming receipt sets status 2 on the server and RESULT_CODE_RECEIVED on the screen.
		loActivity.findViewById(R.id.coin_goods_order_btn_receive).performClick();
		TestServer.waitUntil(() -> text(loActivity, R.id.coin_goods_order_tv_status).equals("已收货"));
		assertEquals(CoinGoodsOrderActivity.RESULT_CODE_RECEIVED, shadowOf(loActivity).getResultCode());
		assertEquals("2", status(lsSession, lsId));
		CoinGoodsOrderActivity loReceived = open(CoinGoodsOrderActivity.class, loIntent);
		ListView loLv = (ListView) loReceived.findViewById(R.id.coin_goods_order_lv);
		TestServer.waitUntil(() -> loLv.getAdapter() != null);
		// A received order gives each line a comment button. Each click opens the comment screen
		// in comment mode, and feeding RESULT_CODE_OK back for both lines makes the order screen
		// report RESULT_CODE_COMMENTED.
		for (int i = 0; i < 2; i++) {
			View loBtn = loLv.getAdapter().getView(i, null, loLv).findViewById(R.id.item_coin_goods_order_btn_comment);
			assertEquals(View.VISIBLE, loBtn.getVisibility());
			loBtn.performClick();
			Intent loComment = next(loReceived, ShowAllCommentActivity.class);
			assertEquals("true", ((Map<?, ?>) loComment.getSerializableExtra("object")).get("comment"));
			shadowOf(loReceived).receiveResult(loComment, ShowAllCommentActivity.RESULT_CODE_OK, null);
		}
		assertEquals(CoinGoodsOrderActivity.RESULT_CODE_COMMENTED, shadowOf(loReceived).getResultCode());
	}

	@Test
	public void cartOrdersCheckedGoodsWithCoinToTheChosenAddress() throws Exception {
		String lsSession = user("300");
		TestServer.post("receive_addresses/app_add", "session_id", lsSession, "city", "北京", "name", "李四",
				"telephone", "13800000002", "address", "西单2号");
		cart().increaseGoods("1");
		cart().increaseGoods("2");
		cart().increaseGoods("2");
		// Goods 4 is dropped from the stored cart when the cart opens, so only two rows show.
		cart().increaseGoods("4");
		CoinGoodsCartActivity loActivity = openCart(2);
		assertEquals(0, cart().getGoodsCount("4"));
		TestServer.waitUntil(() -> text(loActivity, R.id.coin_goods_cart_tv_address).startsWith("张三"));
		assertEquals("240.0同币", text(loActivity, R.id.coin_goods_cart_tv_cost));
		ListView loLv = (ListView) loActivity.findViewById(R.id.coin_goods_cart_lv);
		// Row 0 is goods 2: one more adds 60, taking the total from 240 to 300, and decreasing
		// brings its count back to 2.
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_increase).performClick();
		assertEquals("300.0同币", text(loActivity, R.id.coin_goods_cart_tv_cost));
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_decrease).performClick();
		assertEquals(2, cart().getGoodsCount("2"));
		loActivity.findViewById(R.id.coin_goods_cart_ll_address).performClick();
		Intent loAddrIntent = next(loActivity, TakeOutAddrActivity.class);
		Map<String, String> lmAddr = new HashMap<String, String>();
		lmAddr.put("id", "2");
		lmAddr.put("name", "李四");
		lmAddr.put("telephone", "13800000002");
		lmAddr.put("address", "西单2号");
		// The address screen answers with code 100 and the chosen address map under addr; the
		// header then shows name and phone, then the address on a second line.
		shadowOf(loActivity).receiveResult(loAddrIntent, 100, new Intent().putExtra("addr", (Serializable) lmAddr));
		assertEquals("李四  13800000002\n西单2号", text(loActivity, R.id.coin_goods_cart_tv_address));
		loActivity.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		TestServer.waitUntil(() -> shadowOf(loActivity).peekNextStartedActivity() != null);
		String lsOrderId = next(loActivity, CoinGoodsOrderActivity.class).getStringExtra("id");
		assertEquals(0, cart().getGoodsCount());
		// Ordering spends 240 of the 300 coin and moves stock from 20 to 19 for goods 1 and to 48
		// for goods 2, and the order keeps the chosen address.
		assertEquals("60.00", info(lsSession).get("coin"));
		assertEquals("19", goods("1").get("store_count"));
		assertEquals("48", goods("2").get("store_count"));
		Map<String, String> lmOrder = TestServer.post("coin_goods_orders/app_get", "session_id", lsSession, "id", lsOrderId);
		assertTrue(lmOrder.get("receive_address").contains("西单2号"));
	}

	@Test
	public void cartCapsCountsAtStockAndRefusesOrderBeyondCoin() throws Exception {
		for (int i = 0; i < 25; i++) cart().increaseGoods("1");
		CoinGoodsCartActivity loActivity = openCart(1);
		ListView loLv = (ListView) loActivity.findViewById(R.id.coin_goods_cart_lv);
		// Twenty-five were stored but the stock is 20, so the row shows 20 and increasing leaves
		// it there.
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_increase).performClick();
		assertEquals("20", ((TextView) loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_tv_count)).getText());
		assertEquals(20, cart().getGoodsCount("1"));
		loActivity.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		// Logged out, Submit toasts and starts the login screen.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		next(loActivity, LoginActivity.class);
		String lsSession = user("100");
		CoinGoodsCartActivity loCart = openCart(1);
		TestServer.waitUntil(() -> text(loCart, R.id.coin_goods_cart_tv_address).startsWith("张三"));
		// Twenty of goods 1 cost 20 × 120 = 2400, more than the 100 recharged, so the order is
		// refused and neither coin nor stock changes.
		loCart.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		TestServer.waitUntil(() -> "同币余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("100.00", info(lsSession).get("coin"));
		assertEquals("20", goods("1").get("store_count"));
	}

	@Test
	public void myOrdersListConfirmsReceiptAndFollowsTheOrder() throws Exception {
		String lsSession = user("600");
		String lsSent = sentOrder(lsSession);
		sentOrder(lsSession);
		MyCoinGoodsOrdersActivity loActivity = open(MyCoinGoodsOrdersActivity.class, new Intent());
		ListView loLv = (ListView) loActivity.findViewById(R.id.my_coin_goods_orders_rlv);
		// Orders list newest first, so the first order placed, lsSent, is row 1.
		TestServer.waitUntil(() -> loLv.getChildCount() == 2);
		View loReceive = loLv.getChildAt(1).findViewById(R.id.item_my_coin_goods_orders_tv_receive);
		assertEquals(View.VISIBLE, loReceive.getVisibility());
		loReceive.performClick();
		TestServer.waitUntil(() -> "2".equals(((Map<?, ?>) loLv.getAdapter().getItem(1)).get("status")));
		assertEquals("2", status(lsSession, lsSent));
		assertEquals("已收货,点击评价", ((TextView) loLv.getAdapter().getView(1, null, loLv)
				.findViewById(R.id.item_my_coin_goods_orders_tv_status)).getText().toString());
		loLv.performItemClick(null, 1, 1);
		Intent loIntent = next(loActivity, CoinGoodsOrderActivity.class);
		assertEquals(lsSent, loIntent.getStringExtra("id"));
		// Feeding RESULT_CODE_COMMENTED back is enough to change that row's status text.
		shadowOf(loActivity).receiveResult(loIntent, CoinGoodsOrderActivity.RESULT_CODE_COMMENTED, null);
		assertEquals("已评价", ((TextView) loLv.getAdapter().getView(1, null, loLv)
				.findViewById(R.id.item_my_coin_goods_orders_tv_status)).getText().toString());
		// Stopping the server makes the next load end in the network toast; a new server is
		// started so tearDown has one to stop.
		moServer.stop();
		loActivity.startLoad();
		TestServer.waitUntil(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
		moServer = TestServer.start();
	}

	@Test
	public void commentOnAReceivedLineOnceThenMarkUsefulAndOpenReplies() throws Exception {
		String lsSession = user("300");
		String lsId = sentOrder(lsSession);
		TestServer.post("coin_goods_orders/app_receive", "session_id", lsSession, "id", lsId);
		CoinGoodsOrderActivity loOrder = open(CoinGoodsOrderActivity.class, new Intent().putExtra("id", lsId));
		ListView loLines = (ListView) loOrder.findViewById(R.id.coin_goods_order_lv);
		TestServer.waitUntil(() -> loLines.getAdapter() != null);
		loLines.getAdapter().getView(0, null, loLines).findViewById(R.id.item_coin_goods_order_btn_comment).performClick();
		Intent loIntent = next(loOrder, ShowAllCommentActivity.class);
		ShowAllCommentActivity loActivity = open(ShowAllCommentActivity.class, loIntent);
		ListView loLv = (ListView) loActivity.findViewById(R.id.show_all_comment_rlv);
		// The comment screen shows a dialog while it loads, and Send is tried only after that
		// dialog has closed.
		TestServer.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		loActivity.findViewById(R.id.show_all_comment_btn_send).performClick();
		assertEquals("亲，评论内容不能为空哦", ShadowToast.getTextOfLatestToast());
		((RatingBar) loActivity.findViewById(R.id.show_all_comment_rb)).setRating(4);
		((EditText) loActivity.findViewById(R.id.show_all_comment_et_content)).setText("很好用");
		loActivity.findViewById(R.id.show_all_comment_btn_send).performClick();
		// A 4-star comment becomes the list's only row, hides the comment form, sets
		// RESULT_CODE_OK and raises the goods' comment_count to 1.
		TestServer.waitUntil(() -> loLv.getChildCount() == 1);
		assertEquals(View.GONE, loActivity.findViewById(R.id.show_all_comment_rl_comment).getVisibility());
		assertEquals(ShowAllCommentActivity.RESULT_CODE_OK, shadowOf(loActivity).getResultCode());
		assertEquals("1", goods("1").get("comment_count"));
		// Marking the comment useful thanks the user and raises its useful count to 1.
		loLv.getChildAt(0).findViewById(R.id.item_comment_list_tv_useful).performClick();
		TestServer.waitUntil(() -> "感谢鼓励".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("有用(1)", ((TextView) loLv.getAdapter().getView(0, null, loLv)
				.findViewById(R.id.item_comment_list_tv_useful)).getText().toString());
		loLv.getChildAt(0).findViewById(R.id.item_comment_list_tv_reply).performClick();
		open(CommentRepliesActivity.class, next(loActivity, CommentRepliesActivity.class));
		ShowAllCommentActivity loAgain = open(ShowAllCommentActivity.class, loIntent);
		((EditText) loAgain.findViewById(R.id.show_all_comment_et_content)).setText("再评一次");
		// A second comment on the same line is refused with a toast.
		loAgain.findViewById(R.id.show_all_comment_btn_send).performClick();
		TestServer.waitUntil(() -> "该商品已经评价过了".equals(ShadowToast.getTextOfLatestToast()));
		CoinGoodsDetailActivity loDetail = open(CoinGoodsDetailActivity.class, new Intent().putExtra("goods_id", "1"));
		TestServer.waitUntil(() -> loDetail.findViewById(R.id.coin_goods_detail_ll_comment1).getVisibility() == View.VISIBLE);
		assertEquals("很好用", text(loDetail, R.id.coin_goods_detail_tv_comment1_content));
		// Only the date's leading "20" is checked, so the assertion does not depend on the current
		// day.
		assertTrue(text(loDetail, R.id.coin_goods_detail_tv_comment1_date).startsWith("20"));
		assertEquals("评价(1)", text(loDetail, R.id.coin_goods_detail_tv_comment_times));
	}

	@Test
	public void commentWithoutPhotoOnARecycledRowShowsTheDefaultPhoto() {
		Map<String, String> lmPhoto = new HashMap<String, String>(), lmNone = new HashMap<String, String>();
		lmPhoto.put("star", "5");
		lmPhoto.put("user_photo", "uploads/imgs/goods_01.jpg");
		lmNone.put("star", "4");
		CommentsAdapter loAd = new CommentsAdapter(RuntimeEnvironment.getApplication());
		loAd.setData(Arrays.asList(lmPhoto, lmNone));
		// Row 0's photo loads asynchronously, and waiting until its drawable changes ensures the
		// load finished. Reusing that row for a comment without user_photo must then put the
		// default drawable back rather than keep the loaded one.
		View loRow = loAd.getView(0, null, null);
		ImageView loIv = (ImageView) loRow.findViewById(R.id.item_comment_list_iv_photo);
		Object loDefault = loIv.getDrawable();
		TestServer.waitUntil(() -> loIv.getDrawable() != loDefault);
		loAd.getView(1, loRow, null);
		assertEquals(R.drawable.bg_img_default, shadowOf(loIv.getDrawable()).getCreatedFromResId());
	}
}
