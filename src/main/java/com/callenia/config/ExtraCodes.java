/*
 * Holds one int constant inherited through AppConstants by implementing classes.
 */
package com.callenia.config;

public interface ExtraCodes {
	public static final int extraCode41 = 41;
}
