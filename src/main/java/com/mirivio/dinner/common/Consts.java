/*
 * Constants filled by a static initialiser the first time the class is loaded. The server base
 * address and the image cache directory come from system properties. The lookup tables map the
 * string codes to integers, and those integers to display labels. They are ordinary mutable
 * HashMaps shared by every caller, so a change made anywhere is seen everywhere.
 */
package com.mirivio.dinner.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 常量: 服务器地址, 图片缓存目录, 与服务器约定的类型/状态值
 */
public class Consts {
	/**
	 * The dinner.server system property, read once at class load, overrides the default base
	 * address.
	 */
	public static final String SERVER = System.getProperty("dinner.server", "http://127.0.0.1:14539/");

	/**
	 * Built from java.io.tmpdir; if that property is unset, the path begins with the text "null".
	 */
	public static final String IMG_CACHE_PATH = System.getProperty("java.io.tmpdir") + "/dinner/imgs";

	public static final Map<String, Integer> MONEY_COIN_FLOW_DIRECTIONS = new HashMap<String, Integer>();
	public static final Map<String, Integer> MONEY_COIN_FLOW_PAY_TYPES = new HashMap<String, Integer>();
	public static final Map<String, Integer> MONEY_COIN_FLOW_TYPES = new HashMap<String, Integer>();
	public static final Map<Integer, String> MONEY_COIN_FLOW_TYPE_NAMES = new HashMap<Integer, String>();
	public static final Map<String, Integer> COMMENT_TYPES = new HashMap<String, Integer>();
	public static final Map<String, Integer> COIN_GOODS_STATUSES = new HashMap<String, Integer>();
	public static final Map<String, Integer> COIN_GOODS_ORDER_STATUSES = new HashMap<String, Integer>();
	public static final Map<Integer, String> COIN_GOODS_ORDER_STATUS_NAMES = new HashMap<Integer, String>();
	public static final Map<Integer, String> MOTHER_DISH_STATUS_NAMES = new HashMap<Integer, String>();
	/**
	 * Delivery time choices: the first entry stands for sending at once and the rest are clock
	 * times.
	 */
	public static final String[] TAKEOUT_SEND_TIMES = { "立即送出", "11:30", "12:00", "12:30", "17:30", "18:00", "18:30" };

	static {
		// Creates the cache directory and any missing parents once at class load; it does nothing
		// if they already exist.
		new File(IMG_CACHE_PATH).mkdirs();

		MONEY_COIN_FLOW_DIRECTIONS.put("in", 0);
		MONEY_COIN_FLOW_DIRECTIONS.put("out", 1);

		MONEY_COIN_FLOW_PAY_TYPES.put("coin", 0);
		MONEY_COIN_FLOW_PAY_TYPES.put("money", 1);

		String[] laFlowTypes = { "recharge_coin", "pay_mother_dish_order", "trans_coin_out", "trans_coin_in",
				"invite_register_coin", "shake_award_coin", "pay_coin_goods_order" };
		String[] laFlowNames = { "充值同币", "购买母餐", "同币转出", "同币转入", "邀请注册赠送", "摇一摇赠送", "兑换商品" };
		// The two arrays are parallel, so a type's index is both its code and the key of its
		// label. recharge_coin is 0 and pay_coin_goods_order is 6, and both arrays must keep the
		// same length and order.
		for (int i = 0; i < laFlowTypes.length; i++) {
			MONEY_COIN_FLOW_TYPES.put(laFlowTypes[i], i);
			MONEY_COIN_FLOW_TYPE_NAMES.put(i, laFlowNames[i]);
		}

		COMMENT_TYPES.put("coin_goods", 1);

		COIN_GOODS_STATUSES.put("on_shelf", 0);
		COIN_GOODS_STATUSES.put("off_shelf", 1);

		COIN_GOODS_ORDER_STATUSES.put("paid", 0);
		COIN_GOODS_ORDER_STATUSES.put("sending", 1);
		COIN_GOODS_ORDER_STATUSES.put("received", 2);
		// Commented uses 100, not 3, and its label below is keyed by the same 100.
		COIN_GOODS_ORDER_STATUSES.put("commented", 100);
		COIN_GOODS_ORDER_STATUS_NAMES.put(0, "待发货");
		COIN_GOODS_ORDER_STATUS_NAMES.put(1, "配送中");
		COIN_GOODS_ORDER_STATUS_NAMES.put(2, "已收货");
		COIN_GOODS_ORDER_STATUS_NAMES.put(100, "已评价");

		String[] laDishNames = { "未下单", "未支付", "已支付", "配送中", "已送达", "已取消" };
		// Mother dish status codes 0 to 5 are the indices of their labels.
		for (int i = 0; i < laDishNames.length; i++) {
			MOTHER_DISH_STATUS_NAMES.put(i, laDishNames[i]);
		}
	}
}
