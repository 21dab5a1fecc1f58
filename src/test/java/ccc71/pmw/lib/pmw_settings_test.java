/*
 * Robolectric tests for pmw_settings: its header list, opening the boot group from an extra or
 * from pmw_cpu's button, and text, list, check box, schedule and colour settings read back through
 * pmw_settings' static getters. open_group reaches a group as the user does, through pmw_main's
 * settings tab intent and a header tap. shown_group finds the PreferenceFragment then attached,
 * and tap clicks a row by key and returns the latest dialog. Each step that posts work idles the
 * main looper before anything is checked.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_color_view;

@RunWith(RobolectricTestRunner.class)
public class pmw_settings_test {
	/**
	 * Opens the settings from pmw_main's tab and taps header i: the group's screen, shown in place.
	 */
	static PreferenceFragment open_group(int i) {
		pmw_main main = Robolectric.buildActivity(pmw_main.class).setup().get();
		Intent tab = pmw_main_test.tab_intent(main.getTabHost(), "settings");
		pmw_settings settings = Robolectric.buildActivity(pmw_settings.class, tab).setup().get();
		// A header tap makes the activity show the group's fragment; idling the main looper lets
		// that transaction run before shown_group looks.
		settings.getListView().performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
		return shown_group(settings);
	}

	/**
	 * Returns the first attached PreferenceFragment, or null when none is attached.
	 */
	static PreferenceFragment shown_group(pmw_settings settings) {
		for (Fragment f : settings.getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment)
				return (PreferenceFragment) f;
		return null;
	}

	/**
	 * Taps the row of the setting key, as the user does, and returns the dialog it opens.
	 */
	static Dialog tap(PreferenceFragment f, String key) {
		ListView lv = f.getListView();
		// Every row whose key matches is clicked. If none matches, nothing is clicked and the
		// result is whatever dialog was shown last, which may be null.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test public void settings_open_from_main_with_a_header_per_group() {
		pmw_main main = Robolectric.buildActivity(pmw_main.class).setup().get();
		Intent tab = pmw_main_test.tab_intent(main.getTabHost(), "settings");
		assertTrue(pmw_main_test.resolves(tab));
		pmw_settings settings = Robolectric.buildActivity(pmw_settings.class, tab).setup().get();
		// Six headers: the last one, at index 5, opens the icon package list through an intent
		// rather than a fragment.
		assertEquals(6, settings.getListView().getAdapter().getCount());
		PreferenceActivity.Header icons = (PreferenceActivity.Header) settings.getListView().getAdapter().getItem(5);
		assertEquals("ccc71.pmw.lib.pmw_icon_package_list", icons.intent.getComponent().getClassName());
	}

	@Test public void boot_settings_extra_opens_the_boot_group() {
		// The "ccc71.pmw.boot_settings" extra opens the boot group directly, without a header tap.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), pmw_settings.class).putExtra("ccc71.pmw.boot_settings", true);
		pmw_settings settings = Robolectric.buildActivity(pmw_settings.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(settings.isFinishing());
		PreferenceFragment boot = shown_group(settings);
		assertTrue(boot instanceof pmw_settings.boot);
		assertNotNull(boot.findPreference("cpu_boot"));
	}

	@Test public void cpu_boot_button_lands_on_the_boot_group() {
		pmw_cpu cpu = Robolectric.buildActivity(pmw_cpu.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The recorded intent from the cpu screen's button is replayed, to check that it lands on
		// the boot group.
		cpu.findViewById(R.id.button_boot_settings).performClick();
		Intent intent = Shadows.shadowOf(cpu).getNextStartedActivity();
		pmw_settings settings = Robolectric.buildActivity(pmw_settings.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(shown_group(settings) instanceof pmw_settings.boot);
	}

	@Test public void text_setting_is_stored_and_read_back() {
		// Group 0 holds font_size. "18" confirmed with the positive button is read back as 18f.
		AlertDialog dialog = (AlertDialog) tap(open_group(0), "font_size");
		((EditText) dialog.findViewById(android.R.id.edit)).setText("18");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(18f, pmw_settings.getFontSize(RuntimeEnvironment.getApplication()), 0);
	}

	@Test public void list_setting_is_stored_and_read_back_and_boot_receiver_follows() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, pmw_settings.class).putExtra("ccc71.pmw.boot_settings", true);
		ActivityController<pmw_settings> c = Robolectric.buildActivity(pmw_settings.class, intent).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) tap(shown_group(c.get()), "cpu_boot");
		// Choosing list item 2 stores cpu_boot as 2. After pause, the boot receiver pmw_booter
		// must be in the enabled state for that value.
		dialog.getListView().performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, pmw_settings.getCpuBoot(app));
		c.pause();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, pmw_booter.class)));
	}

	@Test public void check_box_setting_is_stored_and_read_back() {
		// auto_backup starts false; one tap on its check box row in group 2 turns it true.
		assertFalse(pmw_settings.getAutoBackup(RuntimeEnvironment.getApplication()));
		tap(open_group(2), "auto_backup");
		assertTrue(pmw_settings.getAutoBackup(RuntimeEnvironment.getApplication()));
	}

	@Test public void backup_schedule_is_pro_only_and_stored_by_its_dialog() {
		PreferenceFragment files = open_group(2);
		tap(files, "backup_schedule");
		// In the lite build, tapping the schedule row gives only the pro-only toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_version_only), ShadowToast.getTextOfLatestToast());
		// the test's own call: the full version, as a paid build would read it
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", false);
		try {
			// With the full version the row opens the schedule dialog; spinner position 1 is read
			// back as day 0.
			Dialog dialog = tap(files, "backup_schedule");
			((Spinner) dialog.findViewById(R.id.schedule_day)).setSelection(1);
			dialog.findViewById(R.id.button_ok).performClick();
			assertEquals(0, pmw_settings.getBackupSchedule(RuntimeEnvironment.getApplication()).day);
		} finally {
			// Restored in finally, so later tests see the lite build again even when an assertion
			// fails.
			ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", true);
		}
	}

	/**
	 * The ring picks a colour (at angle 0, red); pressing the centre confirms it.
	 */
	@Test public void colour_is_picked_in_the_colour_dialog_and_read_back() {
		Dialog dialog = tap(open_group(1), "usage_color");
		ccc71_color_view wheel = (ccc71_color_view) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The wheel is taken to be centred at (100, 100), so (184, 100) lies 84 px to the right,
		// at angle 0. The second press and release at the centre closes the dialog.
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 184, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 184, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(0xffff0000, pmw_settings.getUsageColor(RuntimeEnvironment.getApplication()));
	}
}
