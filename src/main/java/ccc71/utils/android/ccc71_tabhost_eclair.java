/*
 * The API 4 tab helper: counts tabs through TabWidget's own count and sets the indicator to the
 * ready-made view, so the image and text resources go unused.
 */
package ccc71.utils.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

@TargetApi(4)
public class ccc71_tabhost_eclair extends ccc71_tabhost {

	public int getTabCount(TabWidget tabWidget) {
		return tabWidget.getTabCount();
	}

	/**
	 * The view made by createIndicator is the indicator.
	 */
	public TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, View v,
			int image_resource, int text_resource) {
		return spec.setIndicator(v);
	}
}
