/*
 * Abstract facade over platform calls whose availability depends on the API level. newInstance
 * builds one subclass for the running level and caches it. Each shown subclass extends a lower
 * level (11 on 9, 9 on 7, 4 on 3), so its behaviour builds on the one below. Callers get the
 * instance and call its methods without version checks of their own.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import ccc71.utils.ccc71_sdk;

import java.io.File;
import java.lang.reflect.Method;

public abstract class ccc71_levels {
	public abstract void commitEditorChanges(SharedPreferences.Editor edt);
	public abstract boolean isXlargeScreen(Context ctx);
	public abstract int screenSize(Context ctx);
	public abstract String getDataDir(Context ctx); 
	public abstract boolean canExecute(File file);
	public abstract int getProcessMemoryInfo(Context context, int pid);
	public abstract int[] getProcessMemoryInfo(Context context, int[] pids);
	public abstract boolean isScreenOn(Context ctx);
	public abstract long screenOnTime(Context ctx);
	public abstract int get_flags(ActivityManager.RunningServiceInfo rsi);
	public abstract void removeAllViews(RemoteViews rvs, int parent_id);
	public abstract void addView(RemoteViews rvs, int parent_id, RemoteViews rv);
	public abstract <T, U, V> void executeMulti(
			AsyncTask<? super T, ? super U, ? super V> task);
	public abstract void invalidateOptionsMenu(Activity activity);
	public abstract Method getStartIntentSender(Activity mActivity);
	public abstract void startIntentSender(Activity mActivity, PendingIntent pending,
			Intent fillInIntent);
	
	/**
	 * Built on the first newInstance call and returned on every call after that.
	 */
	private static ccc71_levels info_instance = null;
	
	
	public static ccc71_levels newInstance() {
		if (info_instance != null)
			return info_instance;
		// Levels are tested from highest to lowest, so the first threshold met wins. For example,
		// API 8 fails 11 and 9, passes 7, and gets ccc71_level7.
		if (ccc71_sdk.isMinSDKVersion(11))
			info_instance = new ccc71_level11_honeycomb();
		else if (ccc71_sdk.isMinSDKVersion(9))
			info_instance = new ccc71_level9_gingerbread();
		else if (ccc71_sdk.isMinSDKVersion(7))
			info_instance = new ccc71_level7();
		else if (ccc71_sdk.isMinSDKVersion(5))
			info_instance = new ccc71_level5_eclair();
		else if (ccc71_sdk.isMinSDKVersion(4))
			info_instance = new ccc71_level4_froyo();
		else
			info_instance = new ccc71_level3_froyo();
		
		return info_instance;
	}
}
