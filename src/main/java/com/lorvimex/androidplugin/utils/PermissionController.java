package com.lorvimex.androidplugin.utils;

import android.os.Build;

/**
 * Below M, permissions are granted at install, so a false from isMNC means none has to be asked
 * for.
 */
public class PermissionController {

	/**
	 * True from Android M (API 23) on, where dangerous permissions are granted at run time.
	 */
	public static boolean isMNC() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
