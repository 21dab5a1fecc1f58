package ccc71.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * One entry of a ccc71_browse grid: its icon above its name.
 */
public class ccc71_browser_item extends TextView {
	public ccc71_browser_item(Context ctx, int icon_res_id, String name) {
		super(ctx);
		setIconResId(icon_res_id);
		setFileName(name);
	}

	public void setIconResId(int icon_res_id) {
		setCompoundDrawablesWithIntrinsicBounds(0, icon_res_id, 0, 0);
	}

	public void setFileName(String name) {
		setText(name);
	}
}
