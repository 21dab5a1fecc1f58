/*
 * API 4 implementation. It reads the data directory and screen size from the Context. It launches
 * intent senders through Activity.startIntentSender, found by reflection, and falls back to
 * PendingIntent.send when that method is absent.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;

import java.lang.reflect.Method;

public class ccc71_level4_froyo extends ccc71_level3_froyo {
	
	public String getDataDir(Context ctx) {
		return ctx.getApplicationInfo().dataDir;
	}
	
	/**
	 * Returns the size bits of screenLayout, for example SCREENLAYOUT_SIZE_NORMAL, instead of the
	 * fixed SMALL of level 3.
	 */
	public int screenSize(Context ctx) {
		return ctx.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	/**
	 * Looks up startIntentSender(IntentSender, Intent, int flagsMask, int flagsValues, int
	 * extraFlags) on the activity's runtime class. Returns null if the method is absent or access
	 * is refused.
	 */
	public Method getStartIntentSender(Activity mActivity) {
		Method mStartIntentSender = null;
		
		try {
			Class<?>[] mStartIntentSenderParamTypes = {
				    IntentSender.class,
				    Intent.class,
				    Integer.TYPE,
				    Integer.TYPE,
				    Integer.TYPE
			};
			mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", mStartIntentSenderParamTypes);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return mStartIntentSender;
	}
	
	public void startIntentSender(Activity mActivity, PendingIntent pending,
			Intent fillInIntent) {
		Method mStartIntentSender = getStartIntentSender(mActivity);
		if (mStartIntentSender != null) {
			try {
				Object[] mStartIntentSenderArgs = new Object[5];
				mStartIntentSenderArgs[0] = pending.getIntentSender();
				mStartIntentSenderArgs[1] = fillInIntent;
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				// Passes 0 for the flags mask, the flags values and the extra flags. Any exception
				// from invoke, including one thrown by the target method, is swallowed.
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			} catch (Exception e) {
			}
		}
		else {
	        try {
				pending.send(mActivity, 0, fillInIntent);
			} catch (PendingIntent.CanceledException e) {
			}
		}
	}
}
