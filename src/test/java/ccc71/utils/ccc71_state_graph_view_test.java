/*
 * Renders ccc71_state_graph_view from built phone-state recordings and checks both its pixels and
 * its touch handling. graph fills eight pmw_recorder_process rows keyed by pid, passes them to
 * setStateData, then measures at 480 px wide with free height and lays out, which has to happen
 * before drawing or touching. The drawing test compares each row's colour from
 * pmw_phone_states.getStateColor with a sampled pixel; the touch test feeds MotionEvents made by
 * touch and records the listener callbacks in order.
 */
package ccc71.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.data.pmw_phone_states;
import ccc71.pmw.data.pmw_recorder_process;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ccc71_state_graph_view_test {
	/**
	 * Eight phone-state rows from pid first down, 500 samples each of state 1 (1000 for the
	 * brightness, 0 for wifi); at 5 s per sample over 2170 s one sample is one pixel.
	 */
	static ccc71_state_graph_view graph(int first) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(a);
		ccc71_state_graph_view v = new ccc71_state_graph_view(a);
		parent.addView(v);
		HashMap<Integer, pmw_recorder_process> states = new HashMap<Integer, pmw_recorder_process>();
		// Pids count down, so graph(-128) covers -128 to -135 and graph(-129) covers -129 to -136,
		// the latter adding the brightness and wifi rows.
		for (int pid = first; pid > first - 8; pid--) {
			pmw_recorder_process p = new pmw_recorder_process();
			p.pid = pid;
			p.name = "s" + pid;
			for (int i = 0; i < 500; i++)
				p.cpu_consumed.add(pid == -136 ? 1000 : pid == -129 ? 0 : 1);
			states.put(pid, p);
		}
		v.setStateData(states, 5, 2170);
		// Height is left UNSPECIFIED so the view picks its own; the test expects 72 for eight
		// rows, 9 px each.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 480, v.getMeasuredHeight());
		return v;
	}

	@Test public void draws_phone_states_in_their_colours() {
		for (int first : new int[] { -128, -129 }) {
			ccc71_state_graph_view v = graph(first);
			assertEquals(72, v.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(480, 72, Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bitmap));
			ArrayList<pmw_recorder_process> rows = new ArrayList<pmw_recorder_process>(((HashMap<Integer, pmw_recorder_process>) ReflectionHelpers.getField(v, "mStateData")).values());
			for (int idx = 0; idx < rows.size(); idx++) {
				pmw_recorder_process p = rows.get(idx);
				int c = pmw_phone_states.getStateColor(p.pid, p.cpu_consumed.get(0));
				// Only the wifi row's 0 sample maps to colour 0, so its expected pixel is black.
				assertEquals(p.pid == -129, c == 0);
				// x 444 lies inside the drawn span; y 68 - 9 * idx climbs one 9 px row per index,
				// so rows are expected stacked from the bottom in the map's iteration order, idx 0
				// at y 68 up to idx 7 at y 5. Each channel is expected as the colour scaled by its
				// alpha, within 2, e.g. red 255 at alpha 128 gives 128.
				int a = Color.alpha(c), got = bitmap.getPixel(444, 68 - 9 * idx);
				// drawn over the bar's black middle
				assertEquals(p.pid + "", Color.red(c) * a / 255, Color.red(got), 2);
				assertEquals(p.pid + "", Color.green(c) * a / 255, Color.green(got), 2);
				assertEquals(p.pid + "", Color.blue(c) * a / 255, Color.blue(got), 2);
			}
		}
	}

	@Test public void touch_moves_and_zooms_and_tells_the_listener() {
		ccc71_state_graph_view v = graph(-128);
		final ArrayList<String> told = new ArrayList<String>();
		v.setOnEvent(new ccc71_graph_view_listener() {
			public void OnZoom(View view, float zoom_factor) {
				told.add("zoom " + zoom_factor);
			}
			public void OnMove(View view, int shift) {
				told.add("move " + shift);
			}
		});
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// Dragging from 100 to 130 reports a move of 30.
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130)));
		// 500 samples, 434 shown: the shift stops at 66
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200)));
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200)));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// A second pointer at 200 starts a pinch with the pointers 100 px apart; moving it to 300
		// doubles the gap to 200, giving zoom 2.0.
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 200)));
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300)));
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100)));
		// The pinch reports only a zoom, no move, and the callbacks arrive in gesture order.
		assertEquals("[move 30, move 66, zoom 2.0]", told.toString());
	}

	/**
	 * Builds one pointer per x with ids from 0 and y fixed at 10; down and event time are both
	 * now, precision is 1, and meta state, buttons, device, edge flags, source and flags are all
	 * 0.
	 */
	static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xs[i];
			pc[i].y = 10;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
