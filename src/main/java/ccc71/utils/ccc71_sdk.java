package ccc71.utils;

import android.os.Build;

public class ccc71_sdk {
	/**
	 * True when the running SDK is at least the given API level.
	 */
	public static boolean isMinSDKVersion(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
