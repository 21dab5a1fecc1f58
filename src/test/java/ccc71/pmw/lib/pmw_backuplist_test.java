/*
 * Drives the pmw_backuplist screen over backups made by pmw_app_manager.backupApp. The apps are
 * Alpha, reinstalled at 1.1 over a 1.0 backup; Beta, backed up then removed; and Gamma from
 * /system/app. Tests share one process, so reset first puts back every static that the screen, its
 * caches and pmw_command_runner read, and only then are the backups made. As in the app list, each
 * app is a TableRow at child i * 2 (icon, name, size) followed by its version TextView. Work runs
 * in the background and posts to the main looper, so tests either wait with pmw_phone.until or
 * pump with idle before asserting.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.ccc71_app_version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class pmw_backuplist_test {
	static final String BACKUPS = "/sdcard/pmw/backups/";
	/**
	 * Opaque colours compared with a version line's text colour: red for a version mismatch, green
	 * for equal versions, and yellow for a backup with nothing installed.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, YELLOW = 0xffffff00;
	/**
	 * Kept so tests can pause and resume the same screen.
	 */
	ActivityController<pmw_backuplist> controller;
	pmw_backuplist list;
	TableLayout table;

	/**
	 * Alpha (user, installed 1.1 over a 1.0 backup), Beta (backed up, then uninstalled) and Gamma
	 * (system, backup current), backed up by pmw_app_manager's own backup.
	 */
	@Before public void backups() throws Exception {
		reset();
		backup(pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk"),
				pmw_phone.install("com.b.gone", "Beta", "2.0", 20, "/data/app/com.b.gone-1.apk"),
				pmw_phone.install("com.c.sys", "Gamma", "3.0", 30, "/system/app/Gamma.apk"));
		// Reinstalling at 1.1 after the backup makes Alpha's installed version differ from its
		// backup.
		pmw_phone.install("com.a.user", "Alpha", "1.1", 11, "/data/app/com.a.user-1.apk");
		// Beta's PackageInfo goes into pmw_phone.removed before the shadow package manager drops
		// it. Its data and apk are then deleted as root.
		pmw_phone.removed.put("com.b.gone", pmw_phone.pm().getPackageInfo("com.b.gone", 0));
		shadowOf(pmw_phone.pm()).removePackage("com.b.gone");
		new pmw_command_runner("rm -rf /data/data/com.b.gone /data/app/com.b.gone-1.apk", null, true, null, false, true);
	}

	static void backup(ApplicationInfo... ais) throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<Object> done = new ArrayList<Object>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(android.os.Message msg) {
				done.add(msg.obj);
			}
		};
		// Each backup is started, and the shadow package manager is told which package info and
		// icon the backup's apk yields. The icon's colour is the package name's hashCode, which
		// the listing test matches.
		for (ApplicationInfo ai : ais) {
			pmw_app_manager.backupApp(a, ai, h, false);
			PackageInfo pi = pmw_phone.pm().getPackageInfo(ai.packageName, 0);
			// the phone's package parser, reading the backup's apk
			shadowOf(pmw_phone.pm()).setPackageArchiveInfo(BACKUPS + ai.packageName + "/" + ai.packageName + ".apk", pi);
			shadowOf(pmw_phone.pm()).setApplicationIcon(ai.packageName, new ColorDrawable(ai.packageName.hashCode()));
		}
		// One message per app means every backup has reported.
		pmw_phone.until(() -> done.size() == ais.length);
	}

	/**
	 * The lite build, root, no backups and no apps' data; the process outlives the screens of
	 * earlier tests, which are not destroyed, so their progress dialogs are dropped.
	 */
	static void reset() throws Exception {
		pmw_phone.reset();
		// the package caches of earlier tests, finalized later, must not close this test's database
		new pmw_package_cache(RuntimeEnvironment.getApplication(), pmw_phone.pm());
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "lock_count", 1000);
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_checked", false);
		// Root is on and no refresh is pending, so a resume does not reload unless a test asks for
		// it.
		pmw_command_runner.root_available = true;
		pmw_backuplist.needRefresh = false;
		ReflectionHelpers.setStaticField(pmw_backuplist.class, "mProgressDialog", null);
		ReflectionHelpers.setStaticField(pmw_easy_apps.class, "mProgressDialog", null);
		// Clears the backups and the apps' data and cache folders as root, so each test starts
		// with none.
		new pmw_command_runner("rm -rf " + BACKUPS + " /data/data/com.* /cache/* /data/dalvik-cache/*", null, true, null, false, true);
	}

	static void pro() {
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_checked", true);
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", false);
	}

	/**
	 * Ten rounds of applying the phone's pending changes, running the main looper and sleeping 50
	 * ms. That is at least half a second, which lets background loads and their UI posts settle.
	 */
	static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			pmw_phone.apply();
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	void start() throws Exception {
		controller = Robolectric.buildActivity(pmw_backuplist.class).setup();
		list = controller.get();
		table = (TableLayout) list.findViewById(R.id.apps_table);
		// the screen loads twice at its first start (its own load and pmw_init's)
		pmw_phone.until(() -> button(R.id.button_sort).isEnabled() && table.getChildCount() == 6 && ((TextView) row(2).getChildAt(2)).getText().length() > 0);
		// Lets the second load finish as well, so later checks do not see the table rebuilt under
		// them.
		idle();
	}

	Button button(int id) {
		return (Button) list.findViewById(id);
	}

	TableRow row(int i) {
		return (TableRow) table.getChildAt(i * 2);
	}

	String name(int i) {
		return ((TextView) row(i).getChildAt(1)).getText().toString();
	}

	TextView version(int i) {
		return (TextView) table.getChildAt(i * 2 + 1);
	}

	/**
	 * Matches names exactly and clicks rows only, then runs the main looper so the click's effects
	 * show.
	 */
	void select(String label) {
		for (int i = 0; i < table.getChildCount() / 2; i++)
			if (name(i).equals(label))
				row(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void toast(String text) throws Exception {
		pmw_phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	String summary() throws Exception {
		// Waits for a showing AlertDialog that is not a progress dialog. It is dismissed so a
		// later call finds a newer one.
		pmw_phone.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowAlertDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.dismiss();
		// Returns "title:message", so an untitled dialog yields ":" followed by the message.
		return shadowOf(d).getTitle() + ":" + shadowOf(d).getMessage();
	}

	boolean selected(int i) {
		// A row counts as selected when its background is a ColorDrawable in the screen's
		// selection colour.
		return row(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) row(i).getBackground()).getColor() == 0x70a0a0ff;
	}

	@Test public void lists_backups_with_label_versions_size_and_icon() throws Exception {
		start();
		assertEquals(6, table.getChildCount());
		assertEquals("Alpha", name(0));
		assertEquals("Beta", name(1));
		assertEquals("Gamma", name(2));
		// Names use the user or system colour from pmw_settings.
		assertEquals(pmw_settings.getUserColor(list), ((TextView) row(0).getChildAt(1)).getCurrentTextColor());
		assertEquals(pmw_settings.getSystemColor(list), ((TextView) row(2).getChildAt(1)).getCurrentTextColor());
		assertEquals("Installed: 1.1 - backup: 1.0", version(0).getText().toString());
		// 1.1 against 1.0 is red, "n/a" against 2.0 is yellow, and 3.0 against 3.0 is green.
		assertEquals(RED, version(0).getCurrentTextColor());
		assertEquals("Installed: n/a - backup: 2.0", version(1).getText().toString());
		assertEquals(YELLOW, version(1).getCurrentTextColor());
		assertEquals("Installed: 3.0 - backup: 3.0", version(2).getText().toString());
		assertEquals(GREEN, version(2).getCurrentTextColor());
		for (int i = 0; i < 3; i++) {
			assertTrue(((TextView) row(i).getChildAt(2)).getText().toString().matches("\\d+ KB"));
			ImageView icon = (ImageView) row(i).getChildAt(0);
			assertEquals(View.VISIBLE, icon.getVisibility());
			// Each icon is the ColorDrawable set for its package in backup().
			assertEquals(new String[] {"com.a.user", "com.b.gone", "com.c.sys"}[i].hashCode(), ((ColorDrawable) icon.getDrawable()).getColor());
		}
		// Nothing is selected yet, so restore is off.
		assertFalse(button(R.id.button_restore).isEnabled());
	}

	@Test public void restore_one_then_several() throws Exception {
		// A lib file in Beta's backup checks what restore skips.
		pmw_phone.write(BACKUPS + "com.b.gone/com.b.gone/lib/libold.so", "so");
		start();
		select("Beta");
		assertTrue(button(R.id.button_restore).isEnabled());
		button(R.id.button_restore).performClick();
		toast("com.b.gone restored successfully");
		assertTrue(new File("/data/app/com.b.gone-1.apk").exists());
		assertTrue(new File("/data/data/com.b.gone/shared_prefs/prefs.xml").exists());
		// the backup's lib is kept out of the restored data, and kept in the backup
		assertFalse(new File("/data/data/com.b.gone/lib/libold.so").exists());
		assertTrue(new File(BACKUPS + "com.b.gone/com.b.gone/lib/libold.so").exists());
		// After the restore, Beta is installed at its backup's version and shown in green.
		assertEquals("Installed: 2.0 - backup: 2.0", version(1).getText().toString());
		assertEquals(GREEN, version(1).getCurrentTextColor());
		pro();
		button(R.id.button_multi).performClick();
		// Both data dirs are wiped. Beta stays selected from before, so selecting Alpha in multi
		// mode restores both, and the summary reports no failure.
		new pmw_command_runner("rm -rf /data/data/com.a.user /data/data/com.b.gone", null, true, null, false, true);
		select("Alpha");
		assertTrue(selected(0) && selected(1));
		button(R.id.button_restore).performClick();
		assertEquals(":All succeeded", summary());
		assertTrue(new File("/data/data/com.a.user/shared_prefs/prefs.xml").exists());
		assertTrue(new File("/data/data/com.b.gone/shared_prefs/prefs.xml").exists());
		// The list reloads after the multi restore and comes back with no selection.
		pmw_phone.until(() -> button(R.id.button_sort).isEnabled() && table.getChildCount() == 6);
		assertFalse(button(R.id.button_restore).isEnabled() || button(R.id.button_delete).isEnabled() || button(R.id.button_share).isEnabled());
	}

	@Test public void restore_menu_entries() throws Exception {
		// With restore_popup set, restore offers a menu, whose entries are chosen here through
		// onContextItemSelected.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("restore_popup", true).commit();
		start();
		// entry, where the apk lands (null: not installed), whether the settings come back
		Object[][] entries = {
			{R.id.menu_restore_auto, "/data/app/com.a.user-1.apk", true},
			{R.id.menu_restore_user, "/data/app/com.a.user-1.apk", true},
			{R.id.menu_restore_user_no_settings, "/data/app/com.a.user-1.apk", false},
			{R.id.menu_restore_sd, "/mnt/asec/com.a.user-1/pkg.apk", true},
			{R.id.menu_restore_sd_no_settings, "/mnt/asec/com.a.user-1/pkg.apk", false},
			{R.id.menu_restore_system, "/system/app/com.a.user-1.apk", true},
			{R.id.menu_restore_system_no_settings, "/system/app/com.a.user-1.apk", false},
			{R.id.menu_restore_settings, null, true}};
		for (Object[] e : entries) {
			// Each round reinstalls Alpha, wipes every place an apk or its data could land, and
			// clears toasts, so the checks see only this entry's work.
			pmw_phone.install("com.a.user", "Alpha", "1.1", 11, "/data/app/com.a.user-1.apk");
			new pmw_command_runner("rm -rf /data/data/com.a.user /data/app/com.a.user-1.apk /mnt/asec/com.a.user-1 /system/app/com.a.user-1.apk", null, true, null, false, true);
			ShadowToast.reset();
			select("Alpha");
			button(R.id.button_restore).performClick();
			list.onContextItemSelected(new RoboMenuItem((Integer) e[0]));
			// A toast signals that the restore has finished.
			pmw_phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
			// The apk must exist at the entry's path, or for the settings-only entry at none of
			// the checked paths. Prefs come back only for entries that restore settings.
			assertEquals(e[1] + "", e[1] != null, e[1] != null && new File((String) e[1]).exists());
			assertEquals(e[1] + "", e[2], new File("/data/data/com.a.user/shared_prefs/prefs.xml").exists());
		}
	}

	@Test public void restore_without_root_opens_installer() throws Exception {
		start();
		// Without root, restore instead starts a view intent on the backup's apk with the
		// package-archive type. Root is turned back on right after the click.
		pmw_command_runner.root_available = false;
		select("Beta");
		button(R.id.button_restore).performClick();
		pmw_command_runner.root_available = true;
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("file://" + BACKUPS + "com.b.gone/com.b.gone.apk"), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test public void restore_of_a_backup_without_destination_installs_no_apk() throws Exception {
		// Without its info.txt, Beta's restore reports a settings failure and puts no apk in
		// /system/app.
		new File(BACKUPS + "com.b.gone/info.txt").delete();
		start();
		select("Beta");
		button(R.id.button_restore).performClick();
		toast("Failed to restore the settings!");
		assertFalse(new File("/system/app/com.b.gone.apk").exists());
	}

	@Test public void delete_one_then_several() throws Exception {
		start();
		select("Beta");
		button(R.id.button_delete).performClick();
		yes();
		// The row pair goes at once and the backup folder later, and no selection is left.
		assertEquals(4, table.getChildCount());
		pmw_phone.until(() -> !new File(BACKUPS + "com.b.gone").exists());
		assertFalse(new File(BACKUPS + "com.b.gone").exists());
		assertFalse(button(R.id.button_delete).isEnabled() || button(R.id.button_share).isEnabled());
		pro();
		list.onContextItemSelected(new RoboMenuItem(R.id.menu_select_all));
		button(R.id.button_delete).performClick();
		yes();
		pmw_phone.until(() -> table.getChildCount() == 0);
		pmw_phone.until(() -> !button(R.id.button_share).isEnabled());
		assertFalse(button(R.id.button_delete).isEnabled() || button(R.id.button_share).isEnabled());
		// After deleting everything, only .nomedia remains in the backups folder.
		assertEquals(Collections.singletonList(".nomedia"), java.util.Arrays.asList(new File(BACKUPS).list()));
	}

	@Test public void filter_is_pro_only_then_cycles_user_system_all() throws Exception {
		start();
		// In the lite build, filtering only shows a toast.
		button(R.id.button_select).performClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		pro();
		select("Alpha");
		String[] texts = {"User", "System", "All"};
		// Per filter, the visibility of Alpha, Beta and Gamma: User shows the first two, System
		// only Gamma, and All every one.
		int[][] shown = {{View.VISIBLE, View.VISIBLE, View.GONE}, {View.GONE, View.GONE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE, View.VISIBLE}};
		for (int f = 0; f < 3; f++) {
			button(R.id.button_select).performClick();
			idle();
			assertEquals(texts[f], button(R.id.button_select).getText().toString());
			// Each filter change also drops the selection; a row and its version line are hidden
			// together.
			assertFalse(button(R.id.button_restore).isEnabled() || button(R.id.button_delete).isEnabled() || button(R.id.button_share).isEnabled());
			for (int i = 0; i < 3; i++) {
				assertEquals(shown[f][i], row(i).getVisibility());
				assertEquals(shown[f][i], version(i).getVisibility());
			}
		}
	}

	List<String> share(int which) throws Exception {
		// Clearing the dialogs makes the latest one the share choice list.
		ShadowAlertDialog.reset();
		button(R.id.button_share).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
		pmw_phone.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT. Its text comes first in
		// the result, followed by the zip's entry names if a stream is attached.
		Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		List<String> got = new ArrayList<String>();
		got.add(send.getStringExtra(Intent.EXTRA_TEXT));
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		if (zip != null) {
			// The shared zip is expected at BACKUPS/st_share.sts.
			assertEquals(BACKUPS + "st_share.sts", zip.getPath());
			ZipFile z = new ZipFile(zip.getPath());
			z.stream().forEach(entry -> got.add(entry.getName()));
			z.close();
		}
		return got;
	}

	@Test public void share_each_choice() throws Exception {
		start();
		select("Alpha");
		String apk = "com.a.user/com.a.user.apk", info = "com.a.user/info.txt", prefs = "com.a.user/com.a.user/shared_prefs/prefs.xml";
		String text = "Shared with Root tools";
		// With root, choice 0 shares apk, info and prefs; 1 shares apk and info; 2 shares prefs
		// only; and 3 shares a market link with no zip. Without root, the list starts with apk and
		// info, followed by the link.
		assertEquals(java.util.Arrays.asList(text, apk, info, prefs), share(0));
		assertEquals(java.util.Arrays.asList(text, apk, info), share(1));
		assertEquals(java.util.Arrays.asList(text, prefs), share(2));
		assertEquals(java.util.Arrays.asList(text + "\nmarket://details?id=com.a.user"), share(3));
		pmw_command_runner.root_available = false;
		assertEquals(java.util.Arrays.asList(text, apk, info), share(0));
		assertEquals(java.util.Arrays.asList(text + "\nmarket://details?id=com.a.user"), share(1));
	}

	@Test public void sort_is_pro_only_then_by_size_name_and_install() throws Exception {
		// Gamma's backup gets 9000 bytes of extra data and Beta's 5000, so sorting by size gives
		// Gamma, Beta, Alpha.
		pmw_phone.write(BACKUPS + "com.c.sys/com.c.sys/files/big", new String(new char[9000]));
		pmw_phone.write(BACKUPS + "com.b.gone/com.b.gone/files/big", new String(new char[5000]));
		start();
		button(R.id.button_sort).performClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		pro();
		// Each sort lists its menu entry, the button text, then the expected first three names.
		Object[][] sorts = {{R.id.menu_sort_data, "By app size", "Gamma", "Beta", "Alpha"}, {R.id.menu_sort_name, "By name", "Alpha", "Beta", "Gamma"}, {R.id.menu_sort_install, "By install", "Beta", "Gamma", "Alpha"}};
		for (Object[] sort : sorts) {
			list.onContextItemSelected(new RoboMenuItem((Integer) sort[0]));
			idle();
			assertEquals(sort[1], button(R.id.button_sort).getText().toString());
			assertEquals(6, table.getChildCount());
			for (int i = 0; i < 3; i++)
				assertEquals(sort[1] + "", sort[2 + i], name(i));
		}
	}

	@Test public void multi_select_and_select_menu_are_pro_only_then_work() throws Exception {
		start();
		button(R.id.button_multi).performClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		button(R.id.button_multi).performLongClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A long click on restore is also pro-only.
		button(R.id.button_restore).performLongClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		// In single mode, selecting Gamma drops Alpha.
		select("Alpha");
		select("Gamma");
		assertFalse(selected(0));
		assertTrue(selected(2));
		pro();
		button(R.id.button_multi).performClick();
		assertEquals("Multi", button(R.id.button_multi).getText().toString());
		// In multi mode, clicks add rows, and a second click on a row removes it.
		select("Alpha");
		assertTrue(selected(0) && selected(2));
		select("Alpha");
		assertFalse(selected(0));
		// entry, then which rows it selects
		Object[][] entries = {{R.id.menu_select_all, true, true, true}, {R.id.menu_select_none, false, false, false},
				{R.id.menu_select_all_user, true, true, false}, {R.id.menu_select_all_system, false, false, true},
				{R.id.menu_select_non_installed, false, true, false}};
		for (Object[] e : entries) {
			list.onContextItemSelected(new RoboMenuItem((Integer) e[0]));
			for (int i = 0; i < 3; i++)
				assertEquals(e[0] + " " + i, e[1 + i], selected(i));
			// Restore, delete and share are enabled together exactly when some row is selected;
			// the non-installed entry selects only Beta.
			boolean any = (Boolean) e[1] || (Boolean) e[2] || (Boolean) e[3];
			assertEquals(any, button(R.id.button_restore).isEnabled() && button(R.id.button_delete).isEnabled() && button(R.id.button_share).isEnabled());
		}
	}

	@Test public void a_load_left_by_a_pause_runs_again_on_resume() throws Exception {
		boolean init = pmw_init.initialized;
		// no second load from the first start's init
		pmw_init.initialized = true;
		// The screen is paused right after setup, before its load finishes.
		controller = Robolectric.buildActivity(pmw_backuplist.class).setup().pause();
		idle();
		// The flag is put back to the value found before resume runs.
		pmw_init.initialized = init;
		// Resuming runs the interrupted load again, which lists all three apps.
		list = controller.resume().get();
		table = (TableLayout) list.findViewById(R.id.apps_table);
		pmw_phone.until(() -> button(R.id.button_sort).isEnabled() && table.getChildCount() == 6);
		assertEquals(6, table.getChildCount());
		assertEquals("Installed: 3.0 - backup: 3.0", version(2).getText().toString());
	}

	@Test public void reloads_on_resume_after_another_screen_changed_backups() throws Exception {
		start();
		controller.pause();
		new pmw_command_runner("rm -rf " + BACKUPS + "com.b.gone", null, true, null, false, true);
		// Setting needRefresh while paused makes resume reload. Beta's removed backup leaves two
		// apps, and the flag is cleared afterwards.
		pmw_backuplist.needRefresh = true;
		controller.resume();
		pmw_phone.until(() -> button(R.id.button_sort).isEnabled() && table.getChildCount() == 4);
		assertEquals("Gamma", name(1));
		assertFalse(pmw_backuplist.needRefresh);
	}
}
