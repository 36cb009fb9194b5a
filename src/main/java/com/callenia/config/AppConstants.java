/*
 * Merges StepCodes and ExtraCodes so implementers reach both constant sets unqualified.
 */
package com.callenia.config;

public interface AppConstants extends StepCodes, ExtraCodes {
}
