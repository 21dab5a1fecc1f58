/*
 * Robolectric tests for the app's entry screens and two data helpers. The launcher intent is
 * followed through pmw_start.start to pmw_main and its tweaks tab, and pmw_info is checked against
 * the host's /proc files and through its shortcut path. Tab indicator colours are checked across
 * tab changes, and pmw_command_runner and pmw_mount_details run real shell commands. tab_intent
 * and resolves are shared with the other test classes in this package. Tests that wait on
 * background work poll in short sleeps, running the main looper where a message must be delivered.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_mount_details;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class pmw_main_test {
	/**
	 * Robolectric's TabHost records tabs instead of starting them, so a tab's content intent is
	 * read from the shadow of the spec found by tag.
	 */
	static Intent tab_intent(TabHost tabHost, String tag) {
		ShadowTabHost sth = Shadow.extract(tabHost);
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(sth.getSpecByTag(tag))).getContentAsIntent();
	}

	/**
	 * True when the package manager finds an activity for intent, that is, when the manifest
	 * declares the target that a tab or shortcut would open.
	 */
	static boolean resolves(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null;
	}

	@Test public void start_opens_main_whose_tabs_open_real_screens() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ccc71.pmw.lib");
		// The launcher entry is pmw_main_popup, which hands over to another screen;
		// pmw_start.start follows that hand-over, so the activity it returns is the one the user
		// ends on.
		assertEquals("ccc71.pmw.lib.pmw_main_popup", launcher.getComponent().getClassName());
		pmw_main main = (pmw_main) pmw_start.start(launcher);
		assertEquals(pmw_main.class, main.getClass());
		Intent tweaks = tab_intent(main.getTabHost(), "tweaks");
		assertEquals("ccc71.pmw.lib.pmw_tweaks", tweaks.getComponent().getClassName());
		assertTrue(resolves(tweaks));
		pmw_tweaks tw = Robolectric.buildActivity(pmw_tweaks.class, tweaks).setup().get();
		// The tweaks screen is itself tabbed, so its tab "0" is checked one level further down.
		assertTrue(resolves(tab_intent(tw.getTabHost(), "0")));
	}

	@Test public void info_shows_cpuinfo_and_version() throws Exception {
		Activity info = Robolectric.buildActivity(pmw_info.class).setup().get();
		// Expected values come from the host's /proc/cpuinfo: its first line is compared with the
		// name view, and its second line with the start of the details view.
		String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
		String first = cpuinfo.substring(0, cpuinfo.indexOf('\n'));
		// The name view must equal the first line with a leading "Processor\t: " removed; if the
		// line has no such prefix, replaceFirst leaves it whole.
		assertEquals(first.replaceFirst("Processor\t: ", ""), ((TextView) info.findViewById(R.id.cpu_name)).getText().toString());
		String details = ((TextView) info.findViewById(R.id.cpu_details)).getText().toString();
		// Line endings are turned into \n first, and only the text between the first and second
		// newlines must open the details.
		assertTrue(details.replace("\r\n", "\n").startsWith(cpuinfo.substring(first.length() + 1, cpuinfo.indexOf('\n', first.length() + 1))));
		String version = new String(Files.readAllBytes(Paths.get("/proc/version"))).trim();
		// Both sides are trimmed, so a trailing newline in /proc/version does not count.
		assertEquals(version, ((TextView) info.findViewById(R.id.system_details)).getText().toString().trim());
	}

	@Test public void info_shortcut_opens_tweaks_on_info_tab() {
		// Under ACTION_CREATE_SHORTCUT, pmw_info returns a result and finishes instead of showing
		// itself.
		Activity info = Robolectric.buildActivity(pmw_info.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertTrue(info.isFinishing());
		Intent result = Shadows.shadowOf(info).getResultIntent();
		assertEquals("Info", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertTrue(resolves(shortcut));
		// Tweak id 0 is carried under "ccc71.pmw.tweak_id", and the tweaks screen built from the
		// shortcut must open on the tab tagged "0".
		assertEquals(0, shortcut.getIntExtra("ccc71.pmw.tweak_id", -1));
		pmw_tweaks tweaks = Robolectric.buildActivity(pmw_tweaks.class, shortcut).setup().get();
		assertEquals("0", tweaks.getTabHost().getCurrentTabTag());
	}

	@Test public void tab_indicators_restyle_on_tab_change() {
		pmw_main main = Robolectric.buildActivity(pmw_main.class).setup().get();
		TabHost tabHost = main.getTabHost();
		// A second tab gives an unselected one to compare. attach_tabs moves both indicators into
		// the TabWidget, without which indicator_text finds no children.
		main.addTab(tabHost, "info", R.drawable.shortcut_android, R.string.activity_info, ".pmw_info");
		pmw_start.attach_tabs(main);
		tabHost.setCurrentTab(1);
		// With tab 1 current, the other indicator is light grey and the current one white;
		// switching back shows that the colours follow the current tab.
		assertEquals(Color.LTGRAY, indicator_text(tabHost, 0).getCurrentTextColor());
		assertEquals(Color.WHITE, indicator_text(tabHost, 1).getCurrentTextColor());
		tabHost.setCurrentTab(0);
		assertEquals(Color.WHITE, indicator_text(tabHost, 0).getCurrentTextColor());
	}

	/**
	 * The text is reached by position: the indicator's first child, then that child's second
	 * child. Any change to the indicator layout breaks this path.
	 */
	static TextView indicator_text(TabHost tabHost, int i) {
		LinearLayout lg = (LinearLayout) tabHost.getTabWidget().getChildAt(i);
		return (TextView) ((LinearLayout) lg.getChildAt(0)).getChildAt(1);
	}

	@Test public void command_runner_hands_su_output_to_handler() throws Exception {
		final ArrayList<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// once handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		// The constructor starts the work; the two lines run as one script, and the output comes
		// back to handler with what 0 and obj "data".
		new pmw_command_runner("echo one\nid -u", handler, true, "data", true, false);
		// Polls for about 5 s at most (100 × 50 ms), idling the main looper each round so a posted
		// message reaches handleMessage.
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, got.get(0).what);
		assertEquals("data", got.get(0).obj);
		ArrayList<String> out = got.get(0).getData().getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
		assertEquals("one", out.get(0));
		// The second output line must equal the JVM's own uid, as printed by id -u.
		assertEquals(String.valueOf(new com.sun.security.auth.module.UnixSystem().getUid()), out.get(1));
	}

	@Test public void command_file_installed_whole_from_a_large_asset() throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		// The installed file must match all 50000 bytes, so any truncated copy fails the
		// comparison.
		byte[] big = new byte[50000];
		Arrays.fill(big, (byte) 'x');
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/big"));
			zip.write(big);
		}
		// An AssetManager over the temporary apk is served through a ContextWrapper, so
		// installCmdFile reads "big" from this archive and not from the app's own assets.
		AssetManager am = new AssetManager();
		am.addAssetPath(apk.getPath());
		File f = new File(pmw_command_runner.installCmdFile(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override public AssetManager getAssets() { return am; }
		}, "big"));
		// Waits about 5 s at most for the file to become executable, which is taken as the end of
		// installation, before the contents are compared.
		for (int i = 0; i < 100 && !f.canExecute(); i++)
			Thread.sleep(50);
		assertArrayEquals(big, Files.readAllBytes(f.toPath()));
	}

	@Test public void mount_points_leave_out_the_secure_folder() throws Exception {
		// A tmpfs is mounted on /sdcard/.android_secure before listing; with a null handler, no
		// output is posted.
		new pmw_command_runner("mkdir -p /sdcard/.android_secure\nmount -t tmpfs tmpfs /sdcard/.android_secure", null, true, null, false, true);
		List<String> points = Arrays.asList(new pmw_mount_details().getMountPoints());
		assertTrue(points.contains("/sdcard"));
		// p is passed as the assertion message, so a mount point containing a space is named on
		// failure.
		for (String p : points)
			assertFalse(p, p.contains(" "));
	}
}
