/*
 * Draws one horizontal bar per recorded process, coloured sample by sample from its cpu_consumed
 * list by a state colour, with the process name to the left and faint vertical grid lines.
 * onSizeChanged fixes the plot area and MAX_HISTORY (the plot width in pixels), then
 * resetInternalZoom works out pixels per sample so that max_length seconds of samples fill that
 * width. The user zoom (1 to 10) and graph_shift (in samples, counted back from the newest) choose
 * the visible window, and setShift clamps it. Touch events go to one static handler shared by
 * every instance. setStateData must be called while the view has a parent, because it asks that
 * parent to lay out again.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.pmw.data.pmw_phone_states;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.utils.android.ccc71_levels;

import java.util.HashMap;
import java.util.Iterator;

public class ccc71_state_graph_view  extends View  implements ccc71_graph_view_touch_interface {
	static int DEFAULT_GRAPH_START_Y = 13; 
	static int DEFAULT_TEXT_SIZE = 12; 
	static int DEFAULT_GRAPH_START_X = 40;
	private int TEXT_SIZE;
	private int GRAPH_START_X;
	private int GRAPH_START_Y = 0;
	private int GRAPH_END_X;
	private int GRAPH_END_Y;
	private int TOTAL_SIZE_X;

	private int TOTAL_SIZE_Y; 

	private int MAX_HISTORY;
	/**
	 * Pixels per sample before user zoom, set by resetInternalZoom; the drawn width of one sample
	 * is internal_zoom_factor * zoom_factor.
	 */
	private float internal_zoom_factor = 1.0f;
	private float zoom_factor = 1.0f;
	private int max_length;
	private int refresh_rate;
	/**
	 * Number of samples the visible window is moved back from the newest sample; 0 shows the
	 * latest data.
	 */
	private float graph_shift = 0.0f;
	/**
	 * Static, so all instances share one touch handler and any state it holds.
	 */
	private static ccc71_graph_view_touch gvt = new ccc71_graph_view_touch();
	
	private Paint pt = new Paint();
	private HashMap<Integer, pmw_recorder_process> mStateData = new HashMap<Integer, pmw_recorder_process>();
	private ccc71_graph_view_listener OnEvent = null;
	private int range_begin;
	private int range_end;
	
	public int getRefreshRate() {
		return refresh_rate;
	}
	
	public int getRangeBegin() {
		return range_begin;
	}
	
	public int getRangeEnd() {
		return range_end;
	}
	
	public ccc71_state_graph_view(Context c) {
		super(c);
		float density = c.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int) (DEFAULT_TEXT_SIZE * density);
		GRAPH_START_X = (int)(DEFAULT_GRAPH_START_X * density);
	}
	public ccc71_state_graph_view(Context c, AttributeSet set) {
		super(c, set);
		float density = c.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int) (DEFAULT_TEXT_SIZE * density);
		GRAPH_START_X = (int)(DEFAULT_GRAPH_START_X * density);
	}
	
	/**
	 * Builds a string from the most to the least significant part, each padded to two digits. For
	 * example, 3725 gives "05", then 62 minutes gives "02:05", then 1 hour gives "01:02:05". Days
	 * wrap at 30.
	 */
	public String getDuration(int range) {
		String duration = "" + (range % 60);
		if (duration.length() == 1) duration = "0" + duration;
		//minutes
		range = range / 60;
		if (range > 0) {
			duration = (range % 60) + ":" + duration;
			if (duration.length() == 4) duration = "0" + duration;
			//hours
			range = range / 60;
			if (range > 0) {
				duration = (range % 24) + ":" + duration;					
				if (duration.length() == 7) duration = "0" + duration;					
				//days
				range = range / 24;
				if (range > 0) {
					duration = (range % 30) + "d " + duration;
				}
			}					
		}
		return duration;
	}
	
	public int getGridLength(Context context) {
		int range;
		//*** look at the refresh rate, and adjust the grid line length accordingly
		if (refresh_rate <= 60) range = 300; //5 minutes
		else if (refresh_rate <= 300) range = 1800; //30 minutes
		else range = 3600; // 1 hour		
		return range;
	}

	public String getGridLengthString(Context context) {
		return getDuration(getGridLength(context));
	}

	public String getLengthString(Context context) {
		// Visible seconds are the plot width in pixels, divided by pixels per sample to get
		// samples, times seconds per sample.
		int total_length = (int) (MAX_HISTORY * refresh_rate /  (internal_zoom_factor * zoom_factor));
		return getDuration(total_length);
	}

	public void setZoomFactor(float factor) {
		if (zoom_factor != factor) {
			// Zoom is clamped to 1..10. Half the lost or gained width, in samples, is added to the
			// shift so the view zooms around its centre.
			int current_width = (int) (MAX_HISTORY / zoom_factor);
			zoom_factor = factor;
			
			if (zoom_factor < 1) zoom_factor = 1;
			else  if (zoom_factor > 10) zoom_factor = 10;
			// For example, with MAX_HISTORY 400 and a zoom going from 1 to 2, the width goes from
			// 400 to 200, so 100 / internal_zoom_factor samples are added to the shift.
			int new_width = (int) (MAX_HISTORY / zoom_factor);
			setShift(graph_shift + (current_width - new_width) / 2 / internal_zoom_factor);
			invalidate();
		}
	}
	
	public void addZoomFactor(float factor) {
		setZoomFactor(zoom_factor * factor);
	}
	
	public float getZoomFactor() {
		return zoom_factor;
	}
	
	public float addShift(float shift) {
		// The shift arrives in pixels and is turned into samples by dividing by pixels per sample.
		return setShift(graph_shift + shift / (internal_zoom_factor * zoom_factor));
	}
	public float getShift() {
		return graph_shift;
	}

	public float setShift(float shift) {
		graph_shift = shift;
		
		int history_size = 0;
		if (mStateData != null && mStateData.size() != 0) {
			// History length is taken from whichever entry the map returns first, so this treats
			// all entries as having the same number of samples.
			history_size = mStateData.values().iterator().next().cpu_consumed.size();
		}
		// The lower bound is tested first and the upper bound only when it fails; the upper bound
		// is the history length minus the samples that fit in the visible window.
		if (graph_shift < 0) graph_shift = 0;
		else if (graph_shift > history_size - (int)(MAX_HISTORY / (internal_zoom_factor * zoom_factor))) 
			graph_shift = history_size - (int)(MAX_HISTORY / (internal_zoom_factor * zoom_factor));

		invalidate();
		return graph_shift;
	}
	
	/**
	 * Keeps a reference to the caller's map, not a copy, so the removal below also changes the
	 * caller's map.
	 */
	public void setStateData(HashMap<Integer, pmw_recorder_process> states, int refresh_rate, int max_length) {
		mStateData = states;
		this.max_length = max_length;
		this.refresh_rate = refresh_rate;
		// When both keys are present, the -128 entry is dropped so only one of the pair gets a
		// row.
		if (mStateData.containsKey(-128)
				&& mStateData.containsKey(-136)) {
			mStateData.remove(Integer.valueOf(-128));
		}
		((View) getParent()).requestLayout();
		invalidate();
	}
	
	public void clearData() {
		// With a null map, onDraw and onMeasure skip the data, and setShift treats the history as
		// empty.
		mStateData = null;
		graph_shift = 0.0f;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reads the field once, so the whole draw uses one map even if clearData or setStateData
		// replaces it meanwhile.
		HashMap<Integer, pmw_recorder_process> mLocalStateData = mStateData;
		if (mLocalStateData != null) {
			boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(getContext());
			int state_count = mLocalStateData.size();
			float str_y;
			if (xlarge) str_y = TEXT_SIZE;
			else str_y = TEXT_SIZE * 0.75f;
			int graph_start_x = GRAPH_START_X;
			int graph_start_y = GRAPH_START_Y;
			int graph_end_x = GRAPH_END_X;
			int graph_end_y = GRAPH_END_Y;
			
			int total_size_x = TOTAL_SIZE_X;
			// The frame is as tall as the rows, which are TEXT_SIZE apart on extra-large screens
			// and three quarters of that elsewhere.
			int total_size_y = (int) (state_count * str_y);
			int back_color = getDrawingCacheBackgroundColor();
			if (back_color != 0) {
				canvas.drawColor(back_color);
			}
			
			pt.setDither(true);
			pt.setAntiAlias(true);
			pt.setStrokeWidth(1.5f);
			//draw solid double-border box to look like a button
			RectF rect = new RectF(0.0f, 0.0f, total_size_x - 1, total_size_y - 1);
			pt.setColor(0xFF808080);
            canvas.drawRoundRect(rect, 5, 5, pt);
			RectF rect1 = new RectF(1.0f, 1.0f, total_size_x - 2, total_size_y - 2);
            pt.setColor(0xFF404040);
            canvas.drawRoundRect(rect1, 5, 5, pt);
            RectF rect2 = new RectF(2.0f, 2.0f, total_size_x - 3, total_size_y - 3);
            pt.setColor(0xFF101010);
            canvas.drawRoundRect(rect2, 5, 5, pt);
            // Number of samples that fit across the plot at the current zooms.
            int max_history = (int)(MAX_HISTORY / (internal_zoom_factor * zoom_factor));
            pt.setColor(Color.WHITE);
            int idx = 1;
           
            int txt_pos, bar_pos;
            if (xlarge) {
            	txt_pos = graph_end_y + 3 - (TEXT_SIZE >> 1);
            	bar_pos = graph_end_y - (TEXT_SIZE >> 1);
            } else {
            	txt_pos = graph_end_y + 7 - (TEXT_SIZE >> 1);
            	bar_pos = graph_end_y + 2 - (TEXT_SIZE >> 1);
           }
            Iterator<pmw_recorder_process> iterator = mLocalStateData.values().iterator(); 
            while (iterator.hasNext()) {
            	pmw_recorder_process tlc = iterator.next();
            	// Rows stack upward from the bottom edge, so the first entry the iterator returns
            	// sits lowest.
            	int shift_pos = (int)((idx-1) * str_y);
            	pt.setColor(Color.WHITE);
            	pt.setTextSize(TEXT_SIZE * 0.75f);
            	float width = pt.measureText(tlc.name);
            	
            	canvas.drawText(tlc.name, 0, tlc.name.length(), graph_start_x - width - 2, txt_pos - shift_pos, pt);
            	
        		// A wide light grey line with a narrower black line over it gives each bar an
        		// outline; the state segments are drawn on top.
        		pt.setStrokeWidth(2 + 0.375f * TEXT_SIZE);
            	pt.setColor(Color.LTGRAY);
            	canvas.drawLine(graph_start_x, bar_pos - shift_pos, 
            			graph_end_x, bar_pos - shift_pos, 
            			pt);

        		pt.setStrokeWidth(0.375f * TEXT_SIZE);
            	pt.setColor(Color.BLACK);
            	canvas.drawLine(graph_start_x, bar_pos - shift_pos, graph_end_x, bar_pos - shift_pos, pt);
            	
            	if (tlc.cpu_consumed.size() >= 2) {
            		// The window ends graph_shift samples before the newest one. Index 0 is never
            		// drawn because start is clamped to at least 1.
            		int start = (int) (tlc.cpu_consumed.size() - max_history - graph_shift);
            		if (start < 1) start = 1;
            		int end = start + max_history;
            		if (end > tlc.cpu_consumed.size()) end = tlc.cpu_consumed.size();
            		// When fewer samples exist than fit, the bars are pushed right so the newest
            		// sample still reaches the right edge. For example, with 50 samples,
            		// max_history 200 and no shift: start is 1 and end is 50, so shift is 151 and
            		// samples 1 to 49 fill positions 151 to 199.
            		int shift = max_history - (end - start);
            		for (int i = start; i < end; i++) {
            			int val = tlc.cpu_consumed.get(i);
            			pt.setColor(pmw_phone_states.getStateColor(tlc.pid, val));
            			canvas.drawLine(graph_start_x + (shift + i - start) * internal_zoom_factor * zoom_factor, 
            					bar_pos - shift_pos, 
            					graph_start_x + (shift + i + 1 - start) * internal_zoom_factor * zoom_factor, 
            					bar_pos - shift_pos, pt);
            		}
            	}
            	++idx;
            }
            pt.setStrokeWidth(1.5f);
    		// Pixels between grid lines: at zoom 1 the whole width covers max_length seconds. For
    		// example, a width of 400, max_length 3600 and a grid of 300 seconds gives about 33
    		// px.
    		float grid_step = zoom_factor * getGridLength(getContext()) * (graph_end_x - graph_start_x) / max_length;
    		pt.setColor(0x40FFFFFF);
    		if (grid_step >= 0.0f && max_length != 0) {
    			//draw grid
    			for (float x = graph_end_x; x > graph_start_x; x -= grid_step) {
                    canvas.drawLine(x, graph_start_y, x, graph_end_y, pt);
    			}
    		}
		}			
	}
	
	public boolean onTouchEvent (MotionEvent event) {
		if (gvt.handleTouchEvent(this, event, this)) 
			return true;
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		TOTAL_SIZE_X = w;
		TOTAL_SIZE_Y = h;

		GRAPH_START_Y = 0;
		// Half a text size is left free at the right edge.
		GRAPH_END_X = TOTAL_SIZE_X - (TEXT_SIZE >> 1);
		GRAPH_END_Y = TOTAL_SIZE_Y;
		// Before zoom, one pixel of plot width is one sample.
		MAX_HISTORY = GRAPH_END_X - GRAPH_START_X;
		// Internal zoom depends on MAX_HISTORY, so it must be recomputed after every size change;
		// the listener then gets the current zoom.
		resetInternalZoom();
		
		if (OnEvent != null) 
			OnEvent.OnZoom(this, zoom_factor);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = widthMeasureSpec;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.UNSPECIFIED:
        	// Every mode uses the offered width as it is.
        	width = MeasureSpec.getSize(widthMeasureSpec);
            break;

        case MeasureSpec.EXACTLY:
        	width = MeasureSpec.getSize(widthMeasureSpec);
            break;
        }
        
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
        case MeasureSpec.AT_MOST:
        	HashMap<Integer, pmw_recorder_process> mLocalStateData = mStateData;
        	
        	if (mLocalStateData != null) {
        		boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(getContext());
        		int state_count = mLocalStateData.size();
        		float str_y;
        		if (xlarge) str_y = TEXT_SIZE;
        		else str_y = TEXT_SIZE * 0.75f;
        		// When the height is not fixed, it is one row per entry, matching the frame that
        		// onDraw draws.
        		height = (int) (state_count * str_y);
        	}
            break;
        case MeasureSpec.EXACTLY:
            break;
        }
        
        setMeasuredDimension(width, height);
	}
	
	public void resetInternalZoom() {
		// Scales so that max_length / refresh_rate samples span MAX_HISTORY pixels. For example,
		// 400 px with refresh 60 and max_length 12000 gives 2 px per sample. A zero result, from
		// zero width or refresh rate, falls back to 1.
		internal_zoom_factor = MAX_HISTORY * (float) refresh_rate / (float) max_length;
		if (internal_zoom_factor == 0) internal_zoom_factor = 1.0f;
	}
	
	public void setOnEvent(ccc71_graph_view_listener st) {
		OnEvent = st;
	}
	
	public ccc71_graph_view_listener getOnEvent() {
		return OnEvent;
	}
}
