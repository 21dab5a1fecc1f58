package ccc71.pmw.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_package_cache;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper, the phone's package manager service: installs apps in Robolectric's
 * PackageManager with their files in the stand-in tree, and applies the commands that the
 * stand-in app_process logged in /data/system/pm.log to it. Also clears the app's process-wide
 * caches, which outlive a test.
 */
class pmw_phone {
	static int applied = 0;
	static HashMap<String, PackageInfo> removed = new HashMap<String, PackageInfo>();

	static void reset() throws Exception {
		ReflectionHelpers.setStaticField(pmw_app_manager.class, "pm", null);
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "db", null);
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "DBHelper", null);
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "lock_count", 0);
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "packageNames", null);
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "packageBackups", null);
		// a database for this test, which the finalizers of earlier tests' caches do not close
		new pmw_package_cache(RuntimeEnvironment.getApplication(), pm());
		ReflectionHelpers.setStaticField(pmw_package_cache.class, "lock_count", 1000);
		// the app's helper programs, in this test's data folder, as the first start puts them
		pmw_init.pmw_init_cmds(RuntimeEnvironment.getApplication(), true);
		for (String cmd : new String[] {"lastmod", "cp", "du", "dexopt-wrapper"})
			for (int i = 0; i < 100 && !new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, cmd).canExecute(); i++)
				Thread.sleep(20);
		for (String dir : new String[] {"/sdcard/pmw", "/system/app", "/data/app", "/mnt/asec", "/data/data"})
			Runtime.getRuntime().exec(new String[] {"sh", "-c", "rm -rf " + dir + "/*"}).waitFor();
		applied = new File("/data/system/pm.log").exists() ? Files.readAllLines(new File("/data/system/pm.log").toPath()).size() : 0;
	}

	static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/**
	 * Installs pkg with its apk at apk (a system app when under /system) and a data folder, and
	 * components named by classes.
	 */
	static ApplicationInfo install(String pkg, String label, String version, int code, String apk, String... classes) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.versionCode = code;
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.name = label;
		ai.nonLocalizedLabel = label;
		ai.sourceDir = ai.publicSourceDir = apk;
		ai.dataDir = "/data/data/" + pkg;
		ai.flags = apk.startsWith("/system") ? ApplicationInfo.FLAG_SYSTEM : 0;
		ai.enabled = true;
		pi.applicationInfo = ai;
		pi.activities = new ActivityInfo[classes.length];
		for (int i = 0; i < classes.length; i++) {
			pi.activities[i] = new ActivityInfo();
			pi.activities[i].name = classes[i];
			pi.activities[i].packageName = pkg;
			pi.activities[i].applicationInfo = ai;
		}
		shadowOf(pm()).installPackage(pi);
		write(apk, "apk of " + pkg);
		write("/data/data/" + pkg + "/shared_prefs/prefs.xml", "<map/>");
		return pm().getApplicationInfo(pkg, 0);
	}

	static void write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes());
	}

	/**
	 * Applies the package manager commands logged since the last call.
	 */
	static void apply() throws Exception {
		List<String> lines = Files.readAllLines(new File("/data/system/pm.log").toPath());
		for (; applied < lines.size(); applied++) {
			String[] a = lines.get(applied).split(" ");
			String[] pc = a[1].split("/");
			if (a[0].equals("uninstall")) {
				removed.put(a[1], pm().getPackageInfo(a[1], 0));
				shadowOf(pm()).removePackage(a[1]);
			} else if (a[0].equals("install")) {
				PackageInfo pi = removed.containsKey(a[1]) ? removed.remove(a[1]) : pm().getPackageInfo(a[1], 0);
				pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = a[2];
				pi.applicationInfo.flags &= ~ApplicationInfo.FLAG_SYSTEM;
				shadowOf(pm()).installPackage(pi);
			} else {
				int state = a[0].equals("enable") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: a[0].equals("disable") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
				if (pc.length == 1)
					pm().setApplicationEnabledSetting(a[1], state, 0);
				else
					pm().setComponentEnabledSetting(new ComponentName(pc[0], pc[1]), state, 0);
			}
		}
	}

	/**
	 * Runs the main looper, as the phone does, until done holds (at most 10 s); the package
	 * manager's commands logged before a message was posted are applied before it runs.
	 */
	static void until(Callable<Boolean> done) throws Exception {
		ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.call(); ) {
			boolean pending = !main.isIdle();
			apply();
			if (pending)
				main.runOneTask();
			else
				Thread.sleep(20);
		}
	}
}
