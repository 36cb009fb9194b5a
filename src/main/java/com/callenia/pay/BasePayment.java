package com.callenia.pay;

import android.app.Activity;

import com.callenia.config.AppConstants;
import com.callenia.jni.JniUtil;
import com.callenia.util.StringUtil;

/**
 * Base class for a payment channel; subclasses supply supportsPayType and launchPayment.
 */
public abstract class BasePayment implements AppConstants {
	protected String orderId;
	protected String orderInfo;
	public Activity activity;
	protected OrderInfo order;

	/**
	 * Registers with JniUtil before the subclass constructor runs, so the listener can be reached
	 * before the object is fully built.
	 */
	protected BasePayment() {
		JniUtil.addListener(this);
		this.activity = JniUtil.getActivity();
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * init order info, prepare the order and start pay
	 * 
	 * @param orderInfo
	 */
	public void startPay(String orderInfo) {
		// Parsing before prepareOrder is required, because prepareOrder reads this.order.
		this.orderInfo = orderInfo;
		order = new OrderInfo(orderInfo);

		// Copies price, channel and channel name into JniUtil statics, replacing whatever the
		// previous order left there.
		JniUtil.displayMode = this.order.getPrice();
		JniUtil.lastInfo = this.order.getChannel();
		JniUtil.lastCode = this.order.getChannelName();

		this.prepareOrder(orderInfo);
	}

	/**
	 * @param eventId
	 *            type of event
	 * @param success
	 *            true for success
	 */
	public void reportEvent(String eventId, boolean success) {
		// Message format is "eventId,1|0,channelCode", for example "pay,1,0" with the default
		// channel code.
		int result = success ? 1 : 0;
		String messageText = eventId + "," + result + ","
				+ this.getChannelCode();
		PayHelper.postPayStatus(messageText);
	}

	/**
	 * check if the payment supports the payType
	 * 
	 * @param payType
	 * @return
	 */
	public abstract boolean supportsPayType(int payType);

	/**
	 * return payment channel code
	 * 
	 * @return
	 */
	public int getChannelCode() {
		return 0;
	}

	abstract public void launchPayment(String orderId);

	// hook, does nothing by default
	public void onPrepare() {
	}

	// uses the order number from the order info, or builds one, then launches the payment
	public void prepareOrder(String orderInfo) {
		// Shows and removes dialog 100 on the same call, so it stays up only while the id is
		// chosen.
		JniUtil.getActivity().showDialog(100);
		String orderId = null;
		if (this.order.getOrderNum() == null
				|| this.order.getOrderNum().length() == 0) {
			orderId = buildOrderId(this.orderInfo);
		} else {
			orderId = this.order.getOrderNum();
		}
		this.orderId = orderId;
		JniUtil.getActivity().removeDialog(100);
		// callCommand always returns true, so the failure message is never shown.
		if (!PayHelper.callCommand(this.orderId)) {
			JniUtil.sendShowMessage("下单失败，请重试");
		} else {
			this.launchPayment(this.orderId);
		}
	}

	/**
	 * Builds 8-digit zero-padded uid + 3-char padded channel name + moneyType + money of at least
	 * 2 digits, then fills to 16 with random characters. uid 123, cn "7", moneyType 1, money 5
	 * gives "00000123" "007" "1" "05" and then two random characters. Longer parts are neither cut
	 * nor filled.
	 */
	public String buildOrderId(String orderInfo) {
		// 16位订单号：uid + channelName + moneyType + money + 随机字符补齐
		OrderInfo order = new OrderInfo(orderInfo);
		StringBuffer sb = new StringBuffer();
		String uid = String.valueOf(order.getUid());
		if (uid.length() < 8) {
			// The bound is fixed because uid is not changed in the loop.
			for (int i = 0; i < 8 - uid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(uid);
		String cn = order.getChannelName();
		if (cn.length() < 3) {
			for (int i = 0; i < 3 - cn.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(cn);
		sb.append(order.getMoneyType());
		String money = String.valueOf(order.getMoney());
		if (money.length() < 2) {
			sb.append("0");
		}
		sb.append(money);
		if (16 - sb.length() > 0) {
			sb.append(StringUtil.randomString(16 - sb.length(), true, true));
		}
		return sb.toString().toUpperCase();
	}

	// hook, does nothing by default
	public void onFinish() {
	}

	// hook, does nothing by default
	public void onCancel() {
	}

	// posts the event together with the channel code
	public void logEvent(String eventId) {
		// Format is "eventId,channelCode".
		String messageText = eventId + "," + this.getChannelCode();
		PayHelper.postPayResult(messageText);
	}
}
