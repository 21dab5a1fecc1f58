/*
 * Draws a color wheel: a ring stroked with a sweep gradient over a hue table, and a center disc
 * filled with the current color. Dragging off the center turns the touch angle into a point in the
 * hue table, interpolates a color, sets it on the disc and tells the change listener. A press that
 * starts in the center and lifts there reports the disc color as selected. The view is a fixed
 * 200×200 square centered at (100, 100).
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ccc71_color_view extends View {
	private Paint mPaint;
	private Paint mCenterPaint;
	/**
	 * The first and last colors match, so the gradient meets itself at angle 0.
	 */
	private final int[] mColors = {
	    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
	    0xFFFFFF00, 0xFFFF0000
	};
	private ccc71_color_dialog.OnColorSelectedListener mListener;
	private ccc71_color_dialog.OnColorChangedListener mUpdated;
	
	public void setOnColorSelectedListener(ccc71_color_dialog.OnColorSelectedListener listener) {
		mListener = listener;
	}

	public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener listener) {
		mUpdated = listener;
	}
	
	/**
	 * This creates the center paint; without it, onDraw falls back to the ring paint.
	 */
	public void setInitialColor(int color) {
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setColor(color);
		mCenterPaint.setStrokeWidth(5);
		invalidate();	
	}
	
	public ccc71_color_view(Context c) {
	    super(c);
	    // The gradient is centered at the origin, which onDraw moves to the view center.
	    Shader s = new SweepGradient(0, 0, mColors, null);
	
	    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setShader(s);
	    mPaint.setStyle(Paint.Style.STROKE);
	    // The stroke width sets the ring thickness to 32.
	    mPaint.setStrokeWidth(CENTER_RADIUS);
	}
	
	public ccc71_color_view(Context c, AttributeSet as) {
	    super(c, as);
	    
	    Shader s = new SweepGradient(0, 0, mColors, null);
	
	    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setShader(s);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(CENTER_RADIUS);
	}

	protected void onDraw(Canvas canvas) {
	    // r = 100 − 16 = 84, so the stroke's outer edge lies exactly on the view edge.
	    float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
	    canvas.translate(CENTER_X, CENTER_X);
	    canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
	    if (mCenterPaint==null) mCenterPaint = mPaint;
	    canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
	    // While a center press is tracked, a halo is drawn around the disc: opaque while the
	    // finger is inside, half alpha (0x80) outside. The saved color c then restores the alpha
	    // that setAlpha changed.
	    if (mTrackingCenter) {
	        int c = mCenterPaint.getColor();
	        mCenterPaint.setStyle(Paint.Style.STROKE);
	
	        if (mHighlightCenter) {
	            mCenterPaint.setAlpha(0xFF);
	        } else {
	            mCenterPaint.setAlpha(0x80);
	        }
	        canvas.drawCircle(0, 0,
	                          CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
	                          mCenterPaint);	
	        mCenterPaint.setStyle(Paint.Style.FILL);
	        mCenterPaint.setColor(c);
	    }
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Measure specs are ignored; the size is always 200×200.
	    setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
	}
	
	private static final int CENTER_X = 100;
	private static final int CENTER_Y = 100;
	private static final int CENTER_RADIUS = 32;
	
	/**
	 * Linear blend with rounding: ave(0, 255, 0.5) = 0 + round(127.5) = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + java.lang.Math.round(p * (d - s));
	}
	
	/**
	 * Picks the segment between two neighboring table colors and blends each channel. For unit
	 * 0.25: p = 1.5, i = 1, fraction 0.5, between 0xFFFF00FF and 0xFF0000FF; red = 255 +
	 * round(−127.5) = 128, giving 0xFF8000FF. Units outside (0, 1) are clamped to the end colors.
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
		    return colors[0];
		}
		if (unit >= 1) {
		    return colors[colors.length - 1];
		}
		
		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;
		
		// now p is just the fractional part [0...1) and i is the index
		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		
		return Color.argb(a, r, g, b);
	}
	
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
	
	public boolean onTouchEvent(MotionEvent event) {
	    float x = event.getX() - CENTER_X;
	    float y = event.getY() - CENTER_Y;
	    // True when the touch is within 32 pixels of the center.
	    boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
	    
	    switch (event.getAction()) {
		    // A press outside the center has no break, so it falls into the move case and picks a
		    // color at once.
		    case MotionEvent.ACTION_DOWN:		        
		        mTrackingCenter = inCenter;
		        if (inCenter) {
		            mHighlightCenter = true;
		            invalidate();
		            break;
		        }
		    case MotionEvent.ACTION_MOVE:
		        if (mTrackingCenter) {
		            if (mHighlightCenter != inCenter) {
		                mHighlightCenter = inCenter;
		                invalidate();
		            }
		        } else {
		            float angle = (float)java.lang.Math.atan2(y, x);
		            // need to turn angle [-PI ... PI] into unit [0....1]
		            float unit = angle/(2*PI);
		            if (unit < 0) {
		                unit += 1;
		            }
		            mCenterPaint.setColor(interpColor(mColors, unit));
		            if (mUpdated!=null) mUpdated.colorChanged(mCenterPaint.getColor());
		            invalidate();
		        }
		        break;
		    case MotionEvent.ACTION_UP:
		        if (mTrackingCenter) {
		            if (inCenter) {
	            		// Selection is reported only when both press and lift are in the center;
	            		// mListener must be set.
	            		mListener.colorChanged(mCenterPaint.getColor());
	            	}
		            mTrackingCenter = false;    // so we draw w/o halo
		            invalidate();
		        }
		        break;
	    }
	    // Returning true keeps the rest of the gesture coming to this view.
	    return true;
	}

	private static final float PI = 3.1415925f;
}
