/*
 * Adds a pinch ratio based on the horizontal distance between pointers 0 and 1, compared against
 * the distance saved at the previous call.
 */
package ccc71.utils.android;

import android.view.MotionEvent;

public class ccc71_touch_eclair extends ccc71_touch_old {

	int old_width;
	
	/**
	 * Divides the new distance by the old one and stores the new distance. For example, an old
	 * distance of 100 and fingers now 150 apart give 1.5. Returns 1.0 when no distance was saved
	 * or the pointer count is not two.
	 */
	public float getTouchesZoom(MotionEvent me) {
		if (old_width != 0 && me.getPointerCount() == 2) {
			float ratio = (me.getX(1) - me.getX(0)) / old_width;
					old_width =  (int) (me.getX(1) - me.getX(0));
			return ratio;
		}
		else
			return 1.0f;
	}

	public void setTouchDown2(MotionEvent me) {
		// Needs a second pointer, so call it when that pointer goes down.
		old_width = (int) (me.getX(1) - me.getX(0));
	}
}
