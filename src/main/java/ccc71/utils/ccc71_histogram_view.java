package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the time in state: one bar per frequency, its height the share of time spent at that
 * frequency, one bar of its own colour per CPU side by side. Times are {kHz, time} pairs, one list
 * per CPU; the reset lists, where given, are subtracted as a baseline.
 */
public class ccc71_histogram_view extends View {
	private static final int[] colors = { 0xff00c000, 0xff4080ff, 0xffff8000, 0xffc040c0 };
	private ArrayList<ArrayList<int[]>> times = new ArrayList<ArrayList<int[]>>();
	private final Paint paint = new Paint();

	public ccc71_histogram_view(Context c, AttributeSet set) {
		super(c, set);
		paint.setAntiAlias(true);
		paint.setTextSize(10 * c.getResources().getDisplayMetrics().density);
	}

	public void setTimes(ArrayList<ArrayList<int[]>> current, ArrayList<ArrayList<int[]>> reset) {
		times = new ArrayList<ArrayList<int[]>>();
		for (int c = 0; c < current.size(); c++) {
			ArrayList<int[]> cpu = new ArrayList<int[]>();
			for (int[] state : current.get(c)) {
				int base = 0;
				if (c < reset.size())
					for (int[] r : reset.get(c))
						if (r[0] == state[0])
							base = r[1];
				cpu.add(new int[] { state[0], state[1] - base });
			}
			times.add(cpu);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		float text = paint.getTextSize();
		canvas.drawColor(Color.BLACK);
		int C = times.size();
		for (int c = 0; c < C; c++) {
			ArrayList<int[]> cpu = times.get(c);
			long total = 0;
			for (int[] state : cpu)
				total += state[1];
			int N = cpu.size();
			if (total == 0 || N == 0)
				continue;
			float slot = (float) w / N, bar = slot / C;
			for (int s = 0; s < N; s++) {
				float left = s * slot + c * bar;
				paint.setColor(colors[c % colors.length]);
				canvas.drawRect(left + 1, h - text - (h - 2 * text) * cpu.get(s)[1] / total, left + bar - 1, h - text, paint);
				if (c == 0) {
					paint.setColor(Color.LTGRAY);
					canvas.drawText(String.valueOf(cpu.get(s)[0] / 1000), s * slot + 2, h - 2, paint);
				}
			}
		}
	}
}
