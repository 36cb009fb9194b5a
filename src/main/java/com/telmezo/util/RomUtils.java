package com.telmezo.util;

import android.os.Build;

/**
 * Tells the vendor ROMs that keep their own permission manager.
 */
public class RomUtils
{
	public static boolean isMiui()
	{
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isMeizu()
	{
		// Flyme in the display string also matches Flyme running on non-Meizu hardware.
		return "Meizu".equalsIgnoreCase(Build.MANUFACTURER) ||
				(Build.DISPLAY != null && Build.DISPLAY.contains("Flyme"));
	}
}
