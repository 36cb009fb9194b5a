/*
 * Mutable static strings visible process-wide; each starts empty, not null.
 */
package com.callenia.config;

public class SharedState {
	public static String lastOrderId = "";
	public static String lastPayload = "";
	public static String lastResult = "";
}
