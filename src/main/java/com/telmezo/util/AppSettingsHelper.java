package com.telmezo.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens this app's settings page and tells when permissions must be checked by hand.
 */
public class AppSettingsHelper
{
	/** Request code of the settings page; CodeScanDialog closes when it returns. */
	public static final int REQUEST_SETTINGS = 10;

	public static void openPermissionSettings(Activity activity)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS ,
				Uri.fromParts("package" , activity.getPackageName() , null));
		// The settings page sets no result, so the caller should act on the request code alone.
		activity.startActivityForResult(intent , REQUEST_SETTINGS);
	}

	/**
	 * Before Android 6 there are no runtime permissions, but MIUI and Flyme deny them in their own
	 * manager, so they must be checked by hand.
	 */
	public static boolean needsManualCheck()
	{
		// From Android 6 on, the normal runtime permission checks apply instead.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (RomUtils.isMiui() || RomUtils.isMeizu());
	}
}
