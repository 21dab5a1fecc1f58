/*
 * Wraps PreferenceActivity header handling behind one implementation chosen by API level. Each
 * static helper gets the shared instance from newInstance and passes its arguments to the matching
 * abstract method. The first call checks ccc71_sdk.isMinSDKVersion(11) to choose between the
 * header-capable class and the no-op class, and every later call reuses that choice. Callers
 * therefore need no version checks of their own.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import ccc71.utils.ccc71_sdk;

import java.util.List;

public abstract class ccc71_activity {
	
	/**
	 * Looks for the header whose fragment name equals name and shows it. What happens when no
	 * header matches depends on the implementation.
	 */
	public static void switchToHeader(
			PreferenceActivity act,
			List targets,
			String name) {
		
		ccc71_activity prefs = ccc71_activity.newInstance();
		prefs.switchHeader(act, targets, name);
	}
	
	public static void addHeader(
			int idx,
			List headers,
			int title_id,
			int summary_id,
			String fragment_name,
			Intent intent) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		prefs.addManualHeader(idx, headers, title_id, summary_id, fragment_name, intent);
	}
	
	/**
	 * Appends at the end of the list, because addManualHeader treats -1 as "use add" rather than
	 * add(index).
	 */
	public static void addHeader(
			List headers,
			int title_id,
			int summary_id,
			String fragment_name,
			Intent intent) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		prefs.addManualHeader(-1, headers, title_id, summary_id, fragment_name, intent);
	}
	
	public static void loadHeadersFromResource(
			PreferenceActivity act,
			int res_id,
			List<Object> target) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		prefs.loadHeaders(act, res_id, target);
	}
	
	public static boolean isMultiPane(PreferenceActivity act) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		
		return prefs.isMultiPanel(act);
	}
	
	public static void invalidatePreferenceHeaders(PreferenceActivity act) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		
		prefs.invalidateHeaders(act);
	}
	
	public static boolean hasHeader(PreferenceActivity act) {
		ccc71_activity prefs = ccc71_activity.newInstance();
		
		return prefs.hasHeaders(act);
	}
	
	public abstract boolean isMultiPanel(PreferenceActivity prefs);
	public abstract boolean hasHeaders(PreferenceActivity act);
	public abstract void loadHeaders(PreferenceActivity act, int res_id, List<Object> target);
	public abstract void invalidateHeaders(PreferenceActivity act);
	public abstract void addManualHeader(
			int idx, List headers, int title_id, int summary_id, String fragment_name, Intent intent);
	public abstract void switchHeader(
			PreferenceActivity act,
			List targets,
			String name
			);
	
	/**
	 * Set on the first newInstance call and never reset, so the SDK check runs once per process.
	 */
	private static ccc71_activity prefs_instance = null;

	public static ccc71_activity newInstance() {
		if (prefs_instance != null) {
			return prefs_instance;
		}
		
		// API 11 and above get ccc71_activity_honeycomb. Lower levels get ccc71_activity_old,
		// whose methods do nothing and report false.
		if (ccc71_sdk.isMinSDKVersion(11))
			prefs_instance = new ccc71_activity_honeycomb();
		else
			prefs_instance = new ccc71_activity_old();
		return prefs_instance;
	}
}
