/*
 * Passes each header operation straight to the PreferenceActivity methods available from API 11.
 * addManualHeader builds a Header from resource ids. switchHeader searches a list of Header
 * objects by fragment class name and opens the first match.
 */
package ccc71.utils.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.preference.PreferenceActivity;

import ccc71.utils.ccc71_sdk;

import java.util.List;

@TargetApi(11)
public class ccc71_activity_honeycomb extends ccc71_activity {

	public boolean isMultiPanel(PreferenceActivity prefs) {
		return prefs.isMultiPane();
	}
	

	public boolean hasHeaders(PreferenceActivity act) {
		return act.hasHeaders();
	}

	public void loadHeaders(PreferenceActivity act, int res_id,
			List target) {
		act.loadHeadersFromResource(res_id, target);
	}

	public void invalidateHeaders(PreferenceActivity act) {
		act.invalidateHeaders();
	}

	/**
	 * Sets fragment and intent only when they are non-null, so the Header defaults stay otherwise.
	 * An idx of -1 appends; any other value inserts at that position, so an index past the list
	 * size makes the List throw IndexOutOfBoundsException.
	 */
	public void addManualHeader(int idx, List headers, int title_id,
			int summary_id, String fragment_name, Intent intent) {
		PreferenceActivity.Header h = new PreferenceActivity.Header();
		h.summaryRes = summary_id;
		h.titleRes = title_id;
		if (fragment_name != null)
			h.fragment = fragment_name;
		if (intent != null)
			h.intent = intent;
		if (idx == -1)
			headers.add(h);
		else
			headers.add(idx, h);
		
	}

	/**
	 * targets must hold PreferenceActivity.Header items; the unchecked cast means any other
	 * element type throws ClassCastException once the loop reads it. Headers with no fragment are
	 * skipped, only the first match is used, and no match does nothing.
	 */
	public void switchHeader(PreferenceActivity act, List targets,
			String name) {
		if (targets == null)
			return;
		List<PreferenceActivity.Header> headers = (List<PreferenceActivity.Header>) targets;
		
		for (PreferenceActivity.Header header: headers) {
			if (header.fragment == null)
				continue;
			if (header.fragment.equals(name)) {
				// From API 21 a single pane also shows the header's panel in place.
				if (act.isMultiPane() || ccc71_sdk.isMinSDKVersion(21)) {
					act.switchToHeader(header);
				}
				else {
					// In single pane below API 21, opens the panel as a new screen and finishes
					// this activity, so it leaves the back stack.
					act.startPreferencePanel(
							name,
							header.fragmentArguments, header.titleRes, header.title,
							null, 0);
					act.finish();
				}
				return;
			}
		}
	}
}
