package com.mirivio.dinner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.server.DinnerServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		return Robolectric.buildActivity(poClass, poIntent).setup().get();
	}

	private static String text(Activity poActivity, int piId) {
		return ((TextView) poActivity.findViewById(piId)).getText().toString();
	}

	private static Intent next(Activity poActivity, Class<?> poClass) {
		Intent loIntent = shadowOf(poActivity).getNextStartedActivity();
		assertEquals(poClass.getName(), loIntent.getComponent().getClassName());
		return loIntent;
	}

	private static DBCoinGoodsCart cart() {
		return new DBCoinGoodsCart(RuntimeEnvironment.getApplication());
	}

	/** A logged-in user with the coin given and one receive address; returns the session. */
	private String user(String psCoin) throws Exception {
		String lsSession = TestServer.login(moServer, "13800000001", "123456");
		if (psCoin != null) TestServer.post("coin_recharges/app_recharge", "session_id", lsSession, "amount", psCoin);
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
		TestServer.waitUntil(() -> loLv.getAdapter() != null && loLv.getChildCount() == piRows);
		return loActivity;
	}

	@Test
	public void goodsListShowsStockAndOpensDetailAndCart() {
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
		loActivity.startLoad();
		TestServer.waitUntil(() -> loLv.getFooterViewsCount() == 0 && loLv.getAdapter().getCount() == 3);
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
		for (int i = 0; i < 19; i++) cart().increaseGoods("1");
		loActivity.findViewById(R.id.coin_goods_detail_btn_add_to_cart).performClick();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		loActivity.findViewById(R.id.coin_goods_detail_btn_add_to_cart).performClick();
		assertEquals("亲，该商品库存量不够了哦", ShadowToast.getTextOfLatestToast());
		assertEquals(20, cart().getGoodsCount("1"));
		loActivity.findViewById(R.id.coin_goods_detail_ll_comment_header).performClick();
		assertEquals("1", ((Map<?, ?>) next(loActivity, ShowAllCommentActivity.class).getSerializableExtra("object")).get("comment_type"));
	}

	@Test
	public void cartOrdersCheckedGoodsWithCoinToTheChosenAddress() throws Exception {
		String lsSession = user("300");
		TestServer.post("receive_addresses/app_add", "session_id", lsSession, "city", "北京", "name", "李四",
				"telephone", "13800000002", "address", "西单2号");
		cart().increaseGoods("1");
		cart().increaseGoods("2");
		cart().increaseGoods("2");
		cart().increaseGoods("4");
		CoinGoodsCartActivity loActivity = openCart(2);
		assertEquals(0, cart().getGoodsCount("4"));
		TestServer.waitUntil(() -> text(loActivity, R.id.coin_goods_cart_tv_address).startsWith("张三"));
		assertEquals("240.0同币", text(loActivity, R.id.coin_goods_cart_tv_cost));
		ListView loLv = (ListView) loActivity.findViewById(R.id.coin_goods_cart_lv);
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_increase).performClick();
		assertEquals("300.0同币", text(loActivity, R.id.coin_goods_cart_tv_cost));
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_decrease).performClick();
		assertEquals(2, cart().getGoodsCount("2"));
		loActivity.findViewById(R.id.coin_goods_cart_ll_address).performClick();
		Intent loAddrIntent = next(loActivity, TakeOutAddrActivity.class);
		Map<String, String> lmAddr = new java.util.HashMap<String, String>();
		lmAddr.put("id", "2");
		lmAddr.put("name", "李四");
		lmAddr.put("telephone", "13800000002");
		lmAddr.put("address", "西单2号");
		shadowOf(loActivity).receiveResult(loAddrIntent, 100, new Intent().putExtra("addr", (java.io.Serializable) lmAddr));
		assertEquals("李四  13800000002\n西单2号", text(loActivity, R.id.coin_goods_cart_tv_address));
		loActivity.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		TestServer.waitUntil(() -> shadowOf(loActivity).peekNextStartedActivity() != null);
		String lsOrderId = next(loActivity, CoinGoodsOrderActivity.class).getStringExtra("id");
		assertEquals(0, cart().getGoodsCount());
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
		loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_btn_increase).performClick();
		assertEquals("20", ((TextView) loLv.getChildAt(0).findViewById(R.id.item_coin_goods_cart_tv_count)).getText());
		assertEquals(20, cart().getGoodsCount("1"));
		loActivity.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		next(loActivity, LoginActivity.class);
		String lsSession = user("100");
		CoinGoodsCartActivity loCart = openCart(1);
		TestServer.waitUntil(() -> text(loCart, R.id.coin_goods_cart_tv_address).startsWith("张三"));
		loCart.findViewById(R.id.coin_goods_cart_btn_submit).performClick();
		TestServer.waitUntil(() -> "同币余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("100.00", info(lsSession).get("coin"));
		assertEquals("20", goods("1").get("store_count"));
	}
}
