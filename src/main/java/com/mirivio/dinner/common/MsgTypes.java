/*
 * Assigns the int message type codes that tag each success or failure outcome of an operation.
 * Every operation gets a pair of codes, and the failure code is always the success code plus one.
 * Every success code is even and every failure code is odd. All values are distinct. Because these
 * are compile-time constants, Java copies their values into the classes that use them, so any code
 * that reads a changed value must be recompiled.
 */
package com.mirivio.dinner.common;

/**
 * 消息类型表
 * 成功与失败成对出现，失败值为成功值加1
 */
public class MsgTypes {
	
	/**
	 * Codes run in blocks of ten, one block per feature. Related operations share a block by
	 * taking the next free pair, as 112 to 115 do inside the register block that starts at 110.
	 */
	public static final int LOGIN_SUCCESS = 100;			//登录成功
	public static final int LOGIN_FAILED = 101;
	
	public static final int REGISTER_SUCCESS = 110;		//注册
	public static final int REGISTER_FAILED = 111;
	
	public static final int SEND_VERIFY_CODE_REGISTER_SUCCESS = 112;		//发送"注册验证码"
	public static final int SEND_VERIFY_CODE_REGISTER_FAILED = 113;
	
	public static final int IS_USERNAME_EXIST_SUCCESS = 114;	//判断用户名是否已存在
	public static final int IS_USERNAME_EXIST_FAILED = 115;
	
	public static final int PAY_ALIPAY_SUCCESS = 120;		//支付宝支付
	public static final int PAY_ALIPAY_FAILED = 121;
	
	public static final int GET_USER_INFO_SUCCESS = 130;	//获取用户全部信息
	public static final int GET_USER_INFO_FAILED = 131;
	
	public static final int GET_MOTHER_DISH_SHOP_INFO_SUCCESS = 140;	//获取母餐店铺信息
	public static final int GET_MOTHER_DISH_SHOP_INFO_FAILED = 141;
	
	public static final int GET_MOTHER_DISHES_SUCCESS = 150;	//获取母餐商品信息
	public static final int GET_MOTHER_DISHES_FAILED = 151;
	
	public static final int GET_DEFAULT_RECEIVE_ADDR_SUCCESS = 160;	//获取默认收货地址
	public static final int GET_DEFAULT_RECEIVE_ADDR_FAILED = 161;
	
	/**
	 * The address list uses 170 and 171, and the single address lookup below uses 172 and 173, so
	 * both share the 170 block.
	 */
	public static final int GET_RECEIVE_ADDRS_SUCCESS = 170;	//获取收货地址列表
	public static final int GET_RECEIVE_ADDRS_FAILED = 171;
	
	public static final int GET_RECEIVE_ADDR_SUCCESS = 172;		//获取单个收货地址
	public static final int GET_RECEIVE_ADDR_FAILED = 173;
	
	public static final int ADD_RECEIVE_ADDR_SUCCESS = 180;	//添加收货地址
	public static final int ADD_RECEIVE_ADDR_FAILED = 181;
	
	public static final int SET_DEFAULT_RECEIVE_ADDR_SUCCESS = 190;	//设置默认收货地址
	public static final int SET_DEFAULT_RECEIVE_ADDR_FAILED = 191;
	
	public static final int EDIT_RECEIVE_ADDR_SUCCESS = 200;	//编辑收货地址
	public static final int EDIT_RECEIVE_ADDR_FAILED = 201;
	
	public static final int DELETE_RECEIVE_ADDR_SUCCESS = 210;	//删除单个地址
	public static final int DELETE_RECEIVE_ADDR_FAILED = 211;
	
	public static final int ADD_MOTHER_DISH_ORDER_SUCCESS = 220;	//添加订单
	public static final int ADD_MOTHER_DISH_ORDER_FAILED = 221;
	
	/**
	 * Marking an order as paid (230 and 231) and paying it with coin (232 and 233) share the 230
	 * block.
	 */
	public static final int SET_MOTHER_DISH_ORDER_PAID_SUCCESS = 230;	//设置支付成功信息
	public static final int SET_MOTHER_DISH_ORDER_PAID_FAILED = 231;
	
	public static final int PAY_MOTHER_DISH_ORDER_BY_COIN_SUCCESS = 232;//货币支付“母餐”订单
	public static final int PAY_MOTHER_DISH_ORDER_BY_COIN_FAILED = 233;
	
	/**
	 * Declared before the 240 pairs, but its values are numerically after them. Callers compare
	 * the numbers, not the order of declaration, so the order here has no effect.
	 */
	public static final int CANCEL_MOTHER_DISH_ORDER_SUCCESS = 250;		//取消母餐订单
	public static final int CANCEL_MOTHER_DISH_ORDER_FAILED = 251;
	
	public static final int GET_HISTORY_MOTHER_DISH_ORDERS_SUCCESS = 240;//获取历史订单
	public static final int GET_HISTORY_MOTHER_DISH_ORDERS_FAILED = 241;
	
	public static final int GET_NEW_MOTHER_DISH_ORDERS_SUCCESS = 242;	//获取最新订单
	public static final int GET_NEW_MOTHER_DISH_ORDERS_FAILED = 243;
	
	public static final int GET_IS_CITY_SUPPORT_SUCCESS = 260;		//判断城市是否被支持
	public static final int GET_IS_CITY_SUPPORT_FAILED = 261;
	
	public static final int GET_COIN_RECHARGE_AMOUNTS_SUCCESS = 270;	//获取可输入的货币充值金额
	public static final int GET_COIN_RECHARGE_AMOUNTS_FAILED = 271;
	
	public static final int ADD_COIN_RECHARGE_SUCCESS = 280;	//添加货币充值订单
	public static final int ADD_COIN_RECHARGE_FAILED = 281;
	
	public static final int GET_HISTORY_MONEY_COIN_FLOWS_SUCCESS = 290;	//获取历史货币流水记录
	public static final int GET_HISTORY_MONEY_COIN_FLOWS_FAILED = 291;
	
	public static final int GET_NEW_MONEY_COIN_FLOWS_SUCCESS = 292;		//获取最新货币流水记录
	public static final int GET_NEW_MONEY_COIN_FLOWS_FAILED = 293;
	
	//获取历史货币商品信息
	public static final int GET_HISTORY_COIN_GOODS_SUCCESS = 300;	
	public static final int GET_HISTORY_COIN_GOODS_FAILED = 301;
	
	//获取最新货币商品记录
	public static final int GET_NEW_COIN_GOODS_SUCCESS = 302;		
	public static final int GET_NEW_COIN_GOODS_FAILED = 303;
	
	public static final int GET_COIN_GOODS_INFO_SUCCESS = 310;		//获取货币商品详细信息
	public static final int GET_COIN_GOODS_INFO_FAILED = 311;
	
	/**
	 * Takes the whole 320 block for a single pair; 322 and above are unused.
	 */
	public static final int GET_COIN_GOODS_BY_IDS_SUCCESS = 320;
	public static final int GET_COIN_GOODS_BY_IDS_FAILED = 321;
	
	public static final int CREATE_COIN_GOODS_ORDER_SUCCESS = 330;		//创建货币商品订单
	public static final int CREATE_COIN_GOODS_ORDER_FAILED = 331;
	
	/**
	 * Within the 340 block, the history pair (342 and 343) comes first in the file, while the
	 * new-orders pair below holds the lower values, 340 and 341.
	 */
	public static final int GET_HISTORY_COIN_GOODS_ORDERS_SUCCESS = 342;	//获取货币商品订单信息
	public static final int GET_HISTORY_COIN_GOODS_ORDERS_FAILED = 343;
	
	public static final int GET_NEW_COIN_GOODS_ORDERS_SUCCESS = 340;	
	public static final int GET_NEW_COIN_GOODS_ORDERS_FAILED = 341;
	
	/**
	 * Holds 360 even though it is declared before the 350 pair below it. Any new pair must be
	 * checked against the whole table, not just the nearby lines, to avoid reusing a value.
	 */
	public static final int GET_COIN_GOODS_ORDER_SUCCESS = 360;
	public static final int GET_COIN_GOODS_ORDER_FAILED = 361;
	
	public static final int SET_COIN_GOODS_ORDER_RECEIVED_SUCCESS = 350;		//设置已收货
	public static final int SET_COIN_GOODS_ORDER_RECEIVED_FAILED = 351;
	
	public static final int GET_NEW_COMMENTS_SUCCESS = 370;				//获取最新评论
	public static final int GET_NEW_COMMENTS_FAILED = 371;
	
	public static final int GET_HISTORY_COMMENTS_SUCCESS = 372;				//获取历史评论
	public static final int GET_HISTORY_COMMENTS_FAILED = 373;
	
	public static final int SET_COMMENT_USEFUL_SUCCESS = 380;				//设置评论“有用”标志
	public static final int SET_COMMENT_USEFUL_FAILED = 381;
	
	public static final int ADD_COMMENT_SUCCESS = 390;						//提交评论
	public static final int ADD_COMMENT_FAILED = 391;
	
	public static final int GET_NEW_REPLIES_SUCCESS = 400;				//获取最新回复
	public static final int GET_NEW_REPLIES_FAILED = 401;
	
	public static final int GET_HISTORY_REPLIES_SUCCESS = 402;				//获取历史回复
	public static final int GET_HISTORY_REPLIES_FAILED = 403;
	
	public static final int ADD_REPLY_SUCCESS = 410;				//回复
	public static final int ADD_REPLY_FAILED = 411;
	
	/**
	 * The coin-transfer verification code and the transfer itself each use their own block, 420
	 * and 430, rather than sharing one.
	 */
	public static final int SEND_VERIFY_CODE_TRANS_COIN_SUCCESS = 420;		//发送"转余额"验证码
	public static final int SEND_VERIFY_CODE_TRANS_COIN_FAILED = 421;
	
	public static final int TRANS_COIN_SUCCESS = 430;				//转余额
	public static final int TRANS_COIN_FAILED = 431;
	
	public static final int SHAKE_FOR_AWARD_SUCCESS = 440;					//摇一摇领优惠券
	public static final int SHAKE_FOR_AWARD_FAILED = 441;
	
	/**
	 * Uses 90 and 91, below every other code, so it sits outside the feature blocks that start at
	 * 100 even though it is declared last.
	 */
	public static final int GET_LAST_VERSION_SUCCESS = 90;			//获取最新版本信息
	public static final int GET_LAST_VERSION_FAILED = 91;
	
}
