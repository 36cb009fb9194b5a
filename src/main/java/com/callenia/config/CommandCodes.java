/*
 * Declares int command codes as interface constants, and nothing here maps them to behaviour.
 * AppConstants does not extend this interface, so classes that implement AppConstants must still
 * qualify these names as CommandCodes.X. Several names share one value, so a switch cannot list
 * such pairs as separate cases.
 */
package com.callenia.config;

public interface CommandCodes {

	/**
	 * Codes within a group rise in steps of three: 1641, 1644, 1647, 1650, 1653.
	 */
	public static final int COMMAND_1641 = 1641;
	
	public static final int COMMAND_1644 = 1644;
	    
	public static final int COMMAND_1647 = 1647;
	
	public static final int COMMAND_1650 = 1650;
	    
	public static final int COMMAND_1653 = 1653;
	    
	/**
	 * The five-digit codes start here, and their trailing digits follow the same step of three.
	 */
	public static final int COMMAND_16923 = 16923;
	
	public static final int COMMAND_16926 = 16926;
	    
	public static final int COMMAND_16929 = 16929;
	
	public static final int COMMAND_16932 = 16932;
	
	public static final int COMMAND_16935 = 16935;
	    
	public static final int COMMAND_16938 = 16938;
	
	public static final int COMMAND_1893 = 1893;
	
	public static final int COMMAND_1896 = 1896;
	
	public static final int COMMAND_1923 = 1923;
	
	public static final int COMMAND_1926 = 1926;
	
	public static final int COMMAND_1929 = 1929;
	
	public static final int COMMAND_1932 = 1932;	
	
	public static final int COMMAND_1935 = 1935;
	
	public static final int COMMAND_1938 = 1938;
	
	public static final int COMMAND_1941 = 1941;
	    
	public static final int COMMAND_1944 = 1944;
	
	public static final int COMMAND_16113 = 16113;
	
	public static final int COMMAND_151023 = 151023;
	
	public static final int COMMAND_151026 = 151026;
	
	public static final int COMMAND_111129 = 111129;
	
	public static final int COMMAND_111123 = 111123;
	    
	public static final int COMMAND_90123 = 90123;
	
	public static final int COMMAND_90144 = 90144;
	
	public static final int COMMAND_90147 = 90147;
	
	public static final int COMMAND_90150 = 90150;
	
	public static final int COMMAND_90153 = 90153;		
	
	public static final int COMMAND_90204 = 90204;
	
	public static final int COMMAND_111273 = 111273;
	    
	public static final int COMMAND_111126 = 111126;
	
	public static final int COMMAND_111132 = 111132;
	
	public static final int COMMAND_111135 = 111135;
	
	public static final int COMMAND_90222 = 90222;
	    
	/**
	 * Same value as the literal that PayHelper.postPayStatus passes to
	 * JniUtil.sendCallbackMessage; changing this constant alone does not change that call.
	 */
	public static final int COMMAND_76788 = 76788;
	
	/**
	 * Equal to COMMAND_90204, so comparisons against either name match the same code.
	 */
	public static final int COMMAND_90204_ALT = 90204;
	
	public static final int COMMAND_171123 = 171123;
	
	public static final int COMMAND_171126 = 171126;
	    
	public static final int COMMAND_171129 = 171129;
	
	public static final int COMMAND_171132 = 171132;
	
	public static final int COMMAND_171135 = 171135;
	
	public static final int COMMAND_171138 = 171138;
	
	/**
	 * The _ALT constants from here to COMMAND_111135_ALT repeat COMMAND_111123 through
	 * COMMAND_111135 value for value.
	 */
	public static final int COMMAND_111123_ALT = 111123;
	    
	public static final int COMMAND_111126_ALT = 111126;
	
	public static final int COMMAND_111129_ALT = 111129;
	
	public static final int COMMAND_111132_ALT = 111132;
	
	public static final int COMMAND_111135_ALT = 111135;
	
	public static final int COMMAND_76791 = 76791;
	
	/**
	 * Repeats COMMAND_76788, the status code sent by postPayStatus.
	 */
	public static final int COMMAND_76788_ALT = 76788;
	
	/**
	 * Matches the literal that PayHelper.postPayResult sends with logEvent payloads; that call
	 * writes the number out rather than referencing this constant.
	 */
	public static final int COMMAND_76794 = 76794;
	
	public static final int COMMAND_90132 = 90132;
	
	public static final int COMMAND_90135 = 90135;
	
	public static final int COMMAND_90138 = 90138;
	
	public static final int COMMAND_90141 = 90141;
	    
	public static final int COMMAND_90126 = 90126;
	
	public static final int COMMAND_90129 = 90129;
	
	public static final int COMMAND_18123 = 18123;
	
	public static final int COMMAND_18126 = 18126;
	
	/**
	 * This group is declared out of numeric order (16713, 16716, then 16695), so declaration order
	 * carries no meaning and only the values matter.
	 */
	public static final int COMMAND_16713 = 16713;
	    
	public static final int COMMAND_16716 = 16716;
	
	public static final int COMMAND_16695 = 16695;
	
	public static final int COMMAND_16704 = 16704;
	
	public static final int COMMAND_16707 = 16707;
	
	public static final int COMMAND_16710 = 16710;
	    
	public static final int COMMAND_16719 = 16719;
	
	public static final int COMMAND_16722 = 16722;
	
	public static final int COMMAND_16725 = 16725;
	
	public static final int COMMAND_16728 = 16728;
	
	public static final int COMMAND_16731 = 16731;
	    
	public static final int COMMAND_16734 = 16734;
	
	public static final int COMMAND_16737 = 16737;
	
	public static final int COMMAND_1683 = 1683;
	
	public static final int COMMAND_1713 = 1713;
	
	public static final int COMMAND_1773 = 1773;
	    
	/**
	 * The last group, 1623 to 1635, is also stepped by three.
	 */
	public static final int COMMAND_1623 = 1623;
	
	public static final int COMMAND_1626 = 1626;
	
	public static final int COMMAND_1629 = 1629;
	
	public static final int COMMAND_1632 = 1632;
	
	public static final int COMMAND_1635 = 1635;
	
}
