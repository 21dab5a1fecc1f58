/*
 * Used below API 11, where PreferenceActivity has no headers. Both queries return false and every
 * other operation does nothing, so callers of the ccc71_activity static helpers run unchanged on
 * any level.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

public class ccc71_activity_old extends ccc71_activity {

	public boolean isMultiPanel(PreferenceActivity act) {
		return false;
	}

	public boolean hasHeaders(PreferenceActivity act) {
		return false;
	}

	public void loadHeaders(PreferenceActivity act, int res_id,
			List<Object> target) {
		
	}

	public void invalidateHeaders(PreferenceActivity act) {
		
	}

	public void addManualHeader(int idx, List headers, int title_id,
			int summary_id, String fragment_name, Intent intent) {
		
	}

	public void switchHeader(PreferenceActivity act, List targets,
			String name) {
		
	}
}
