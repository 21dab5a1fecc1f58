package ccc71.utils.android;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Below API 4 a tab takes only a label and an icon, so the view is not used.
 */
public class ccc71_tabhost_old extends ccc71_tabhost {

	public int getTabCount(TabWidget tabWidget) {
		return tabWidget.getChildCount();
	}

	public TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, View v,
			int image_resource, int text_resource) {
		return spec.setIndicator(ctx.getText(text_resource), ctx.getResources().getDrawable(image_resource));
	}
}
