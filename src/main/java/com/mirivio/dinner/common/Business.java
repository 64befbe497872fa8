/*
 * Wraps each server endpoint the app uses in a static method that fills a map of request fields
 * and hands it to newBusiness, which does the work on a new background thread. That thread checks
 * connectivity and sends a GET or POST to Consts.SERVER plus the endpoint path. It parses the body
 * with JSONParser in one of four shapes and posts exactly one Message to the caller's Handler. The
 * message's what field is the success or failure code the wrapper chose, and obj holds either the
 * parsed data or a text for the user. No state is shared between calls, so several requests may
 * run at once and their replies reach the Handler in whatever order they finish.
 */
package com.mirivio.dinner.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mirivio.dinner.network.HttpSession;
import com.mirivio.dinner.network.JSONParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class Business {
	/**
	 * Chooses how newBusiness sends the fields. GET appends them to the URL as a query string with
	 * encoded values, while POST hands them to HttpSession.post as a list of name-value pairs.
	 */
	public static final int HTTP_METHOD_GET = 0;
	public static final int HTTP_METHOD_POST = 1;

	/**
	 * Chooses the JSONParser method newBusiness calls and whether a success field is checked.
	 * SINGLE and MULTI_IN_SINGLE produce a map and count as success only when its "success" value
	 * parses as true. MULTI and MULTI_IN_MULTI produce a list and count as success whenever
	 * parsing works. The two nested shapes also need paMultiKeys, which names the fields that hold
	 * inner lists.
	 */
	public static final int RESPONSE_TYPE_SINGLE = 0;
	public static final int RESPONSE_TYPE_MULTI = 1;
	public static final int RESPONSE_TYPE_MULTI_IN_SINGLE = 2;
	public static final int RESPONSE_TYPE_MULTI_IN_MULTI = 3;

	/**
	 * Sends only the fixed platform value and no user data. The Handler gets
	 * GET_LAST_VERSION_SUCCESS with the parsed map, or GET_LAST_VERSION_FAILED with a text.
	 */
	public static void getLastVersion(final Context poContext,
			final Handler poHandler) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("platform", "Android");
		newBusiness(poContext, poHandler, "versions/app_last_version",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.GET_LAST_VERSION_SUCCESS,
				MsgTypes.GET_LAST_VERSION_FAILED);
	}

	public static void isUsernameExist(final Context poContext,
			final Handler poHandler, final String psUsername) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("username", psUsername);
		newBusiness(poContext, poHandler, "users/app_is_username_exist",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.IS_USERNAME_EXIST_SUCCESS,
				MsgTypes.IS_USERNAME_EXIST_FAILED);
	}

	public static void sendVerifyCodeRegister(final Context poContext,
			final Handler poHandler, final String psPhoneNumber) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("phone_number", psPhoneNumber);
		newBusiness(poContext, poHandler, "verify_codes/app_send_register",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SEND_VERIFY_CODE_REGISTER_SUCCESS,
				MsgTypes.SEND_VERIFY_CODE_REGISTER_FAILED);

	}

	/**
	 * The password is replaced by the result of Utils.md5 before it is put in the map, and login
	 * makes the same call, so both endpoints receive it in the same form. invite_phone_number is
	 * left out entirely when null rather than sent empty.
	 */
	public static void register(final Context poContext,
			final Handler poHandler, final String psPhoneNumber,
			final String psVerifyCode, final String psPassword,
			final String psInvitePhoneNumber) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("phone_number", psPhoneNumber);
		lmParams.put("verify_code", psVerifyCode);
		lmParams.put("password", Utils.md5(psPassword));
		if (psInvitePhoneNumber != null) {
			lmParams.put("invite_phone_number", psInvitePhoneNumber);
		}
		newBusiness(poContext, poHandler, "users/app_register",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.REGISTER_SUCCESS,
				MsgTypes.REGISTER_FAILED);
	}

	/**
	 * Uses the same Utils.md5 step as register on the password; the username is sent unchanged.
	 */
	public static void login(final Context poContext,
			final Handler poHandler, final String psUsername,
			final String psPassword) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("username", psUsername);
		lmParams.put("password", Utils.md5(psPassword));
		newBusiness(poContext, poHandler, "users/app_login",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.LOGIN_SUCCESS,
				MsgTypes.LOGIN_FAILED);
	}

	/**
	 * Nothing in this class stores or refreshes a session id, so this method and every other
	 * session-bound call need the caller to pass a current one each time.
	 */
	public static void getUserInfo(final Context poContext, final Handler poHandler, final String psSessionId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		newBusiness(poContext, poHandler, "users/app_user_info", HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_SINGLE,
				null, MsgTypes.GET_USER_INFO_SUCCESS, MsgTypes.GET_USER_INFO_FAILED);
	}

	public static void getMotherDishShopInfo(final Context poContext, final Handler poHandler, final String psCity) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("city", psCity);
		newBusiness(poContext, poHandler, "mother_dish_shops/info", HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_SINGLE,
				null, MsgTypes.GET_MOTHER_DISH_SHOP_INFO_SUCCESS, MsgTypes.GET_MOTHER_DISH_SHOP_INFO_FAILED);
	}

	public static void getMotherDishes(final Context poContext, final Handler poHandler, final String psCity) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("city", psCity);

		// MULTI_IN_MULTI with the key foods: JSONParser.parseMultiInMulti gets that key, and obj
		// becomes the List<Map<String, Object>> it returns. No success field is checked for this
		// shape.
		newBusiness(poContext, poHandler, "mother_dishes/app_get_dishes", HTTP_METHOD_GET, lmParams,
				RESPONSE_TYPE_MULTI_IN_MULTI, new String[] { "foods" }, MsgTypes.GET_MOTHER_DISHES_SUCCESS,
				MsgTypes.GET_MOTHER_DISHES_FAILED);
	}

	public static void getDefaultReceiveAddr(final Context poContext, final Handler poHandler, final String psSessionId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);

		newBusiness(poContext, poHandler, "receive_addresses/app_default", HTTP_METHOD_GET, lmParams,
				RESPONSE_TYPE_SINGLE, null, MsgTypes.GET_DEFAULT_RECEIVE_ADDR_SUCCESS,
				MsgTypes.GET_DEFAULT_RECEIVE_ADDR_FAILED);
	}

	public static void getReceiveAddrs(final Context poContext, final Handler poHandler, final String psSessionId,
			final String psCity) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("city", psCity);
		// MULTI shape, so obj is the List<Map<String, String>> from parseMulti, and even an empty
		// list is reported as GET_RECEIVE_ADDRS_SUCCESS.
		newBusiness(poContext, poHandler, "receive_addresses/app_list", HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI,
				null, MsgTypes.GET_RECEIVE_ADDRS_SUCCESS, MsgTypes.GET_RECEIVE_ADDRS_FAILED);
	}

	public static void getReceiveAddr(final Context poContext, final Handler poHandler, final String psSessionId,
			final String psAddrId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psAddrId);
		newBusiness(poContext, poHandler, "receive_addresses/app_get", HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_SINGLE,
				null, MsgTypes.GET_RECEIVE_ADDR_SUCCESS, MsgTypes.GET_RECEIVE_ADDR_FAILED);
	}

	/**
	 * All five fields are put into the map unconditionally, so a null argument still produces an
	 * entry. Only the optional fields in other methods are guarded with null checks.
	 */
	public static void addReceiveAddr(final Context poContext, final Handler poHandler, final String psSessionId,
			final String psCity, final String psName, final String psTelephone, final String psAddress) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("city", psCity);
		lmParams.put("name", psName);
		lmParams.put("telephone", psTelephone);
		lmParams.put("address", psAddress);
		newBusiness(poContext, poHandler, "receive_addresses/app_add", HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE,
				null, MsgTypes.ADD_RECEIVE_ADDR_SUCCESS, MsgTypes.ADD_RECEIVE_ADDR_FAILED);
	}

	public static void setDefaultReceiveAddr(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psId);
		newBusiness(poContext, poHandler, "receive_addresses/app_set_default", HTTP_METHOD_POST, lmParams,
				RESPONSE_TYPE_SINGLE, null, MsgTypes.SET_DEFAULT_RECEIVE_ADDR_SUCCESS,
				MsgTypes.SET_DEFAULT_RECEIVE_ADDR_FAILED);
	}

	public static void editReceiveAddr(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psId, final String psCity, final String psName,
			final String psTelephone, final String psAddress) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psId);
		lmParams.put("city", psCity);
		lmParams.put("name", psName);
		lmParams.put("telephone", psTelephone);
		lmParams.put("address", psAddress);
		newBusiness(poContext, poHandler, "receive_addresses/app_edit",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.EDIT_RECEIVE_ADDR_SUCCESS,
				MsgTypes.EDIT_RECEIVE_ADDR_FAILED);
	}

	public static void deleteReceiveAddr(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psId);
		newBusiness(poContext, poHandler, "receive_addresses/app_delete", HTTP_METHOD_POST, lmParams,
				RESPONSE_TYPE_SINGLE, null, MsgTypes.DELETE_RECEIVE_ADDR_SUCCESS,
				MsgTypes.DELETE_RECEIVE_ADDR_FAILED);
	}

	/**
	 * order_items is passed through as one prebuilt string. This method neither builds nor checks
	 * its format, so the caller decides how the items are encoded.
	 */
	public static void addMotherDishOrder(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psOrderItems, final String psAddrId,
			final String psWishSendTime, final String psRemark) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("order_items", psOrderItems);
		lmParams.put("wish_send_time", psWishSendTime);
		lmParams.put("receive_address_id", psAddrId);
		lmParams.put("remark", psRemark);
		newBusiness(poContext, poHandler, "mother_dish_orders/app_add",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.ADD_MOTHER_DISH_ORDER_SUCCESS,
				MsgTypes.ADD_MOTHER_DISH_ORDER_FAILED);
	}

	public static void payMotherDishOrderByCoin(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psOrderId, final String psCoin) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		lmParams.put("coin", psCoin);
		newBusiness(poContext, poHandler, "mother_dish_orders/app_pay_by_coin", HTTP_METHOD_POST, lmParams,
				RESPONSE_TYPE_SINGLE, null, MsgTypes.PAY_MOTHER_DISH_ORDER_BY_COIN_SUCCESS,
				MsgTypes.PAY_MOTHER_DISH_ORDER_BY_COIN_FAILED);
	}

	/**
	 * psMoney is sent as the caller formatted it, just as payMotherDishOrderByCoin sends psCoin
	 * unchanged. No number conversion happens in this class.
	 */
	public static void setMotherDishOrderPaid(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psOrderId, final String psMoney) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		lmParams.put("money", psMoney);
		newBusiness(poContext, poHandler, "mother_dish_orders/app_set_paid",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SET_MOTHER_DISH_ORDER_PAID_SUCCESS,
				MsgTypes.SET_MOTHER_DISH_ORDER_PAID_FAILED);
	}

	public static void getMotherDishOrders(final Context poContext, final Handler poHandler,
			final String psSessionId, String psBeforeId, int piLimit) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		// A null psBeforeId leaves out before and selects the GET_NEW_ codes, while any other
		// value adds before and selects the GET_HISTORY_ codes. This lets the Handler tell a
		// refresh from a load of older items that hit the same endpoint. For example, (s, null,
		// 20) sends session_id and limit=20 and replies with GET_NEW_MOTHER_DISH_ORDERS_SUCCESS.
		// (s, "57", 20) also sends before=57 and replies with
		// GET_HISTORY_MOTHER_DISH_ORDERS_SUCCESS.
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		lmParams.put("limit", String.valueOf(piLimit));
		// Each order in the list has its order_items field parsed as a nested list through the
		// MULTI_IN_MULTI shape.
		newBusiness(poContext, poHandler, "mother_dish_orders/app_list", HTTP_METHOD_GET, lmParams,
				RESPONSE_TYPE_MULTI_IN_MULTI, new String[] { "order_items" },
				psBeforeId == null ? MsgTypes.GET_NEW_MOTHER_DISH_ORDERS_SUCCESS
						: MsgTypes.GET_HISTORY_MOTHER_DISH_ORDERS_SUCCESS, psBeforeId == null ? MsgTypes.GET_NEW_MOTHER_DISH_ORDERS_FAILED
								: MsgTypes.GET_HISTORY_MOTHER_DISH_ORDERS_FAILED);
	}

	public static void cancelMotherDishOrder(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psOrderId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		newBusiness(poContext, poHandler, "mother_dish_orders/app_cancel",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.CANCEL_MOTHER_DISH_ORDER_SUCCESS,
				MsgTypes.CANCEL_MOTHER_DISH_ORDER_FAILED);
	}

	public static void isCitySupportMotherDish(final Context poContext, final Handler poHandler, final String psCity) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("city", psCity);
		newBusiness(poContext, poHandler, "cities/app_enabled", HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.GET_IS_CITY_SUPPORT_SUCCESS, MsgTypes.GET_IS_CITY_SUPPORT_FAILED);
	}

	/**
	 * Sent as a POST but parsed as a plain list, so no success field is consulted.
	 */
	public static void getCoinRechargeAmounts(final Context poContext, final Handler poHandler,
			final String psSessionId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		newBusiness(poContext, poHandler, "coin_recharge_amounts/app_list",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_MULTI, null,
				MsgTypes.GET_COIN_RECHARGE_AMOUNTS_SUCCESS,
				MsgTypes.GET_COIN_RECHARGE_AMOUNTS_FAILED);
	}

	public static void addCoinRecharge(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psCoinRechargeAmountId, int piCount, int piAmount) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		// There are two mutually exclusive forms. With a preset amount id, the id and piCount are
		// sent and piAmount is ignored. With a null id, only piAmount is sent and piCount is
		// ignored. For example, (s, "3", 2, 0) sends coin_recharge_amount_id=3 and count=2, while
		// (s, null, 0, 50) sends amount=50.
		if (psCoinRechargeAmountId != null) {
			lmParams.put("coin_recharge_amount_id", psCoinRechargeAmountId);
			lmParams.put("count", String.valueOf(piCount));
		} else {
			lmParams.put("amount", String.valueOf(piAmount));
		}
		newBusiness(poContext, poHandler, "coin_recharges/app_recharge",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.ADD_COIN_RECHARGE_SUCCESS,
				MsgTypes.ADD_COIN_RECHARGE_FAILED);
	}

	public static void getMoneyCoinFlows(final Context poContext, final Handler poHandler,
			final String psSessionId, int piDirection, int piPayType, String psBeforeId, int piLimit) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		// -1 is the marker for no filter: the direction or pay_type field is then omitted rather
		// than sent. For example, (s, 1, -1, null, 10) sends session_id, direction=1 and limit=10,
		// and reports through the GET_NEW_MONEY_COIN_FLOWS_ codes.
		if (piDirection != -1) {
			lmParams.put("direction", String.valueOf(piDirection));
		}
		if (piPayType != -1) {
			lmParams.put("pay_type", String.valueOf(piPayType));
		}
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		lmParams.put("limit", String.valueOf(piLimit));
		newBusiness(poContext, poHandler, "money_coin_flows/app_list", HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI,
				null, psBeforeId == null ? MsgTypes.GET_NEW_MONEY_COIN_FLOWS_SUCCESS : MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_SUCCESS, psBeforeId == null ? MsgTypes.GET_NEW_MONEY_COIN_FLOWS_FAILED
						: MsgTypes.GET_HISTORY_MONEY_COIN_FLOWS_FAILED);
	}

	/**
	 * Sends no session_id. Paging follows the same before/limit rule as the order lists, with NEW
	 * or HISTORY codes chosen by whether psBeforeId is null.
	 */
	public static void getCoinGoods(final Context poContext,
			final Handler poHandler, String psBeforeId, int piLimit) {
		Map<String, String> lmParams = new HashMap<String, String>();
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		lmParams.put("limit", String.valueOf(piLimit));
		newBusiness(poContext, poHandler, "coin_goods/app_list",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI, null,
				psBeforeId == null ? MsgTypes.GET_NEW_COIN_GOODS_SUCCESS
						: MsgTypes.GET_HISTORY_COIN_GOODS_SUCCESS,
				psBeforeId == null ? MsgTypes.GET_NEW_COIN_GOODS_FAILED
						: MsgTypes.GET_HISTORY_COIN_GOODS_FAILED);
	}

	public static void getCoinGoodsInfo(final Context poContext,
			final Handler poHandler, String psGoodsId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("id", psGoodsId);
		newBusiness(poContext, poHandler, "coin_goods/app_info",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.GET_COIN_GOODS_INFO_SUCCESS,
				MsgTypes.GET_COIN_GOODS_INFO_FAILED);
	}

	/**
	 * psIds goes out as a single field; how several ids are joined into it is up to the caller.
	 */
	public static void getCoinGoodsByIds(final Context poContext, final Handler poHandler,
			final String psIds) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("ids", psIds);
		newBusiness(poContext, poHandler, "coin_goods/app_list_by_ids",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI, null,
				MsgTypes.GET_COIN_GOODS_BY_IDS_SUCCESS,
				MsgTypes.GET_COIN_GOODS_BY_IDS_FAILED);
	}

	public static void createCoinGoodsOrder(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psGoods, final String psReceiveAddressId,
			final String psRemark) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("goods", psGoods);
		lmParams.put("receive_address_id", psReceiveAddressId);
		lmParams.put("remark", psRemark);
		newBusiness(poContext, poHandler, "coin_goods_orders/app_add",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.CREATE_COIN_GOODS_ORDER_SUCCESS,
				MsgTypes.CREATE_COIN_GOODS_ORDER_FAILED);
	}

	/**
	 * Unlike the other paged calls, the parameters come in the order limit, then before id, and
	 * the request is a POST. Callers must match this order when switching between the methods.
	 */
	public static void getCoinGoodsOrders(final Context poContext,
			final Handler poHandler, final String psSessionId, final int piLimit,
			final String psBeforeId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("limit", String.valueOf(piLimit));
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		newBusiness(poContext, poHandler,
				"coin_goods_orders/app_list", HTTP_METHOD_POST, lmParams,
				RESPONSE_TYPE_MULTI, null,
				psBeforeId == null ? MsgTypes.GET_NEW_COIN_GOODS_ORDERS_SUCCESS
						: MsgTypes.GET_HISTORY_COIN_GOODS_ORDERS_SUCCESS,
				psBeforeId == null ? MsgTypes.GET_NEW_COIN_GOODS_ORDERS_FAILED
						: MsgTypes.GET_HISTORY_COIN_GOODS_ORDERS_FAILED);
	}

	public static void setCoinGoodsOrderReceived(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psOrderId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		newBusiness(poContext, poHandler, "coin_goods_orders/app_receive",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_SUCCESS,
				MsgTypes.SET_COIN_GOODS_ORDER_RECEIVED_FAILED);
	}

	public static void getCoinGoodsOrder(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psOrderId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		// MULTI_IN_SINGLE with the key goods: obj is the Map<String, Object> from
		// parseMultiInSingle, whose goods entry holds the nested list. A false success sends the
		// msg value instead.
		newBusiness(poContext, poHandler,
				"coin_goods_orders/app_get", HTTP_METHOD_GET, lmParams,
				RESPONSE_TYPE_MULTI_IN_SINGLE, new String[] { "goods" },
				MsgTypes.GET_COIN_GOODS_ORDER_SUCCESS,
				MsgTypes.GET_COIN_GOODS_ORDER_FAILED);
	}

	/**
	 * Takes the comment type as an int and converts it, whereas addComment takes it as a String.
	 * No limit field is sent here, unlike the other paged lists.
	 */
	public static void getComments(final Context poContext, final Handler poHandler,
			final int piCommentType, final String psObjectId, final String psBeforeId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("comment_type", String.valueOf(piCommentType));
		lmParams.put("object_id", psObjectId);
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		newBusiness(poContext, poHandler, "comments/app_list",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI, null,
				psBeforeId == null ? MsgTypes.GET_NEW_COMMENTS_SUCCESS
						: MsgTypes.GET_HISTORY_COMMENTS_SUCCESS,
				psBeforeId == null ? MsgTypes.GET_NEW_COMMENTS_FAILED
						: MsgTypes.GET_HISTORY_COMMENTS_FAILED);
	}

	public static void setCommentUseful(final Context poContext,
			final Handler poHandler, final String psSessionId, final String psCommentId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psCommentId);
		newBusiness(poContext, poHandler, "comments/app_useful",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SET_COMMENT_USEFUL_SUCCESS,
				MsgTypes.SET_COMMENT_USEFUL_FAILED);
	}
	
	/**
	 * Every field is put unconditionally, and piStar is turned into its decimal text, so a star of
	 * 4 is sent as "4".
	 */
	public static void addComment(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psObjectId, final String psOrderId, final String psOrderTime,
			final String psOrderItemId, final String psCommentType,
			final int piStar, final String psContent) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("object_id", psObjectId);
		lmParams.put("order_id", psOrderId);
		lmParams.put("order_time", psOrderTime);
		lmParams.put("order_item_id", psOrderItemId);
		lmParams.put("comment_type", psCommentType);
		lmParams.put("star", String.valueOf(piStar));
		lmParams.put("content", psContent);
		newBusiness(poContext, poHandler, "comments/app_add",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.ADD_COMMENT_SUCCESS,
				MsgTypes.ADD_COMMENT_FAILED);
	}

	public static void getReplies(final Context poContext, final Handler poHandler,
			final String psCommentId, final String psBeforeId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		// String.valueOf leaves a String as it is, but a null psCommentId becomes the four-letter
		// text null at this point.
		lmParams.put("comment_id", String.valueOf(psCommentId));
		if (psBeforeId != null) {
			lmParams.put("before", psBeforeId);
		}
		newBusiness(poContext, poHandler, "replies/app_list",
				HTTP_METHOD_GET, lmParams, RESPONSE_TYPE_MULTI, null,
				psBeforeId == null ? MsgTypes.GET_NEW_REPLIES_SUCCESS
						: MsgTypes.GET_HISTORY_REPLIES_SUCCESS,
				psBeforeId == null ? MsgTypes.GET_NEW_REPLIES_FAILED
						: MsgTypes.GET_HISTORY_REPLIES_FAILED);
	}

	public static void addReply(final Context poContext,
			final Handler poHandler, final String psSessionId,
			final String psCommentId, final String psToReplyId,
			final String psContent) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("comment_id", psCommentId);
		// A null psToReplyId leaves reply_id out of the request altogether.
		if (psToReplyId != null) {
			lmParams.put("reply_id", psToReplyId);
		}
		lmParams.put("content", psContent);
		newBusiness(poContext, poHandler, "replies/app_add",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.ADD_REPLY_SUCCESS,
				MsgTypes.ADD_REPLY_FAILED);
	}

	public static void sendVerifyCodeTransCoin(final Context poContext, final Handler poHandler,
			final String psSessionId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		newBusiness(poContext, poHandler, "verify_codes/app_send_trans_coin",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SEND_VERIFY_CODE_TRANS_COIN_SUCCESS,
				MsgTypes.SEND_VERIFY_CODE_TRANS_COIN_FAILED);
	}

	public static void shakeForAward(final Context poContext, final Handler poHandler,
			final String psSessionId) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		newBusiness(poContext, poHandler, "users/app_shake", HTTP_METHOD_POST,
				lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.SHAKE_FOR_AWARD_SUCCESS,
				MsgTypes.SHAKE_FOR_AWARD_FAILED);
	}

	/**
	 * The number and verify_code values are sent as given. The verify code comes from the caller
	 * and is not checked here.
	 */
	public static void transCoin(final Context poContext, final Handler poHandler,
			final String psSessionId, final String psToPhoneNumber,
			final String psNum, final String psVerifyCode) {
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("to_phone_number", psToPhoneNumber);
		lmParams.put("number", psNum);
		lmParams.put("verify_code", psVerifyCode);
		newBusiness(poContext, poHandler, "users/app_trans_coin",
				HTTP_METHOD_POST, lmParams, RESPONSE_TYPE_SINGLE, null,
				MsgTypes.TRANS_COIN_SUCCESS,
				MsgTypes.TRANS_COIN_FAILED);
	}

	/**
	 * Shared worker for every wrapper above. It returns at once, and the outcome reaches the
	 * caller only as a Message on poHandler carrying piSuccessMsg or piFailedMsg. paMultiKeys
	 * matters only for the two nested response shapes and is null for the others.
	 */
	private static void newBusiness(final Context poContext, final Handler poHandler,
			final String psUrl, final int piHttpMethod,
			final Map<String, String> pmParams, final int piResultType,
			final String[] paMultiKeys, final int piSuccessMsg,
			final int piFailedMsg) {
		// Each call starts its own new thread, and nothing limits how many run at once. The
		// Handler is the only way results come back.
		new Thread() {
			@Override
			public void run() {
				HttpResponse loResponse;
				// A new HttpSession is built for every request, so no session object is shared
				// between these threads.
				HttpSession loHttp = new HttpSession(10000, 10000);
				Message loMsg = new Message();
				// The message starts out as a failure. As a result, the offline exit, a false
				// success flag and every caught exception all send piFailedMsg, and only the parse
				// branches switch what to piSuccessMsg.
				loMsg.what = piFailedMsg;
				// Connectivity is checked before any request is built. When it fails, the failure
				// code goes out with the same text used for I/O errors, and the server is not
				// contacted.
				if (!Utils.isNetAvailable(poContext)) {
					loMsg.obj = "网络不给力";
					poHandler.sendMessage(loMsg);
					return;
				}
				try {
					// psUrl values carry no leading slash, so Consts.SERVER must end with one for
					// the path to join correctly.
					if (piHttpMethod == HTTP_METHOD_GET) {
						String lsAbsUrl = Consts.SERVER
								+ psUrl;
						if (pmParams != null) {
							// The query string follows a question mark. For example,
							// getLastVersion requests SERVER +
							// "versions/app_last_version?platform=Android".
							lsAbsUrl += ("?" + buildGetParams(pmParams));
						}
						loResponse = loHttp.get(lsAbsUrl);
					} else if (piHttpMethod == HTTP_METHOD_POST) {
						// POST sends the map as a name-value list, or null when no map was given.
						// Values are not URL-encoded here, unlike on the GET path.
						loResponse = loHttp
								.post(Consts.SERVER + psUrl,
										pmParams == null ? null
												: buildPostParams(pmParams));
					} else {
						return;
					}
					// The whole body is read into one string before any parsing starts, so a
					// partial body is never parsed.
					String lsResponse = HttpSession.readContent(loResponse);
					switch (piResultType) {
					case RESPONSE_TYPE_SINGLE:
						Map<String, String> lmSingle = JSONParser
								.parseOne(lsResponse);
						// Boolean.parseBoolean returns true only for the text true, ignoring case.
						// A missing success value (null) or any other text counts as failure, and
						// obj then becomes the msg value, which may itself be null.
						if (Boolean.parseBoolean(lmSingle.get("success"))) {
							loMsg.what = piSuccessMsg;
							loMsg.obj = lmSingle;
						} else {
							loMsg.obj = lmSingle.get("msg");
						}
						break;
					// List replies are not checked for a success field. Any body that parses is
					// reported with piSuccessMsg, including an empty list.
					case RESPONSE_TYPE_MULTI:
						List<Map<String, String>> llMulti = JSONParser
								.parseMulti(lsResponse);
						loMsg.what = piSuccessMsg;
						loMsg.obj = llMulti;
						break;
					case RESPONSE_TYPE_MULTI_IN_SINGLE:
						Map<String, Object> lmMultiInSingle = JSONParser
								.parseMultiInSingle(lsResponse, paMultiKeys);
						// The cast is needed because parseMultiInSingle returns Object values;
						// success is expected to be stored as a String there.
						if (Boolean.parseBoolean((String) lmMultiInSingle
								.get("success"))) {
							loMsg.what = piSuccessMsg;
							loMsg.obj = lmMultiInSingle;
						} else {
							loMsg.obj = lmMultiInSingle.get("msg");
						}
						break;
					case RESPONSE_TYPE_MULTI_IN_MULTI:
						List<Map<String, Object>> llMultiInMulti = JSONParser
								.parseMultiInMulti(lsResponse, paMultiKeys);
						loMsg.what = piSuccessMsg;
						loMsg.obj = llMultiInMulti;
						break;
					}
				} catch (IOException e) {
					// IOException and URISyntaxException map to the same text, and JSONException
					// maps to a separate one. On failure obj is therefore always a String or null,
					// never parsed data.
					loMsg.obj = "网络不给力";
				} catch (URISyntaxException e) {
					loMsg.obj = "网络不给力";
				} catch (JSONException e) {
					loMsg.obj = "服务器返回格式错误";
				}
				// This is the single send point for every path after the connectivity check.
				// Handler.sendMessage queues the message on the Handler's looper, so handleMessage
				// runs there and not on this worker thread.
				poHandler.sendMessage(loMsg);
			}
		}.start();
	}

	/**
	 * Joins key=value pairs with ampersands and encodes only the values, as UTF-8 through
	 * URLEncoder, which turns spaces into plus signs. Keys go in as given, and the field order
	 * follows HashMap iteration, so it is not fixed. Every caller in this class supplies at least
	 * one field, and the final trim relies on that.
	 */
	private static String buildGetParams(Map<String, String> pmParams)
			throws UnsupportedEncodingException {
		Iterator<Entry<String, String>> loIterator = pmParams.entrySet()
				.iterator();
		String lsParams = "";
		while (loIterator.hasNext()) {
			Entry<String, String> loEntry = loIterator.next();
			lsParams += loEntry.getKey() + "="
					+ URLEncoder.encode(String.valueOf(loEntry.getValue()), "UTF-8") + "&";
		}
		// Drops the trailing ampersand that the loop leaves. For example, {city: "A B", limit:
		// "20"} builds "city=A+B&limit=20&" and returns "city=A+B&limit=20", in whichever order
		// the map yields its entries.
		return lsParams.substring(0, lsParams.length() - 1);
	}

	/**
	 * Copies each entry into a BasicNameValuePair in map iteration order, leaving keys and values
	 * exactly as the wrapper put them.
	 */
	private static List<NameValuePair> buildPostParams(
			Map<String, String> pmParams) {
		List<NameValuePair> llParams = new ArrayList<NameValuePair>();
		Iterator<Entry<String, String>> loIterator = pmParams.entrySet()
				.iterator();
		while (loIterator.hasNext()) {
			Entry<String, String> loEntry = loIterator.next();
			llParams.add(new BasicNameValuePair(loEntry.getKey(), loEntry
					.getValue()));
		}
		return llParams;
	}
}
