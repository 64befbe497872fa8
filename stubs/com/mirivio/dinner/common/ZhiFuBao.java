// Stand-in for the Alipay payment: answers 121 (not paid) unless a test's own call to setPayForTest(true) lets it answer 120 (paid).
package com.mirivio.dinner.common;

import android.app.Activity;
import android.os.Handler;

import java.math.BigDecimal;

public class ZhiFuBao {
	private static boolean mbPay;

	public static void setPayForTest(boolean pbPay) {
		mbPay = pbPay;
	}

	public static void pay(Activity poActivity, Handler poHandler, String psTradeNo, String psSubject, String psBody,
			String psPrice) {
		boolean lbValid;
		try {
			lbValid = new BigDecimal(psPrice).signum() > 0;
		} catch (RuntimeException e) {
			lbValid = false;
		}
		if (!lbValid) {
			poHandler.obtainMessage(121, "金额错误").sendToTarget();
		} else if (mbPay) {
			poHandler.obtainMessage(120, psTradeNo).sendToTarget();
		} else {
			poHandler.obtainMessage(121, "支付未完成").sendToTarget();
		}
	}
}
