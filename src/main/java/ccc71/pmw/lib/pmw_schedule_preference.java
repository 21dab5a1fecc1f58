package ccc71.pmw.lib;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import ccc71.utils.ccc71_app_version;

/**
 * The backup schedule, a pro feature: a click opens its dialog, which stores it and sets its alarm.
 */
public class pmw_schedule_preference extends Preference {
	public pmw_schedule_preference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override protected void onClick() {
		if (ccc71_app_version.isLiteVersion(getContext()))
			Toast.makeText(getContext(), R.string.pro_version_only, Toast.LENGTH_SHORT).show();
		else
			new pmw_dialog_scheduler((Activity) getContext()).show();
	}
}
