/*
 * Base ccc71_levels implementation for the oldest platform levels; the newer level classes extend
 * it and override what they can do better. Most methods return a fixed fallback (false, 0, SMALL
 * or null) or do nothing. Screen state is read by reflection from the PowerManager's hidden
 * mService object. The PowerManager itself is cached in a static field that isScreenOn and
 * screenOnTime share.
 */
package ccc71.utils.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ccc71_level3_froyo extends ccc71_levels {
	/**
	 * commit writes synchronously, and its boolean result is dropped.
	 */
	public void commitEditorChanges(SharedPreferences.Editor edt) {
		edt.commit();
	}
	
	public boolean isXlargeScreen(Context ctx) {
		return false;
	}
	
	public int screenSize(Context ctx) {
		return Configuration.SCREENLAYOUT_SIZE_SMALL;
	}
	
	/**
	 * Asks PackageManager for this app's data directory. If the package cannot be found, it falls
	 * back to a /data/data path built from the package name.
	 */
	public String getDataDir(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String dataDir = null;
		try {
			dataDir = pm.getApplicationInfo(ctx.getPackageName(), 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			dataDir = "/data/data/" + ctx.getPackageName();
		}
		return dataDir;
	}

	public boolean canExecute(File file) {
		return false;
	}

	public int getProcessMemoryInfo(Context context, int pid) {
		return 0;
	}

	/**
	 * Returns one zero per pid; a null array throws NullPointerException.
	 */
	public int[] getProcessMemoryInfo(Context context, int[] pids) {
		return new int[pids.length];
	}

	/**
	 * Filled from the first Context passed to isScreenOn or screenOnTime and kept for the rest of
	 * the process.
	 */
	private static PowerManager powerManager = null;
	/**
	 * Calls the hidden service's getScreenOnTime by reflection, and a positive value means the
	 * screen is on. If any reflective step fails the result stays true, so an unknown state is
	 * reported as awake.
	 */
	public boolean isScreenOn(Context ctx) {
		if (powerManager == null)
			powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		boolean awake = true;
		try {
            Field field = PowerManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            Object pm = field.get(powerManager);

            // Get the getScreenOnTime method from pm.
            Method method = pm.getClass().getMethod("getScreenOnTime");

            // Invoke the method
            long lScreenOnTime = (Long) method.invoke(pm);
            // For example, 0 gives false and 12000 gives true.
            awake = lScreenOnTime > 0;
		}
		catch(Exception e) {
		}
		return awake;
	}
	

	/**
	 * Follows the same reflective path as isScreenOn but returns the raw value, or 0 when any step
	 * fails.
	 */
	public long screenOnTime(Context ctx) {
		long time = 0;
		if (powerManager == null)
			powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		try {
            Field field = PowerManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            Object pm = field.get(powerManager);

            // Get the getScreenOnTime method from pm.
            Method method = pm.getClass().getMethod("getScreenOnTime");

            // Invoke the method
            time = (Long) method.invoke(pm);
		}
		catch(Exception e) {
		}
		return time;
	}
	

	/**
	 * Rebuilds the flags word from the foreground and started booleans. A service that is both
	 * gets FLAG_FOREGROUND | FLAG_STARTED.
	 */
	public int get_flags(ActivityManager.RunningServiceInfo rsi) {
		int flags = 0;
		if (rsi.foreground)
			flags |= ActivityManager.RunningServiceInfo.FLAG_FOREGROUND;
		if (rsi.started)
			flags |= ActivityManager.RunningServiceInfo.FLAG_STARTED;
		return flags;
	}

	public void removeAllViews(RemoteViews rvs, int parent_id) {
		// Not implemented
	}

	public void addView(RemoteViews rvs, int parent_id, RemoteViews rv) {
		// Not implemented
	}
	
	/**
	 * Uses plain execute with one null parameter.
	 */
	public <T, U, V> void executeMulti(
			AsyncTask<? super T, ? super U, ? super V> task) {
		task.execute((T) null);
	}
	
	@SuppressLint("NewApi")
	public void invalidateOptionsMenu(Activity activity) {
	}

	public Method getStartIntentSender(Activity mActivity) {
		// Not implemented
		return null;
	}

	/**
	 * Sends the PendingIntent directly with result code 0 and ignores a cancelled intent.
	 */
	public void startIntentSender(Activity mActivity, PendingIntent pending,
			Intent fillInIntent) {
        try {
			pending.send(mActivity, 0, fillInIntent);
		} catch (PendingIntent.CanceledException e) {
		}
	}
}
