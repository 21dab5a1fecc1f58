/*
 * setData swaps in the series map and the scale settings and invalidates the view. onDraw then
 * copies each pmw_recorder_process's cpu_consumed list, maps sample positions to x from the right
 * edge, and maps values to y against one maximum shared by all series.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ccc71.pmw.data.pmw_recorder_process;

/**
 * Draws recorded series against time: one line per series in its colour, the newest sample
 * (taken at the given date) at the right edge, one sample each refresh seconds over length
 * seconds. Percent series are stored ×100 and drawn on a 0-100% scale; the others are scaled
 * to their largest sample.
 */
public class ccc71_multi_graph_view extends View {
	private HashMap<Integer, pmw_recorder_process> series = new HashMap<Integer, pmw_recorder_process>();
	private boolean percent;
	/**
	 * Until setData is called: one sample per second over 300 seconds, so 300 points.
	 */
	private int refresh = 1;
	private int length = 300;
	private String title = "";
	private Date start = new Date();
	private final Paint paint = new Paint();

	public ccc71_multi_graph_view(Context c, AttributeSet set) {
		super(c, set);
		paint.setAntiAlias(true);
		paint.setTextSize(12 * c.getResources().getDisplayMetrics().density);
	}

	/**
	 * Wraps one process in a map keyed by its pid, so both cases share one drawing path.
	 */
	public void setData(pmw_recorder_process data, boolean percent, int refresh, int length, String title, Date start) {
		HashMap<Integer, pmw_recorder_process> one = new HashMap<Integer, pmw_recorder_process>();
		one.put(data.pid, data);
		setData(one, percent, refresh, length, title, start);
	}

	public void setData(HashMap<Integer, pmw_recorder_process> data, boolean percent, int refresh, int length, String title, Date start) {
		this.series = data;
		this.percent = percent;
		this.refresh = refresh;
		this.length = length;
		this.title = title;
		this.start = start;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.DKGRAY);
		for (int i = 1; i < 4; i++)
			canvas.drawLine(0, h * i / 4, w, h * i / 4, paint);
		// Percent series top out at 10000, which is 100% ×100; otherwise max starts at 1, so an
		// all-zero series never divides by zero.
		int max = percent ? 10000 : 1;
		if (!percent)
			for (pmw_recorder_process prp : series.values())
				for (int v : new ArrayList<Integer>(prp.cpu_consumed))
					max = Math.max(max, v);
		// At least two points, so dx always has a non-zero divisor: length 300 and refresh 5 give
		// 60 points, and dx = w/59.
		int points = Math.max(2, length / refresh);
		float dx = (float) w / (points - 1);
		for (pmw_recorder_process prp : series.values()) {
			ArrayList<Integer> values = new ArrayList<Integer>(prp.cpu_consumed);
			// Only the newest n samples are drawn: with 80 values and 60 points, first is 20, and
			// the last value lands at x = w.
			int n = Math.min(values.size(), points), first = values.size() - n;
			// A colour of 0 falls back to green.
			paint.setColor(prp.color != 0 ? prp.color : Color.GREEN);
			for (int k = 1; k < n; k++)
				canvas.drawLine(w - (n - k) * dx, h - (float) values.get(first + k - 1) * h / max,
						w - (n - 1 - k) * dx, h - (float) values.get(first + k) * h / max, paint);
		}
		paint.setColor(Color.LTGRAY);
		canvas.drawText(title, 4, paint.getTextSize(), paint);
		String time = DateFormat.getTimeInstance().format(start);
		canvas.drawText(time, w - paint.measureText(time) - 4, h - 4, paint);
	}
}
