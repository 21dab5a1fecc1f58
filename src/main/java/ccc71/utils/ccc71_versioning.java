/*
 * Shows a change-log dialog once, when the installed app's versionName differs from the one stored
 * in default shared preferences and the user has not opted out. Each entry of versions_array is
 * "version|changes". Entries are taken from the start of the array for as long as their version
 * sorts after the stored one as a string, so the array must list the newest versions first. The
 * new version is stored just before the dialog is shown. Any exception, including a malformed
 * entry, ends the method silently with no dialog and nothing stored.
 */
package ccc71.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.utils.android.ccc71_levels;

public class ccc71_versioning {
	final static String PrefsInstalledVersion = "InstalledVersion";
	final static String PrefsKeepInformed = "KeepInformed";
	
	public static void showVersioning(final Context context) {
		try {
			String[] versions = context.getResources().getStringArray(R.array.versions_array);
			
        	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        	String current_version = pi.versionName;
        	String previous_version = getInstalledVersion(context);
        	
			// On first run the stored version is "", so every entry with a non-empty version is
			// listed.
			if (!previous_version.equals(current_version) && getKeepInformed(context)) {
				//create layout
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				ScrollView sv = new ScrollView(context);
				TableLayout lt = new TableLayout(context);
				sv.addView(lt, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ll.addView(sv);
				LinearLayout lcb = new LinearLayout(context);
				lcb.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(lcb);
				CheckBox cb = new CheckBox(context);
				cb.setChecked(false);
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The box reads as "don't show again", so checking it saves KeepInformed
						// as false.
						setKeepInformed(context, !isChecked);
					}
				});
				lcb.addView(cb);
				TextView tv = new TextView(context);
				tv.setText(R.string.versioning_check_box);
				lcb.addView(tv);
				//append changes
				String parse_version = "";
				for (int i = 0; i < versions.length; i++) {
					String[] version_data = versions[i].split("\\|");
					// This is a plain string comparison, so "1.10" sorts before "1.9". The first
					// entry not newer than the stored version ends the loop.
					if (version_data[0].compareTo(previous_version) >= 0 && !version_data[0].equals(previous_version)) {
						TableRow tr = new TableRow(context);
						tr.setPadding(5, 5, 5, 0);
						lt.addView(tr);
						TextView tv_number = new TextView(context);
						tr.addView(tv_number);
						tv_number.setPadding(10, 10, 10, 0);
						// Several entries for one version show the number only on the first of
						// their rows.
						if (!version_data[0].equals(parse_version)) {
							parse_version = version_data[0];
							tv_number.setText(version_data[0]);
						}
						TextView tv_changes = new TextView(context);
						// An entry without "|" throws here, which skips the dialog and leaves the
						// stored version unchanged.
						tv_changes.setText(version_data[1]);
						tv_changes.setGravity(Gravity.FILL_HORIZONTAL);
						tv_changes.setPadding(10, 10, 0, 0);
						tr.addView(tv_changes, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
						TableRow.LayoutParams params = (TableRow.LayoutParams) tv_changes.getLayoutParams();
						params.setMargins(10, 10, 10, 10);
					}
					else break;
				}
				// Saving before showing means a crash while building or showing the dialog still
				// prevents it from appearing again for this version.
				setInstalledVersion(context, current_version);
				new AlertDialog.Builder(context)
					.setTitle(R.string.versioning_title)
					.setView(ll)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
		catch(Exception ex) {
		}
	}
	
	private static String getInstalledVersion(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString(PrefsInstalledVersion, "");
	}
	
	private static void setInstalledVersion(Context ctx, String version) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(PrefsInstalledVersion, version);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	private static boolean getKeepInformed(Context ctx) {
		// Defaults to true, so users see the change log until they check the box.
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(PrefsKeepInformed, true);
	}
	
	private static void setKeepInformed(Context ctx, boolean keep) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(PrefsKeepInformed, keep);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
}
