/*
 * Tests the icon package list screen under Robolectric. install() registers a labelled package
 * with an icon in the shadow package manager. open() builds the activity and polls the main looper
 * until its load has filled the available table or finished the screen, and row() then finds a row
 * by its label. The tests check which packages are offered, and that clicking a row moves it
 * between the available and activated tables while the notification package setting is rewritten.
 * They also check the config icon, and what happens when no packages or no market app exist.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class pmw_icon_package_list_test {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void install(String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		// The icon is set after the package is installed, on the same package name.
		Shadows.shadowOf(app().getPackageManager()).installPackage(pi);
		Shadows.shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff808080));
	}

	/**
	 * Opens the screen and waits for its task to fill the installed table with rows, or to finish
	 * the screen (always, for 0 rows).
	 */
	static pmw_icon_package_list open(int rows) throws Exception {
		pmw_icon_package_list list = Robolectric.buildActivity(pmw_icon_package_list.class).setup().get();
		// Polls at most 100 times with 50 ms sleeps, about five seconds. It stops when the screen
		// finishes or when the table holds its two header children plus the expected rows. With
		// rows == 0, only finishing or the time limit stops it. A last idle after the loop runs
		// any posted work.
		for (int i = 0; i < 100 && !list.isFinishing() && (rows == 0 || table(list, R.id.package_list).getChildCount() < 2 + rows); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		return list;
	}

	static TableLayout table(pmw_icon_package_list list, int id) {
		return (TableLayout) list.findViewById(id);
	}

	/**
	 * The row of the table whose text is label.
	 */
	static ViewGroup row(pmw_icon_package_list list, int id, String label) {
		TableLayout t = table(list, id);
		// Starts at child 2 to skip the two header children. The label is child 1 of each row.
		// Returns null when no row carries that label.
		for (int i = 2; i < t.getChildCount(); i++)
			if (((TextView) ((ViewGroup) t.getChildAt(i)).getChildAt(1)).getText().toString().equals(label))
				return (ViewGroup) t.getChildAt(i);
		return null;
	}

	@Test public void lists_icon_packages_and_adds_and_removes_them() throws Exception {
		install("ccc71.pmw.icons.a", "Icons A");
		install("ccc71.pmw.icons.ab", "Icons AB");
		install("com.other", "Other");
		// The setting names one icon package and com.other, which is not one.
		pmw_settings.setNotificationPackage(app(), "ccc71.pmw.icons.ab com.other");
		pmw_icon_package_list list = open(2);
		// 4 children are two headers plus the two icon packages, which shows that com.other is not
		// offered. Activated holds two headers plus Icons AB.
		assertEquals(4, table(list, R.id.package_list).getChildCount());
		assertEquals(3, table(list, R.id.package_activated).getChildCount());
		assertNotNull(row(list, R.id.package_activated, "Icons AB"));
		// What is no icon package is dropped; a, the prefix of ab, can still be added and removed alone.
		assertEquals("ccc71.pmw.icons.ab", pmw_settings.getNotificationPackages(app()));
		row(list, R.id.package_list, "Icons A").performClick();
		// An added package is appended after the existing ones with a space. Removing a then
		// leaves ab intact, so removal matches the whole name, not a prefix.
		assertEquals("ccc71.pmw.icons.ab ccc71.pmw.icons.a", pmw_settings.getNotificationPackages(app()));
		row(list, R.id.package_activated, "Icons A").performClick();
		assertEquals("ccc71.pmw.icons.ab", pmw_settings.getNotificationPackages(app()));
		assertNull(row(list, R.id.package_activated, "Icons A"));
	}

	@Test public void config_icon_opens_the_package_preferences() throws Exception {
		install("ccc71.pmw.icons.conf", "Icons C");
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = "ccc71.pmw.icons.conf";
		ai.name = "ccc71.pmw.icons.pmw_preferences";
		Shadows.shadowOf(app().getPackageManager()).addOrUpdateActivity(ai);
		pmw_settings.setNotificationPackage(app(), "ccc71.pmw.icons.conf");
		pmw_icon_package_list list = open(1);
		// Child 2 of an activated row is its config icon. Clicking it starts the activity
		// registered for that package.
		row(list, R.id.package_activated, "Icons C").getChildAt(2).performClick();
		Intent started = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(new ComponentName("ccc71.pmw.icons.conf", "ccc71.pmw.icons.pmw_preferences"), started.getComponent());
	}

	@Test public void without_icon_packages_offers_the_market_search() throws Exception {
		// Registers an activity that handles VIEW on market: URIs in the default category. With no
		// icon package installed, the screen must start that search and finish.
		Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("market", "market.search"));
		Shadows.shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("market", "market.search"),
				new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT); }});
		pmw_icon_package_list list = open(0);
		assertTrue(list.isFinishing());
		Intent market = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals("market://search?q=ccc71.pmw.icons", market.getDataString());
	}

	@Test public void without_market_tells_that_it_needs_one() throws Exception {
		// With checkActivities(true), starting an activity that nothing resolves throws. The
		// screen must then finish and show the text_requires_market toast instead.
		Shadows.shadowOf(app()).checkActivities(true);
		pmw_icon_package_list list = open(0);
		assertTrue(list.isFinishing());
		assertEquals(app().getString(R.string.text_requires_market), ShadowToast.getTextOfLatestToast());
	}
}
