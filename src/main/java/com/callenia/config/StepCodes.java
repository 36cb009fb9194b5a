package com.callenia.config;

/**
 * Step codes, inherited by every class that implements AppConstants.
 */
public interface StepCodes {
	public static final int stepCode101 = 101;
	public static final int stepCode111 = 111;
	public static final int stepCode121 = 121;
	public static final int stepCode131 = 131;
	public static final int stepCode141 = 141;
	public static final int stepCode151 = 151;
	public static final int stepCode100 = 100;
	public static final int stepCode110 = 110;
	public static final int stepCode120 = 120;
}
