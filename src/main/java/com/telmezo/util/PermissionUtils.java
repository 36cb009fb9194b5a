/*
 * Decides whether the app holds runtime permissions and, when it does not, shows a non-cancelable
 * dialog that can send the user to the app's permission settings. checkPermissions is the entry
 * point: depending on AppSettingsHelper.needsManualCheck(), the SDK level and RomUtils.isMiui(),
 * it combines hasSelfPermission (app op plus runtime check), PermissionChecker results and, for
 * the camera, an actual open of camera 0 in checkCameraPermission. showPermissionTip uses
 * showPermissionDialog and configureDialog to explain a camera or storage denial.
 */
package com.telmezo.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

public class PermissionUtils
{
	private static final String TAG = PermissionUtils.class.getSimpleName();

	/**
	 * Camera first, then both storage permissions; showPermissionTip given this array shows only
	 * the camera dialog, because CAMERA matches first.
	 */
	public static String[] CAMERA_AND_STORAGE_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Given this array, showPermissionTip shows the album dialog, since its first entry is a
	 * storage permission.
	 */
	public static String[] STORAGE_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Returns the same dialog it receives, so builder.create() can be wrapped inline.
	 */
	private static <T extends Dialog> T configureDialog(final T dialog , boolean isCancelable)
	{
		dialog.setCancelable(isCancelable);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface , int keyCode ,
					KeyEvent keyEvent)
			{
				// Consumes the first press of the search key so it cannot act on the dialog; repeats
				// pass through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	/**
	 * Shows the dialog at once and returns it so the caller can dismiss it later. It cannot be
	 * closed with back or by touching outside, so the user leaves it through one of the two
	 * buttons.
	 */
	public static Dialog showPermissionDialog(Context context , String title ,
			String message ,
			DialogInterface.OnClickListener positiveOnClick ,
			DialogInterface.OnClickListener negativeOnClick)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("前往授权" , positiveOnClick);
		// With no caller listener, the cancel button gets one that only dismisses the dialog.
		if (negativeOnClick != null)
		{
			builder.setNegativeButton(android.R.string.cancel , negativeOnClick);
		}
		else
		{
			builder.setNegativeButton(android.R.string.cancel ,
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog , int which)
				{
					dialog.dismiss();
				}
			});
		}
		Dialog permissionDialog = configureDialog(builder.create() , false);
		permissionDialog.show();

		return permissionDialog;
	}

	/**
	 * Maps camera and the two storage permissions to their app-op strings; any other permission is
	 * returned unchanged, e.g. RECORD_AUDIO comes back as "android.permission.RECORD_AUDIO".
	 */
	public static String permissionToAppOp(String permission)
	{
		if (permission.equals(Manifest.permission.CAMERA))
		{
			return "android:camera";
		}
		else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			return "android:read_external_storage";
		}
		else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			return "android:write_external_storage";
		}
		return permission;
	}

	public static void openAppSettings(Activity activity)
	{
		AppSettingsHelper.openPermissionSettings(activity);
	}

	/**
	 * Walks the list in order, shows one dialog for the first camera or storage permission it
	 * meets, then stops; other permissions are passed over, and a list without these shows
	 * nothing. E.g. RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, CAMERA shows only the album dialog.
	 */
	public static void showPermissionTip(final Activity activity , String... permissions)
	{
		for (int i = 0; i < permissions.length; i++)
		{
			String permission = permissions[i];
			if (permission.equals(Manifest.permission.CAMERA))
			{
				PermissionUtils.showPermissionDialog(activity , "提示" ,
						"相机没有被授权，无法拍照与扫描二维码，请先授权" ,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog , int which)
					{
						PermissionUtils.openAppSettings(activity);
					}
				} , new DialogInterface.OnClickListener()
				{
					// A no-op listener instead of null keeps showPermissionDialog from installing
					// its own dismiss listener.
					@Override
					public void onClick(DialogInterface dialog , int which)
					{

					}
				});

				break;
			}
			else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
					permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				PermissionUtils.showPermissionDialog(activity , "提示" ,
						"相册没有被授权，无法发送和保存照片，请先授权" ,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog , int which)
					{
						PermissionUtils.openAppSettings(activity);
					}
				} , new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog , int which)
					{

					}
				});

				break;
			}
		}
	}

	/**
	 * Tests camera access by opening camera 0: true only when open returns a camera whose
	 * parameters are non-null. Any exception during the open leaves the result false.
	 */
	public static boolean checkCameraPermission()
	{
		boolean result = false;
		Camera camera = null;
		try
		{
			camera = Camera.open(0);
			result = camera != null && camera.getParameters() != null;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Log.d(TAG , "checkPermissions....camera == null "+(camera ==null));
			Log.d(TAG , "checkPermissions....result "+(result));

			// Released in finally so the probe does not keep the camera open for the rest of the
			// app.
			if ( camera != null )
			{
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			}
		}
		return result;
	}

	/**
	 * manifest文件中有没有那个权限 只是判断了安装的应用，所以系统权限返回false
	 * @param permission 权限名字
	 * @return 如果manifest中声明了该权限返回 true ，否则返回false
	 */
	public static boolean hasPermissionInManifest(Activity activity ,
			String permission)
	{
		PackageManager pm = activity.getPackageManager();
		List<PackageInfo> packageInfos = null;
		try
		{
			// If this query throws, packageInfos stays null, the loop never runs and the method
			// returns false.
			packageInfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Scans every installed package to find this app's own entry, whose requestedPermissions
		// lists what the manifest asks for.
		for (int i = 0; packageInfos != null && i < packageInfos.size(); i++)
		{
			PackageInfo item = packageInfos.get(i);          //应用程序的包信息
			if ((item.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)      //过滤掉系统应用程序
			{
				//判断包名是否相等
				if (activity.getPackageName().equals(item.packageName))
				{
					String[] item_permissions = item.requestedPermissions;
					if (null != item_permissions)
					{
						for (String ip : item_permissions)
						{
							if (permission.equals(ip))
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Combines the app-op mode with the runtime permission state. From KitKat on, a permission
	 * with no app op, or whose op is allowed for this package, goes on to the combined check; an
	 * op in any other mode leaves the result false. Exceptions fall back to the checks in the
	 * catch block.
	 */
	public static boolean hasSelfPermission(Activity activity ,
			String permission)
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			AppOpsManager appOpsManager = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
			try
			{
				String opPermission = AppOpsManagerCompat.permissionToOp(permission);

				Log.d(TAG , "hasSelfPermissionForXiaomi....op " + opPermission);
				Log.d(TAG , "hasSelfPermissionForXiaomi....context.getPackageName " + activity.getPackageName());

				//对于权限管理方面，小米有自己控制的一层
				int op = TextUtils.isEmpty(opPermission) ?
						AppOpsManagerCompat.MODE_ALLOWED
						: AppOpsManagerCompat.noteProxyOp(activity , opPermission ,
						activity.getPackageName());
				if (TextUtils.isEmpty(opPermission)
						|| op == AppOpsManagerCompat.MODE_ALLOWED)
				{
					int auth = ActivityCompat.checkSelfPermission(activity,
							permission);
					int retMode = appOpsManager.checkOp(opPermission ,
							Binder.getCallingUid() , activity.getPackageName());

					Log.d(TAG , "hasSelfPermissionForXiaomi....checkOp " + retMode);
					Log.d(TAG , "hasSelfPermissionForXiaomi....auth " + auth);
					// Only a granted permission with MODE_IGNORED gives false here; every other
					// pair, including a runtime permission that is not granted, reaches the last
					// branch and gives true.
					if (auth == PackageManager.PERMISSION_GRANTED
							&& retMode == AppOpsManagerCompat.MODE_ALLOWED)
					{
						result = true;
					}
					else if (auth == PackageManager.PERMISSION_GRANTED
							&& retMode == AppOpsManagerCompat.MODE_IGNORED)
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Fallback: true only when all six checks report granted; any single denial gives
				// false.
				if (PermissionChecker.checkCallingOrSelfPermission(activity , permission) == PermissionChecker.PERMISSION_DENIED ||
						PermissionChecker.checkCallingOrSelfPermission(activity , permission) == PermissionChecker.PERMISSION_DENIED_APP_OP ||
						PermissionChecker.checkCallingOrSelfPermission(activity , permission) != PermissionChecker.PERMISSION_GRANTED ||
						PermissionChecker.checkSelfPermission(activity , permission) != PermissionChecker.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(activity , permission)
								!= PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(activity , permission)
								!= PackageManager.PERMISSION_GRANTED)
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}
		else
		{
			// Below KitKat, a permission without an app op counts as held.
			String opPermission = AppOpsManagerCompat.permissionToOp(permission);

			if (opPermission == null)
			{
				return true;
			}

			int op = AppOpsManagerCompat.noteOp(activity , opPermission , Process.myPid() ,
					activity.getPackageName());
			// An allowed op still needs PermissionChecker to report granted; MODE_IGNORED and
			// every other mode give false.
			if (op == AppOpsManagerCompat.MODE_ALLOWED)
			{
				result = PermissionChecker.checkCallingOrSelfPermission(activity , permission)
						== PermissionChecker.PERMISSION_GRANTED;
			}
			else if (op == AppOpsManagerCompat.MODE_IGNORED)
			{
				result = false;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * 检查权限
	 */
	public static boolean checkPermissions(Activity activity ,
			String... permissions)
	{
		// Stays true unless a check fails, so an empty list, or a device below Marshmallow where
		// no manual check is needed, returns true without checking anything.
		boolean result = true;

		boolean isMeizu = RomUtils.isMeizu();
		boolean isMiui = RomUtils.isMiui();

		// When manual checking is needed, a camera permission in the list is checked by opening the
		// camera; the other entries are checked as well.
		if (AppSettingsHelper.needsManualCheck())
		{
			Log.d(TAG , "checkPermissions....");
			Log.d(TAG , "checkPermissions....isMeizu " + isMeizu);
			Log.d(TAG , "checkPermissions....isMiui " + isMiui);
			for (int i = 0; i < permissions.length; i++)
			{
				// Compared ignoring case; a camera entry is probed by opening the camera instead
				// of querying its permission.
				if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA))
				{
					if (!checkCameraPermission())
					{
						return false;
					}
				}
				else
				{
					// An entry that fails hasSelfPermission or does not get PERMISSION_GRANTED
					// from PermissionChecker ends the loop with false.
					if (!hasSelfPermission(activity , permissions[i])
							|| PermissionChecker.checkCallingOrSelfPermission(activity ,
							permissions[i])
							== PermissionChecker.PERMISSION_DENIED
							|| PermissionChecker.checkCallingOrSelfPermission(activity ,
							permissions[i])
							== PermissionChecker.PERMISSION_DENIED_APP_OP
							|| PermissionChecker.checkCallingOrSelfPermission(activity ,
							permissions[i]) != PermissionChecker.PERMISSION_GRANTED)
					{
						return false;
					}
				}
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& permissions != null)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				// On MIUI the app-op aware hasSelfPermission must pass before the standard check.
				if (isMiui)
				{
					if (!hasSelfPermission(activity , permissions[i]))
					{
						return false;
					}
				}
				// This branch rejects only explicit PERMISSION_DENIED or PERMISSION_DENIED_APP_OP
				// results.
				if (PermissionChecker.checkCallingOrSelfPermission(activity , permissions[i])
						== PermissionChecker.PERMISSION_DENIED ||
						PermissionChecker.checkCallingOrSelfPermission(activity , permissions[i])
								== PermissionChecker.PERMISSION_DENIED_APP_OP)
				{
					return false;
				}
			}
		}

		return result;
	}
}
