package com.callenia.pay;

import com.callenia.jni.JniUtil;

import billing.PaymentApp;

/**
 * The payment channel for Alipay (22) and WeChat (30) orders: hands the order to the payment app
 * and reports its answer to native as the "pay" event.
 */
public class AppPayment extends BasePayment {

	@Override
	public boolean supportsPayType(int payType) {
		return payType == JniUtil.ALIPAY_TYPE || payType == JniUtil.WECHAT_TYPE;
	}

	@Override
	public void launchPayment(String orderId) {
		// The pay type comes from the order, not from orderId, and the result is reported whatever
		// it is.
		boolean paid = PaymentApp.pay(this.order.getPayType(), orderId, this.orderInfo);
		reportEvent("pay", paid);
	}
}
