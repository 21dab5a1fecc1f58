/*
 * Keeps process-wide static state that decides whether the app runs as the lite build and whether
 * in-app features are owned. Lite status is parsed once from a string resource and cached, and a
 * separate flag can force lite mode on over it. A billing helper is created on the first license
 * query and kept until releaseInAppPurchase disposes it. Purchase requests start the purchase
 * activity with an intent whose extra holds the product id after it is passed through
 * ccc71_encoding.decrypt with SEED.
 */
package ccc71.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ccc71.utils.billing.ccc71_inapp;

public class ccc71_app_version {
	private static String SEED = "SEED_PLACEHOLDER";
	private static boolean is_lite_checked = false; 
	private static boolean is_lite_version = true;
	private static boolean force_lite = false;	
	private static ccc71_inapp inAppPurchase = null;
	
	public static void releaseInAppPurchase() {
		if (inAppPurchase != null) inAppPurchase.dispose();		
	}
	
	/**
	 * Check version type
	 * @param activity current activity
	 * @return true if lite version
	 */
	public static boolean isTrueLiteVersion(Context activity) {
		// The resource is read once per process; later calls return the cached value and ignore
		// the context passed in.
		if (is_lite_checked) {
			return is_lite_version;
		}
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
		// including an empty string, counts as the full build.
		is_lite_version = Boolean.parseBoolean(activity.getString(R.string.version));
		is_lite_checked = true;
		return is_lite_version;
	}
	
	/**
	 * Check if version is lite or forced lite
	 * @param activity current activity
	 * @return true if lite version
	 */
	public static boolean isLiteVersion(Context activity) {
		// The forced flag wins without changing the cached resource value, so releaseLiteVersion
		// brings back the real result.
		return force_lite?true:isTrueLiteVersion(activity);
	}
	
	/**
	 * Force lite version
	 */
	public static void forceLiteVersion() {
		force_lite = true;
	}
	
	/**
	 * Disable forced lite version
	 */
	public static void releaseLiteVersion() {
		force_lite = false;
	}
	
	/**
	 * With no helper and a null activity this reports false; a non-null activity creates the
	 * helper on the first call.
	 */
	public static boolean licenseReady(Activity activity) {
		if (inAppPurchase == null && activity != null) initInAppPurchase(activity); 
		return (inAppPurchase != null)?inAppPurchase.ready:false;
	}

	public static boolean isLicensed(Activity activity, String feature_id) {
		if (inAppPurchase == null && activity != null) initInAppPurchase(activity);
		boolean result = false;
		try {
			// If the helper could not be created, this dereference throws and the catch leaves the
			// result false.
			result = inAppPurchase.mOwnedItems.contains(feature_id);
		} catch (Exception e) {
			Log.e("ccc71_utils", "Failed to import in-app information "+feature_id, e);
		}
		return result;
	}

	private static void initInAppPurchase(Activity activity) {
		// Any exception while building the helper leaves inAppPurchase null, so the next license
		// query tries again.
		try {
			// A no-argument Handler binds to the calling thread's Looper, so one is only built on
			// the main thread; other threads may have no Looper and pass null instead.
			if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				Handler inAppResponse = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
					}
				};
				inAppPurchase = new ccc71_inapp(activity, inAppResponse);													
			} else
				inAppPurchase = new ccc71_inapp(activity, null);
		} catch (Exception e) {		
		}
	}

	public static void requestPurchase(Activity activity, String product_id) {
		try {
			Intent purchase = preparePurchase(activity, product_id);
			activity.startActivity(purchase);		
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null when decrypting the product id throws, in place of an intent without the extra.
	 */
	public static Intent preparePurchase(Activity activity, String product_id) {
		Intent purchase = new Intent(activity, ccc71_purchase.class);
		try {
			purchase.putExtra(ccc71_data.EXTRA_PRODUCT_ID, ccc71_encoding.decrypt(SEED,product_id));
		} catch (Exception e) {
			purchase = null;
		}
		return purchase;
	}
}
