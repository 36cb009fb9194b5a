/*
 * Message and dialog codes inherited through AppConstants. DIALOG_SUBMIT_ORDER's value of 100
 * equals the literal that prepareOrder passes to showDialog and removeDialog.
 */
package com.callenia.config;

public interface StepCodes {
	public static final int MSG_PAY_ORDER = 101;
	public static final int stepCode111 = 111;
	public static final int MSG_SHOW_MESSAGE = 121;
	public static final int MSG_UPDATE_APK = 131;
	public static final int MSG_CALL_NATIVE = 141;
	public static final int MSG_DELAYED_MESSAGE = 151;
	public static final int DIALOG_SUBMIT_ORDER = 100;
	public static final int stepCode110 = 110;
	public static final int stepCode120 = 120;
}
