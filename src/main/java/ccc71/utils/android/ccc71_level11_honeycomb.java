/*
 * Adds API 11 calls on top of the Gingerbread level: xlarge screen detection, parallel AsyncTask
 * execution and options menu invalidation.
 */
package ccc71.utils.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

@TargetApi(11)
public class ccc71_level11_honeycomb extends ccc71_level9_gingerbread {

	@SuppressLint("NewApi")
	public boolean isXlargeScreen(Context ctx) {	
		// Masks screenLayout down to its size bits and compares them with XLARGE. Because of >=,
		// any size constant larger than XLARGE also counts.
		return ((ctx.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >=
			    Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	
	@TargetApi(11)
	@SuppressLint("NewApi")
	public <T, U, V> void executeMulti(
			AsyncTask<? super T, ? super U, ? super V> task) {
		//Run on the thread pool so that several tasks can run in parallel
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (T) null);
	}

	@SuppressLint("NewApi")
	public void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

}
