/*
 * Builds custom tab indicators and restyles them when the selected tab changes. createIndicator
 * returns a vertical layout holding an icon-and-label row above a separator line, and records that
 * layout in tabImageViews. setListener stores the TabHost and installs a listener that walks those
 * layouts to highlight the current tab. Indicators must be created in tab order on the same
 * instance that setListener is called on, because the listener matches each tab index to a list
 * position.
 */
package ccc71.utils.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ccc71.utils.R;
import ccc71.utils.ccc71_sdk;

import java.util.ArrayList;

public abstract class ccc71_tabhost {
	/**
	 * Holds one entry per createIndicator call, in call order; position i must belong to tab i.
	 */
	private ArrayList<LinearLayout> tabImageViews = new ArrayList<LinearLayout>();
	/**
	 * 0 means the TextView keeps its default size.
	 */
	private float font_size = 0;
	/**
	 * Updated from the Context on each createIndicator call and reused by the listener to size the
	 * separator.
	 */
	private float density = 1;
	private TabHost tabHost;
    
    private TabHost.OnTabChangeListener tabHostChangeListener = new TabHost.OnTabChangeListener() {
    	@Override
        public void onTabChanged(String tabId) {
        	// Below API 4, nothing is restyled.
        	if (ccc71_sdk.isMinSDKVersion(4)) {
        		int id = tabHost.getCurrentTab();
        		TabWidget tabWidget = tabHost.getTabWidget();
        		// A fresh instance used only to read the tab count from the widget; it shares no
        		// indicator list with this one.
        		ccc71_tabhost th = ccc71_tabhost.newInstance();
        		// If the widget holds more tabs than indicators were created, get(i) throws
        		// IndexOutOfBoundsException.
        		int N = th.getTabCount(tabWidget);
        		for (int i = 0; i < N; i++) {
	        		// Child 0 is the icon-and-label row and child 1 is the separator, in the order
	        		// createIndicator added them.
	        		LinearLayout lg = tabImageViews.get(i);
	        		LinearLayout ll = (LinearLayout) lg.getChildAt(0);
	        		View v = lg.getChildAt(1);
	        		
	        		ImageView iv = (ImageView) ll.getChildAt(0);
	        		TextView tv = (TextView) ll.getChildAt(1);
	
        			if (i == id) {
        				tv.setTextColor(Color.WHITE);
        				// The selected separator is 3 dp tall, so density 2 gives 6 px; the others
        				// get 1 dp.
        				v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) (3*density)));
        				// DST mode leaves the image as it is, which undoes the gray tint.
        				iv.setColorFilter(Color.BLACK, PorterDuff.Mode.DST);
        			}
        			else {
        				tv.setTextColor(Color.LTGRAY);
        				v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) (1*density)));
        				// MULTIPLY with gray darkens the icon.
        				iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        			}
        		}
        	}
    	}
    	
    };
    
    public abstract int getTabCount(TabWidget tabWidget);
    public abstract TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, View v,
    		int image_resource, int text_resource);
    
    public static ccc71_tabhost newInstance() {
    	return newInstance(0);
    }
    
    /**
     * Builds a new instance on every call, with nothing cached, so each instance keeps its own
     * indicator list. font_size uses TextView's default unit, sp.
     */
    public static ccc71_tabhost newInstance(float font_size) {
    	ccc71_tabhost th;
    	if (ccc71_sdk.isMinSDKVersion(4))
    		th = new ccc71_tabhost_eclair();
    	else
    		th = new ccc71_tabhost_old();
    	th.font_size = font_size;
    	return th;
    }

	public View createIndicator(Context ctx, int image_resource,
			int text_resource, boolean selected) {
        // The stored density converts dp to pixels; for example, 1.5 turns 5 dp of padding into 7
        // px after truncation.
        density = ctx.getResources().getDisplayMetrics().density; 
		LinearLayout lg = new LinearLayout(ctx);
		lg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		lg.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll = new LinearLayout(ctx);
		ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, 0, 0, (int) (5*density));

		ImageView iv = new ImageView(ctx);
		iv.setImageResource(image_resource);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (selected)
			iv.setColorFilter(Color.BLACK, PorterDuff.Mode.DST);
		else
			iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		ll.addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		iv.setPadding((int) (2*density), (int)(3*density), (int)(2*density), (int)(3*density));
		
		//keep track of image views so that we can update their color filters
		tabImageViews.add(lg);

		TextView tv = new TextView(ctx);
		tv.setText(text_resource);
		if (selected)
			tv.setTextColor(Color.WHITE);
		else
			tv.setTextColor(Color.LTGRAY);
		// Allows up to two lines and ends any overflow with an ellipsis.
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		if (font_size != 0)
			tv.setTextSize(font_size);
		tv.setPadding(
				(int) (5*density), (int)(3*density),
				(int) (5*density), (int)(3*density));
		
		// Weight 1 lets the label take the row space left after the icon.
		ll.addView(tv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		lg.addView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		//add separation line
		View vh = new View(ctx);
		vh.setBackgroundResource(R.drawable.usage_gradient_sep);
		// 3 dp when selected and 1 dp otherwise, matching what the listener sets later.
		int height = (int) ((selected ? 3 : 1)*density);
		lg.addView(vh, new LayoutParams(LayoutParams.FILL_PARENT, height));
		return lg;
	}
	
    /**
     * Must be called after the indicators exist, because the listener reads tabImageViews by tab
     * index.
     */
    public void setListener(TabHost th) {
    	tabHost = th;
    	th.setOnTabChangedListener(tabHostChangeListener);
    }
}
