/*
 * Adds the API 7 calls for the screen's on state and for emptying or filling a container inside a
 * RemoteViews to the level 5 layer, so callers reach them through one object.
 */
package ccc71.utils.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;
import android.widget.RemoteViews;

@TargetApi(7)
public class ccc71_level7 extends ccc71_level5_eclair {

	public boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public void removeAllViews(RemoteViews rvs, int parent_id) {
		rvs.removeAllViews(parent_id);
	}

	public void addView(RemoteViews rvs, int parent_id, RemoteViews rv) {
		rvs.addView(parent_id, rv);
	}
}
