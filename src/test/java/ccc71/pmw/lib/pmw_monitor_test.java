/*
 * Robolectric tests for pmw_main_popup's choice of first screen and for pmw_monitor's shortcut and
 * process list. popup commits the "main_tm" and "main_popup" preferences, then builds
 * pmw_main_popup from the launcher intent with the "ccc71.pmw.popup" extra. assert_opens checks
 * that a screen finished and what it started. The process test feeds the shadow ActivityManager
 * two processes, then checks the rows and the kill that tapping a row requests.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class pmw_monitor_test {
	/**
	 * commit writes the preferences synchronously, so they are in place before the activity's
	 * onCreate reads them; force travels in the intent extra.
	 */
	static Activity popup(boolean main_tm, boolean main_popup, boolean force) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("main_tm", main_tm).putBoolean("main_popup", main_popup).commit();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ccc71.pmw.lib").putExtra("ccc71.pmw.popup", force);
		return Robolectric.buildActivity(pmw_main_popup.class, intent).setup().get();
	}

	/**
	 * A screen that hands over finishes and records one start; the started intent must name
	 * ccc71.pmw.lib.<screen> and resolve.
	 */
	static void assert_opens(Activity a, String screen) {
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("ccc71.pmw.lib." + screen, next.getComponent().getClassName());
		assertTrue(pmw_main_test.resolves(next));
	}

	@Test public void popup_opens_monitor_when_main_task_manager() {
		// With main_tm and main_popup both on and nothing forced, the popup hands over to the task
		// monitor.
		assert_opens(popup(true, true, false), "pmw_monitor");
	}

	@Test public void popup_opens_main_when_popup_off() {
		assert_opens(popup(false, false, false), "pmw_main");
	}

	@Test public void popup_shows_tabs_when_on_or_forced() {
		// The popup stays and shows its tabs in two cases: main_popup on with main_tm off, and
		// force set even though main_tm is on and main_popup is off.
		for (Activity a : new Activity[] { popup(false, true, false), popup(true, false, true) }) {
			assertFalse(a.isFinishing());
			assertNull(shadowOf(a).getNextStartedActivity());
			assertTrue(pmw_main_test.resolves(pmw_main_test.tab_intent(((pmw_main) a).getTabHost(), "monitor")));
		}
	}

	@Test public void monitor_is_offered_as_a_shortcut() {
		Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage("ccc71.pmw.lib");
		boolean offered = false;
		for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(pick, 0))
			offered |= ri.activityInfo.name.equals(pmw_monitor.class.getName());
		assertTrue(offered);
		Activity monitor = Robolectric.buildActivity(pmw_monitor.class, pick).setup().get();
		// Built for that action, the monitor returns a shortcut result named "Tasks" whose intent
		// must resolve.
		Intent result = shadowOf(monitor).getResultIntent();
		assertEquals("Tasks", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(pmw_main_test.resolves(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)));
	}

	@Test public void monitor_lists_processes_and_ends_one() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// The arguments are process name, pid and package list: the app's own process and another
		// app's ":sync" process.
		procs.add(new ActivityManager.RunningAppProcessInfo("ccc71.pmw.lib", 1234, null));
		procs.add(new ActivityManager.RunningAppProcessInfo("com.example.mail:sync", 4321, null));
		shadowOf(am).setProcesses(procs);
		Activity monitor = Robolectric.buildActivity(pmw_monitor.class).setup().get();
		LinearLayout table = (LinearLayout) monitor.findViewById(R.id.process_table);
		assertEquals(2, table.getChildCount());
		// Rows keep the given order. The app's own process is shown under the label "Root tools",
		// and the other under its process name.
		assertEquals("Root tools", ((TextView) table.getChildAt(0).findViewById(R.id.process_name)).getText().toString());
		assertEquals("1234", ((TextView) table.getChildAt(0).findViewById(R.id.process_pid)).getText().toString());
		assertEquals("com.example.mail:sync", ((TextView) table.getChildAt(1).findViewById(R.id.process_name)).getText().toString());
		assertEquals("4321", ((TextView) table.getChildAt(1).findViewById(R.id.process_pid)).getText().toString());
		table.getChildAt(1).performClick();
		// Tapping the second row asks the ActivityManager to kill a background package, named by
		// the process name up to the ':', giving "com.example.mail".
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
	}
}
