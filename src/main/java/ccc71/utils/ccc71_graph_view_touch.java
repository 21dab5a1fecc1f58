/*
 * Turns touch events on a graph view into zoom and horizontal shift calls on a
 * ccc71_graph_view_touch_interface, and tells its listener about them. One finger shifts; a second
 * finger switches to zoom until the gesture ends. Touch points are tracked by one static
 * ccc71_touch shared by every instance. It returns true for events consumed as zoom or shift, and
 * false for those left to the view.
 */
package ccc71.utils;

import android.view.MotionEvent;
import android.view.View;

import ccc71.utils.android.ccc71_touch;

public class ccc71_graph_view_touch {
	
	private boolean zooming = false;
	private static ccc71_touch cvt = ccc71_touch.newInstance();
	private boolean zoomed_or_shifted = false;
	
	private int global_shift;
	
	public boolean handleTouchEvent(View v, MotionEvent event, ccc71_graph_view_touch_interface gvti) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cvt.setTouchDown(event);
				// The running shift restarts with each gesture.
				global_shift=0;
				return false;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				cvt.setTouchDown2(event);
				zooming = true;
				v.cancelLongPress();
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				// Marks the gesture so the final lift is consumed even though only one finger rose
				// here.
				zoomed_or_shifted = true;
				return false;
			// A cancel, such as a parent taking over the touches, ends the gesture as a lift does.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (zoomed_or_shifted || zooming) {
			    	zoomed_or_shifted = false;
			    	v.cancelLongPress();
			    	zooming = false;
			    	return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (zooming) {
					float zoom = cvt.getTouchesZoom(event);
					// A zero factor means no change; the event is still consumed below.
					if (zoom!=0f) {
						gvti.addZoomFactor(zoom);
						zoomed_or_shifted = true;
						if (gvti.getOnEvent()!=null)
							gvti.getOnEvent().OnZoom(v, gvti.getZoomFactor());
						return true;
					}
				} else {
					int shift = cvt.getTouchMove(event);
					if (shift!=0) {
						gvti.addShift(shift);
						global_shift+=shift;
						// Small jitter does not cancel a long press: moves of 3 then 4 add to 7,
						// which passes 5 and cancels it.
						if (global_shift>5 || global_shift<-5) {
							v.cancelLongPress();
							zoomed_or_shifted = true;
						}
						if (gvti.getOnEvent()!=null)
							gvti.getOnEvent().OnMove(v, (int)gvti.getShift());
						
						return true;
					}
				}
				// Every move is consumed, even when it changes nothing.
				return true;
		}
		
		return false;
	}

}
