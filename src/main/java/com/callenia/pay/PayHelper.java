package com.callenia.pay;

import android.os.Handler;

import com.callenia.config.AppConstants;
import com.callenia.jni.JniUtil;

import java.util.Random;

/**
 * Static helpers that pass payment data to native code.
 */
public class PayHelper implements AppConstants {

	/**
	 * 生成指定位数的随机数
	 * 
	 * @param len
	 * @return
	 */
	public static String randomDigits(int len) {
		// Makes a new Random for each digit; len 0 or less gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append(new Random().nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * passes the order id to native code, always returns true
	 * 
	 * @param commandId
	 * @return
	 */
	public static boolean callCommand(String commandId) {
		// 25556 is a fixed native command id; the result is always true whatever happens on the
		// native side.
		JniUtil.callCCMD(25556, commandId);
		return true;
	}

	// sends the payload to the native side after a short delay
	public static void postPayResult(final String payload) {
		// Runs after 300 ms on the main looper and sends code 76794.
		Handler syncHandler = new Handler(JniUtil.getActivity().getMainLooper());
		syncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				JniUtil.sendCallbackMessage(76794, payload);
			}
		}, (long) 300);
	}

	/**
	 * Same delay as postPayResult, but sends code 76788.
	 */
	public static void postPayStatus(final String statusText) {
		Handler syncHandler = new Handler(JniUtil.getActivity().getMainLooper());
		syncHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				JniUtil.sendCallbackMessage(76788,
						statusText);
			}
		}, (long) 300);
	}
}
