/*
 * Drives the pmw_applist screen over three installed apps: Alpha from /data/app, Beta from
 * /mnt/asec and Gamma from /system/app. The table holds two children per app: a TableRow with the
 * name at child 1 and sizes at children 2 and 3, then a version TextView, so the helpers index
 * rows by row * 2. Pro-only features are unlocked by writing ccc71_app_version's static flags
 * through reflection. Both setup and teardown clear is_lite_checked, so one test's pro mode never
 * reaches the next. Most actions complete in the background, hence pmw_phone.until before each
 * check.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.ccc71_app_version;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class pmw_applist_test {
	static final String BACKUPS = "/sdcard/pmw/backups/";
	pmw_applist list;
	TableLayout table;

	@Before public void apps() throws Exception {
		pmw_phone.reset();
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_checked", false);
		pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk");
		pmw_phone.install("com.b.sd", "Beta", "2.0", 20, "/mnt/asec/com.b.sd-1/pkg.apk");
		pmw_phone.install("com.c.sys", "Gamma", "3.0", 30, "/system/app/Gamma.apk");
	}

	@After public void lite() {
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_checked", false);
	}

	void start(boolean user) throws Exception {
		// The user extra picks the list: true shows non-system apps and false the system ones, as
		// the tests below show.
		list = Robolectric.buildActivity(pmw_applist.class, new Intent().putExtra("user", user)).setup().get();
		// The load counts as done when the table has a row, the total line shows a KB size, and
		// sorting is enabled again.
		pmw_phone.until(() -> { table = (TableLayout) list.findViewById(R.id.apps_table); return table != null && table.getChildCount() > 1 && text(R.id.text_apps_total).contains("KB") && button(R.id.button_sort).isEnabled(); });
	}

	void pro() {
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_checked", true);
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", false);
	}

	String text(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	Button button(int id) {
		return (Button) list.findViewById(id);
	}

	String name(int row) {
		return ((TextView) ((TableRow) table.getChildAt(row * 2)).getChildAt(1)).getText().toString();
	}

	TextView version(int row) {
		return (TextView) table.getChildAt(row * 2 + 1);
	}

	/** Clicks the row of label, as selecting it. */
	void select(String label) throws Exception {
		// Steps over TableRows only. A prefix match also hits names suffixed with " (frozen)", and
		// every matching row gets clicked.
		for (int i = 0; i < table.getChildCount(); i += 2)
			if (name(i / 2).startsWith(label))
				table.getChildAt(i).performClick();
		// The selection is ready once the backup button is enabled.
		pmw_phone.until(() -> button(R.id.button_backup).isEnabled());
	}

	/**
	 * Accepts the latest dialog through its positive button, so a dialog must already be showing.
	 */
	void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Calls the handler directly with a fake item, without opening a context menu.
	 */
	void menu(int id) {
		list.onContextItemSelected(new RoboMenuItem(id));
	}

	void summary(String text) throws Exception {
		// The empty-string prefix turns the message, which may be null, into text that can be
		// compared.
		pmw_phone.until(() -> text.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(text, "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	void toast(String text) throws Exception {
		pmw_phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test public void lists_user_and_system_apps_with_sizes_and_versions() throws Exception {
		pmw_backup_data bd = new pmw_backup_data();
		bd.version = "2.5";
		bd.code = 25;
		// Backup data for Beta is stored before the screen starts, so its version line shows
		// backup 2.5 against installed 2.0.
		new pmw_package_cache(list_context(), pmw_phone.pm()).setBackupData("com.b.sd", bd);
		start(true);
		// A "What's new" dialog comes up on the first start.
		assertEquals("What's new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(6, table.getChildCount());
		assertEquals("Alpha", name(0));
		assertEquals("Beta", name(1));
		// Gamma is absent from the user list; the third row is Root tools.
		assertEquals("Root tools", name(2));
		// Child 2 is Beta's row; the SD app's name carries a right-hand compound drawable.
		assertNotNull(((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getCompoundDrawables()[2]);
		assertEquals("1 KB", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(2)).getText().toString());
		assertEquals("1 KB", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(3)).getText().toString());
		// Root tools' size varies, so the total is checked as its first number plus 4 KB. For
		// example, a row showing 20 KB makes "Totals: 3 - 24 KB".
		int tools = Integer.parseInt(((TextView) ((TableRow) table.getChildAt(4)).getChildAt(2)).getText().toString().split(" ")[0]);
		assertEquals("Totals: 3 - " + (4 + tools) + " KB", text(R.id.text_apps_total));
		assertEquals("Installed: 1.0 - backup: none", version(0).getText().toString());
		// Yellow marks an app with no backup, and red a backup whose version differs from the
		// installed one.
		assertEquals(Color.YELLOW, version(0).getCurrentTextColor());
		assertEquals("Installed: 2.0 - backup: 2.5", version(1).getText().toString());
		assertEquals(Color.RED, version(1).getCurrentTextColor());
		start(false);
		// Only Gamma appears in the system list, as one row pair.
		assertEquals(2, table.getChildCount());
		assertEquals("Gamma", name(0));
	}

	@Test public void open_log_settings_and_details_start_their_screens() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.a.user";
		ri.activityInfo.name = "com.a.user.Main";
		// A launcher activity and a running process for Alpha give Open a target and Open log a
		// pid.
		shadowOf(pmw_phone.pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.a.user"), ri);
		ActivityManager.RunningAppProcessInfo rapi = new ActivityManager.RunningAppProcessInfo("com.a.user", 4321, null);
		shadowOf((ActivityManager) list_context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(rapi));
		start(true);
		select("Alpha");
		button(R.id.button_open).performClick();
		assertEquals("com.a.user.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		button(R.id.button_open_log).performClick();
		assertEquals("com.a.user.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Open log starts the app first and the logcat screen later, with the pid as a string
		// extra, so the second intent is awaited.
		pmw_phone.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent log = shadowOf(list).getNextStartedActivity();
		assertEquals("ccc71.pmw.lib.pmw_logcat", log.getComponent().getClassName());
		assertEquals("4321", log.getStringExtra("ccc71.pmw.pid"));
		button(R.id.button_settings).performClick();
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:com.a.user", settings.getDataString());
		button(R.id.button_details).performClick();
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals("ccc71.pmw.lib.pmw_process", details.getComponent().getClassName());
		assertEquals("com.a.user", details.getStringExtra("ccc71.pmw.packagename"));
		// A long click on Freeze opens the details screen with its component list.
		button(R.id.button_freeze).performLongClick();
		assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("ccc71.pmw.activities", false));
	}

	/**
	 * Used where the list screen does not exist yet.
	 */
	Context list_context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	@Test public void freeze_and_unfreeze() throws Exception {
		start(true);
		select("Alpha");
		button(R.id.button_freeze).performClick();
		// Freezing adds " (frozen)" to the name and flips the button to Unfreeze. Unfreezing
		// undoes both, and the name is no longer drawn in red.
		pmw_phone.until(() -> name(0).endsWith("(frozen)"));
		assertEquals("Alpha (frozen)", name(0));
		assertEquals("Unfreeze", button(R.id.button_freeze).getText().toString());
		button(R.id.button_freeze).performClick();
		pmw_phone.until(() -> name(0).equals("Alpha"));
		toast("App unfrozen");
		assertEquals("Freeze", button(R.id.button_freeze).getText().toString());
		assertEquals(Color.RED != ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getCurrentTextColor(), true);
	}

	@Test public void clear_data_of_one_and_several() throws Exception {
		// A lib file is the only thing clearing leaves behind.
		pmw_phone.write("/data/data/com.a.user/lib/libx.so", "so");
		start(true);
		select("Alpha");
		button(R.id.button_clear_data).performClick();
		yes();
		toast("Data cleared");
		assertEquals(Arrays.asList("lib"), Arrays.asList(new File("/data/data/com.a.user").list()));
		pmw_phone.write("/data/data/com.a.user/files/f", "f");
		// Switching to multi mode keeps Alpha selected, so the second clear covers both Alpha and
		// Beta. The freshly written file proves Alpha was cleared again, and the selection is
		// dropped afterwards.
		pro();
		button(R.id.button_multi).performClick();
		select("Beta");
		button(R.id.button_clear_data).performClick();
		yes();
		summary("All succeeded");
		assertEquals(0, new File("/data/data/com.b.sd").list().length);
		assertFalse(new File("/data/data/com.a.user/files").exists());
		assertFalse(button(R.id.button_clear_data).isEnabled());
	}

	@Test public void backup_of_one_and_several() throws Exception {
		start(true);
		select("Alpha");
		button(R.id.button_backup).performClick();
		// Green marks a backup at the installed version; the apk and the data tree land under
		// BACKUPS/<package>/.
		pmw_phone.until(() -> version(0).getCurrentTextColor() == Color.GREEN);
		assertEquals("Installed: 1.0 - backup: 1.0", version(0).getText().toString());
		assertTrue(new File(BACKUPS + "com.a.user/com.a.user.apk").exists());
		assertTrue(new File(BACKUPS + "com.a.user/com.a.user/shared_prefs/prefs.xml").exists());
		pro();
		// Select all followed by backup ends in a summary dialog rather than a toast.
		menu(R.id.menu_select_all);
		button(R.id.button_backup).performClick();
		summary("All succeeded");
		assertTrue(new File(BACKUPS + "com.b.sd/com.b.sd.apk").exists());
		assertFalse(button(R.id.button_backup).isEnabled());
	}

	@Test public void uninstall_with_and_without_auto_backup() throws Exception {
		start(true);
		select("Alpha");
		button(R.id.button_uninstall).performClick();
		yes();
		// Without auto_backup, uninstalling removes Alpha's row pair and apk and writes no backup.
		// With auto_backup set, Beta is backed up before its apk goes.
		pmw_phone.until(() -> table.getChildCount() == 4);
		assertEquals("Beta", name(0));
		assertFalse(new File("/data/app/com.a.user-1.apk").exists());
		assertFalse(new File(BACKUPS + "com.a.user/com.a.user.apk").exists());
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("auto_backup", true).commit();
		select("Beta");
		button(R.id.button_uninstall).performClick();
		yes();
		pmw_phone.until(() -> table.getChildCount() == 2);
		assertFalse(new File("/mnt/asec/com.b.sd-1/pkg.apk").exists());
		assertTrue(new File(BACKUPS + "com.b.sd/com.b.sd.apk").exists());
	}

	@Test public void move_to_sd_system_and_user() throws Exception {
		start(true);
		select("Alpha");
		// Moving to SD places the apk at /mnt/asec/<package>-1/pkg.apk, sets the data dir to
		// rwxrwx--x, and adds the SD drawable.
		menu(R.id.menu_move_sd);
		yes();
		toast("App moved");
		assertTrue(new File("/mnt/asec/com.a.user-1/pkg.apk").exists());
		assertEquals("rwxrwx--x", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(new File("/data/data/com.a.user").toPath())));
		assertNotNull(((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getCompoundDrawables()[2]);
		select("Beta");
		menu(R.id.menu_move_system);
		yes();
		// Once moved to /system/app, Beta drops out of the user list.
		pmw_phone.until(() -> new File("/system/app/com.b.sd.apk").exists() && table.getChildCount() == 4);
		assertEquals("Alpha", name(0));
		pmw_phone.install("com.d.sys", "Delta", "4.0", 40, "/system/app/Delta.apk");
		start(false);
		select("Gamma");
		menu(R.id.menu_move_user);
		// Moving Gamma to user shows two toasts, the last one "App moved". Gamma then leaves the
		// system list, and selecting Delta proves the selection follows the remaining rows.
		int toasts = ShadowToast.shownToastCount();
		yes();
		pmw_phone.until(() -> ShadowToast.shownToastCount() == toasts + 2 && "App moved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File("/data/app/com.c.sys-1.apk").exists());
		assertFalse(new File("/system/app/Gamma.apk").exists());
		assertEquals("Delta", name(0));
		select("Delta");
		assertEquals("com.d.sys", list.selected_ai.packageName);
	}

	@Test public void sort_and_multi_select_are_pro_only_then_work() throws Exception {
		start(true);
		button(R.id.button_sort).performClick();
		// In the lite build, sort and a long click on multi only show a toast, and a plain click
		// keeps the button at Single.
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		button(R.id.button_multi).performClick();
		assertEquals("Single", button(R.id.button_multi).getText().toString());
		button(R.id.button_multi).performLongClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		pro();
		button(R.id.button_multi).performClick();
		assertEquals("Multi", button(R.id.button_multi).getText().toString());
		button(R.id.button_multi).performClick();
		assertEquals("Single", button(R.id.button_multi).getText().toString());
		// Alpha gets larger data and Beta a large odex, and Beta is disabled (state 2,
		// COMPONENT_ENABLED_STATE_DISABLED), so the sorts below can differ. The restart picks
		// these changes up.
		pmw_phone.write("/data/data/com.a.user/files/big", new String(new char[5000]));
		pmw_phone.write("/mnt/asec/com.b.sd-1/pkg.odex", new String(new char[600000]));
		pmw_phone.pm().setApplicationEnabledSetting("com.b.sd", 2, 0);
		start(true);
		// frozen first, then by name: Beta (frozen), Alpha, Root tools whatever the order before
		Object[][] sorts = {{R.id.menu_sort_data, "Beta"}, {R.id.menu_sort_cache, "Alpha"}, {R.id.menu_sort_backedup, "Beta"}, {R.id.menu_sort_name, "Alpha"}, {R.id.menu_sort_data, "Beta"}};
		for (Object[] sort : sorts) {
			menu((Integer) sort[0]);
			// Sorting finishes later. Splitting on the space compares "Beta (frozen)" as "Beta",
			// and six children confirm no row was lost.
			pmw_phone.until(() -> name(0).startsWith((String) sort[1]));
			assertEquals(sort[1], name(0).split(" ")[0]);
			assertEquals(6, table.getChildCount());
		}
		// frozen first, then by name whatever the order before (Beta, Root tools, Alpha)
		menu(R.id.menu_sort_frozen);
		pmw_phone.until(() -> name(1).equals("Alpha"));
		assertEquals(Arrays.asList("Beta (frozen)", "Alpha", "Root tools"), Arrays.asList(name(0), name(1), name(2)));
	}

	@Test public void select_menu_entries() throws Exception {
		start(true);
		pro();
		// Selecting several apps enables backup but not open; with none selected, backup is off.
		menu(R.id.menu_select_all);
		assertTrue(button(R.id.button_backup).isEnabled());
		assertFalse(button(R.id.button_open).isEnabled());
		menu(R.id.menu_select_none);
		assertFalse(button(R.id.button_backup).isEnabled());
		start(false);
		// On the system list only Gamma lacks a backup, so it alone is selected, open is enabled,
		// and selected_ai points at it. After Gamma is backed up, the same entry selects nothing.
		menu(R.id.menu_select_non_backuped_up);
		assertTrue(button(R.id.button_backup).isEnabled());
		assertTrue(button(R.id.button_open).isEnabled());
		assertEquals("com.c.sys", list.selected_ai.packageName);
		button(R.id.button_backup).performClick();
		pmw_phone.until(() -> version(0).getCurrentTextColor() == Color.GREEN);
		start(false);
		menu(R.id.menu_select_non_backuped_up);
		assertFalse(button(R.id.button_backup).isEnabled());
	}

	@Test public void cache_keeps_a_name_once_given_and_takes_a_styled_label() throws Exception {
		pmw_package_cache ppc = new pmw_package_cache(list_context(), pmw_phone.pm());
		ApplicationInfo ai = pmw_phone.pm().getApplicationInfo("com.a.user", 0);
		// getName keeps the first label it returned even after the label changes.
		// updateBackupData, by contrast, takes the new SpannableString label into the backup data.
		assertEquals("Alpha", ppc.getName(ai));
		ai.nonLocalizedLabel = new SpannableString("Alpha 2");
		assertEquals("Alpha", ppc.getName(ai));
		ppc.updateBackupData(ai);
		assertEquals("Alpha 2", ppc.getBackupData("com.a.user").name);
	}
}
