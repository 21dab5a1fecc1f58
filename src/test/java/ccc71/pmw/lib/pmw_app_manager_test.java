/*
 * Checks pmw_app_manager's static operations (classifying, backing up, uninstalling, restoring,
 * unfreezing) and the pmw_process screen against the simulated phone, which pmw_phone.reset clears
 * before every test. Operations report back by posting pmw_am_msg objects to handler, which
 * appends them to replies in the order they arrive. The work finishes later, so each test waits
 * with pmw_phone.until for the expected count of replies or files before it asserts.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ccc71.pmw.control.pmw_am_msg;
import ccc71.pmw.control.pmw_app_manager;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class pmw_app_manager_test {
	/**
	 * Filled only on the main looper by handler, so replies.get(0) is the first message an
	 * operation posted.
	 */
	ArrayList<pmw_am_msg> replies = new ArrayList<pmw_am_msg>();
	/**
	 * Bound to the main looper, so a posted result reaches replies only once that looper runs;
	 * this is why tests wait instead of reading replies right after the call.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			replies.add((pmw_am_msg) msg.obj);
		}
	};

	@Before public void phone() throws Exception {
		pmw_phone.reset();
	}

	/**
	 * Walks from the content frame to its first child, a ScrollView, and then to that view's first
	 * child, a LinearLayout. pmw_process must keep this nesting, or the casts throw
	 * ClassCastException.
	 */
	LinearLayout content(Activity a) {
		return (LinearLayout) ((ScrollView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * A FLAG_SYSTEM app counts as system only from /system, unless FLAG_UPDATED_SYSTEM_APP is also
	 * set. With no flags, an apk under /mnt/asec counts as both SD and user.
	 */
	@Test public void system_sd_and_user_apps_and_sizes() {
		ApplicationInfo ai = new ApplicationInfo();
		ai.flags = ApplicationInfo.FLAG_SYSTEM;
		ai.sourceDir = "/system/app/A.apk";
		assertTrue(pmw_app_manager.isSystem(ai));
		ai.sourceDir = "/data/app/a-1.apk";
		assertFalse(pmw_app_manager.isSystem(ai));
		ai.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		assertTrue(pmw_app_manager.isSystem(ai));
		ai.flags = 0;
		ai.sourceDir = "/mnt/asec/a-1/pkg.apk";
		assertTrue(pmw_app_manager.isSD(ai));
		assertTrue(pmw_app_manager.isUser(ai));
		// getAdvancedMb takes kilobytes: 512 stays in KB, 1536 / 1024 gives 1.5 MB, and 2 ×
		// 1048576 / 1048576 gives 2.00 GB with two decimals.
		assertEquals("512 KB", ccc71_utils.getAdvancedMb(512));
		assertEquals("1.5 MB", ccc71_utils.getAdvancedMb(1536));
		assertEquals("2.00 GB", ccc71_utils.getAdvancedMb(2 * 1048576));
	}

	@Test public void backup_keeps_the_apps_widgets() throws Exception {
		ApplicationInfo ai = pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk");
		// Providers (p) and hosts (h) are numbered by their order, and each g binds a host index
		// to a provider index. Only com.a.user's host (index 1) and the provider its bindings use
		// (index 1, com.y) survive. So g 6 and g 7 are renumbered to h=0 p=0, while g 5 of the
		// launcher is dropped.
		pmw_phone.write("/data/system/appwidgets.xml", "<gs>\n<p pkg=\"com.x\" cl=\"com.x.W\"/>\n<p pkg=\"com.y\" cl=\"com.y.W\"/>\n"
				+ "<h pkg=\"com.launcher\" id=\"400\"/>\n<h pkg=\"com.a.user\" id=\"401\"/>\n"
				+ "<g id=\"5\" h=\"0\" p=\"0\"/>\n<g id=\"6\" h=\"1\" p=\"1\"/>\n<g id=\"7\" h=\"1\" p=\"1\"/>\n</gs>\n");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		pmw_app_manager.backupApp(a, ai, handler, false);
		File widgets = new File("/sdcard/pmw/backups/com.a.user/appwidgets.xml");
		// The reply can arrive before the file is written, so the wait also requires a non-empty
		// widgets file.
		pmw_phone.until(() -> replies.size() == 1 && widgets.exists() && widgets.length() > 0);
		assertTrue(replies.get(0).success);
		assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>", "<gs>", "<p pkg=\"com.y\" cl=\"com.y.W\"/>",
				"<h pkg=\"com.a.user\" id=\"401\"/>", "<g id=\"6\" h=\"0\" p=\"0\"/>", "<g id=\"7\" h=\"0\" p=\"0\"/>", "</gs>"), Files.readAllLines(widgets.toPath()));
	}

	@Test public void uninstall_with_nothing_to_backup_still_uninstalls_and_tells_twice() throws Exception {
		ApplicationInfo ai = pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk");
		// Deletes the innermost item first, because File.delete only removes empty directories;
		// this leaves the app with no data to back up.
		new File("/data/data/com.a.user/shared_prefs/prefs.xml").delete();
		new File("/data/data/com.a.user/shared_prefs").delete();
		new File("/data/data/com.a.user").delete();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// With true, the call first reports a backup and then the uninstall. The apk is gone even
		// though the backup had nothing to copy.
		pmw_app_manager.uninstallApp(a, ai, handler, true);
		pmw_phone.until(() -> replies.size() == 2);
		assertEquals(pmw_am_msg.MsgType.OP_BACKUP, replies.get(0).op_type);
		assertEquals(pmw_am_msg.MsgType.OP_UNINSTALL, replies.get(1).op_type);
		assertTrue(replies.get(1).success);
		assertFalse(new File("/data/app/com.a.user-1.apk").exists());
	}

	@Test public void failed_uninstall_is_told() throws Exception {
		// the unquoted path in the script names two files, so the apk stays
		ApplicationInfo ai = pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user 1.apk");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		pmw_app_manager.uninstallApp(a, ai, handler, false);
		// Even with false, two replies arrive; the second carries the failure text built from the
		// package name.
		pmw_phone.until(() -> replies.size() == 2);
		assertFalse(replies.get(1).success);
		assertEquals("com.a.user failed to uninstall", replies.get(1).message);
	}

	@Test public void process_details_and_components() throws Exception {
		pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk", "com.a.user.Main", "com.a.user.Boot");
		Intent intent = new Intent().putExtra("ccc71.pmw.packagename", "com.a.user");
		Activity p = Robolectric.buildActivity(pmw_process.class, intent).setup().get();
		assertEquals("Alpha (com.a.user)", ((TextView) content(p).getChildAt(0)).getText().toString());
		// With no running process for the package, the second line says so. Processes are read
		// when the screen is built, hence the rebuild after setProcesses.
		assertEquals("Not running", ((TextView) content(p).getChildAt(1)).getText().toString());
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.a.user", 321, null),
				new ActivityManager.RunningAppProcessInfo("com.a.user:remote", 322, null)));
		p = Robolectric.buildActivity(pmw_process.class, intent).setup().get();
		assertEquals("com.a.user - pid 321\ncom.a.user:remote - pid 322", ((TextView) content(p).getChildAt(1)).getText().toString());
		p = Robolectric.buildActivity(pmw_process.class, intent.putExtra("ccc71.pmw.activities", true)).setup().get();
		Button boot = (Button) content(p).getChildAt(2);
		assertEquals("com.a.user.Boot", boot.getText().toString());
		// Clicking a component button toggles its enabled state in the background. The text gains
		// " (frozen)" with a Disabled toast, and a second click strips it with an Enabled toast.
		boot.performClick();
		pmw_phone.until(() -> boot.getText().toString().endsWith("(frozen)"));
		assertEquals("com.a.user.Boot (frozen)", boot.getText().toString());
		assertEquals("com.a.user.Main", ((Button) content(p).getChildAt(1)).getText().toString());
		assertEquals("Disabled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		boot.performClick();
		pmw_phone.until(() -> boot.getText().toString().equals("com.a.user.Boot"));
		assertEquals("Enabled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test public void settings_restore_outside_a_chain_is_told_and_keeps_the_data_private() throws Exception {
		ApplicationInfo ai = pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		pmw_app_manager.backupApp(a, ai, handler, false);
		pmw_phone.until(() -> replies.size() == 1);
		// Without a handler, the result is shown as a toast, and the restored prefs file ends with
		// mode rwxrwx--x.
		pmw_app_manager.restoreApp(a, "com.a.user", null, pmw_app_manager.AppLocation.None, true, null);
		String told = "com.a.user settings restored successfully";
		pmw_phone.until(() -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(told, ShadowToast.getTextOfLatestToast());
		assertEquals("rwxrwx--x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/data/data/com.a.user/shared_prefs/prefs.xml"))));
	}

	@Test public void unfreeze_of_an_app_not_installed_does_nothing() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		pmw_app_manager.unfreezeApp(a, "com.not.there", null, handler);
		// Checked at once, without idling the looper: an unknown package yields no message.
		assertTrue(replies.isEmpty());
	}

	@Test public void unfreeze_told_failed_when_packages_xml_cannot_be_edited() throws Exception {
		ApplicationInfo ai = pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk");
		pmw_phone.pm().setApplicationEnabledSetting("com.a.user", android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// no newline at its end, so the edited copy's size differs by more than the edit
		pmw_phone.write("/data/system/packages.xml", "<packages>\n<package name=\"com.a.user\" enabled=\"3\" />\n</packages>");
		// the package manager does not take the enable
		pmw_phone.applied = Integer.MAX_VALUE;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		pmw_app_manager.unfreezeApp(a, ai, null, handler);
		pmw_phone.until(() -> replies.size() == 1);
		// The reply and the toast both report failure, and packages.xml still holds enabled="3"
		// afterwards.
		assertFalse(replies.get(0).success);
		assertEquals("Failed to unfreeze the app!", ShadowToast.getTextOfLatestToast());
		String xml = new String(Files.readAllBytes(Paths.get("/data/system/packages.xml"))); assertTrue(xml, xml.contains("enabled=\"3\""));
	}
}
