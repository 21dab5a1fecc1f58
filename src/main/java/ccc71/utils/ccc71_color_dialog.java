package ccc71.utils;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog holding a colour wheel, opened on a colour. Pressing the wheel's centre hands its
 * colour to the listener and closes the dialog.
 */
public class ccc71_color_dialog extends Dialog {
	/**
	 * Called with the colour confirmed in the centre.
	 */
	public interface OnColorSelectedListener {
		void colorChanged(int color);
	}

	/**
	 * Called with each colour picked on the ring, before it is confirmed.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ccc71_color_dialog(Context ctx, int color, final OnColorSelectedListener listener) {
		super(ctx);
		ccc71_color_view view = new ccc71_color_view(ctx);
		view.setInitialColor(color);
		view.setOnColorSelectedListener(new OnColorSelectedListener() {
			public void colorChanged(int color) {
				listener.colorChanged(color);
				dismiss();
			}
		});
		setContentView(view);
	}
}
