package ccc71.pmw.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import ccc71.utils.ccc71_color_dialog;

/**
 * A colour setting, kept as an int: a click opens the colour dialog on the current colour, and the
 * swatch at the row's end shows it.
 */
public class pmw_color_preference extends Preference implements ccc71_color_dialog.OnColorSelectedListener {
	private int color;

	public pmw_color_preference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setWidgetLayoutResource(R.layout.pmw_color_swatch);
	}

	@Override protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override protected void onSetInitialValue(boolean restore, Object def) {
		color = restore ? getPersistedInt(color) : (Integer) def;
	}

	@Override protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.color_swatch).setBackgroundColor(color);
	}

	@Override protected void onClick() {
		new ccc71_color_dialog(getContext(), color, this).show();
	}

	public void colorChanged(int new_color) {
		color = new_color;
		persistInt(color);
		notifyChanged();
	}
}
