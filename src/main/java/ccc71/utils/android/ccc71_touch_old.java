/*
 * Tracks single-touch horizontal drag: setTouchDown stores the starting x, and each getTouchMove
 * returns the change since the previous call. Zoom is not supported and is reported as 0.
 */
package ccc71.utils.android;

import android.view.MotionEvent;

public class ccc71_touch_old extends ccc71_touch {

	int old_pos;
	
	@Override
	public int getTouchMove(MotionEvent me) {
		// For example, down at 100 then a move to 130 gives 30, and a next move to 125 gives -5.
		// Positions are truncated to whole pixels.
		int delta = (int) (me.getX() - old_pos);
		old_pos =  (int) (me.getX());
		return delta;
	}

	@Override
	public float getTouchesZoom(MotionEvent me) {
		return 0;
	}

	@Override
	public void setTouchDown(MotionEvent me) {
		old_pos =  (int) (me.getX());
	}

	@Override
	public void setTouchDown2(MotionEvent me) {
	}
}
