/*
 * Keeps one touch helper per process, chosen by API level. API 5 and above get ccc71_touch_eclair,
 * which adds two-finger zoom, and older levels get ccc71_touch_old. Because the instance is
 * shared, every caller shares its stored touch positions.
 */
package ccc71.utils.android;

import android.view.MotionEvent;

import ccc71.utils.ccc71_sdk;

public abstract class ccc71_touch {
	public abstract int getTouchMove(MotionEvent me);
	public abstract float getTouchesZoom(MotionEvent me);
	public abstract void setTouchDown(MotionEvent me);
	public abstract void setTouchDown2(MotionEvent me);
	
	private static ccc71_touch zoom_instance = null;
	
    public static ccc71_touch newInstance() {
    	if (zoom_instance != null) {
    		return zoom_instance;
    	}
    	
    	if (ccc71_sdk.isMinSDKVersion(5))
    		zoom_instance = new ccc71_touch_eclair();
    	else
    		zoom_instance = new ccc71_touch_old();
    	return zoom_instance;
    }
}
