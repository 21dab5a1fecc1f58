/*
 * Draws wrapped text with one Paint and one set of font metrics shared by every instance, so
 * setFontSize must run before any instance is measured or drawn. setText splits the text at its
 * first "\r\n" into a header and a body. onMeasure wraps both parts to the measured width and
 * caches the lines. onDraw, which relies on that cache, draws the lines and a rule along the top
 * and bottom edges.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class ccc71_text_view extends ImageView {
	private static Paint painter;
	/**
	 * Line height from leading plus bottom minus top, used for both line spacing and the measured
	 * height.
	 */
	public static float textHeight;
	private static float textBaseline;
	private static Context context = null;
	/**
	 * 0 means draw with the shared paint's own colour, which setFontSize sets to light grey.
	 */
	private int color = 0;
	private String headerText = null;
	private String innerText = null; 
	private String[] splitText =  null;
	private int split_width = 0;
	
	public static void setFontSize(Context ctx, float size) {
		context = ctx;
		if (context != null) {
	        painter = new Paint();
	        painter.setTextSize(context.getResources().getDisplayMetrics().density * size);
	        painter.setColor(Color.LTGRAY);
	        painter.setAntiAlias(true);
	        
	        Paint.FontMetrics fm = new Paint.FontMetrics();
	        painter.getFontMetrics(fm);
	        textHeight = fm.leading + fm.bottom - fm.top;
	        textBaseline = -fm.top;
		}
	}
	
	public ccc71_text_view(Context ctx) {
		super(ctx);
	}

	/** Does nothing; the font size is set for all instances through setFontSize */
	public void setTextSize(float size) {

	}

	public String getText() {
		return innerText != null ? headerText + "\r\n" + innerText : headerText;
	}
	
	public void setText(String text) {
		// Only the first "\r\n" splits the text; any later ones stay inside innerText. A null text
		// throws here.
		int idx = text.indexOf("\r\n");
		if (idx != -1) {
			headerText = text.substring(0, idx);
			innerText = text.substring(idx+2);
		}
		else {
			headerText = text;
			innerText = null;
		}
		// The lines are wrapped again at the next measure.
		splitText = null;
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		this.color = color;
	}

	public int getTextColor() {
		return color;
	}
	
	protected void onDraw(Canvas canvas) {
		int existingColor = painter.getColor();
		// The paint is shared, so a per-view colour is set only for this draw and restored at the
		// end.
		if (color != 0) painter.setColor(color);
		
		for (int i = 0; i < splitText.length; i++) {
			// The baseline of line i is textBaseline + i * textHeight, so the first line's ascent
			// starts at the top edge.
			canvas.drawText(splitText[i], 0.0f, textBaseline + textHeight * i, painter);
		}

		int w, h;
		w = canvas.getWidth();
		h = canvas.getHeight();
		canvas.drawLine(0, 0, w, 0, painter);
		canvas.drawLine(0, h, w, h, painter);

		if (color != 0) painter.setColor(existingColor);
	}
	
	private ArrayList<String> splitter(String text, int max_width) {
		ArrayList<String> list = new ArrayList<String>();
		if (text != null) {
			int total_width = (int) painter.measureText(text);
			if (total_width > max_width) {
				int c;
				for (int i = 0; i < text.length(); i += c) {
					// breakText measuring forward returns how many leading characters fit in
					// max_width.
					c = painter.breakText(text.substring(i), true, max_width, null);
					// Take at least one character, so a glyph wider than max_width gets its own line
					// and cannot stall the loop.
					if (c == 0) c = 1;
					list.add(text.substring(i, i + c));
				}
			}
			else list.add(text);
		}
		return list;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = widthMeasureSpec;
		int height = heightMeasureSpec;   

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Lines are wrapped again when the text or the measured width changes.
        if (splitText == null || width != split_width) {
        	split_width = width;
        	ArrayList<String> texts = splitter(headerText, width);
        	if (innerText != null) texts.addAll(splitter(innerText, width));
        	splitText = texts.toArray(new String[texts.size()]);
        }
        
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            break;
        }
        
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
        case MeasureSpec.AT_MOST:
        	// Height is one textHeight per wrapped line when it is not fixed.
        	height = (int) (splitText.length * textHeight);
        	break;
        case MeasureSpec.EXACTLY:
            break;
        }

        setMeasuredDimension(width, height);
	}
}
