/*
 * A centred text view for one file entry, its drawable resource drawn above the name; both setters
 * can be called again to refill the view for another entry.
 */
package ccc71.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One entry of ccc71_browse's grid: its icon above its name.
 */
public class ccc71_browser_item extends TextView {
	public ccc71_browser_item(Context ctx, int iconResId, String name) {
		super(ctx);
		setGravity(Gravity.CENTER);
		setIconResId(iconResId);
		setFileName(name);
	}

	public void setIconResId(int iconResId) {
		setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
	}

	public void setFileName(String name) {
		setText(name);
	}
}
