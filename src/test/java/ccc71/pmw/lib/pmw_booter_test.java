/*
 * Robolectric tests for the boot path. A BOOT_COMPLETED broadcast reaches the enabled receivers,
 * which start pmw_booter_service. That service applies the saved CPU, sysctl, memory, SD, I/O and
 * app settings to sysfs, proc and data files, then starts follow-on services and stops itself.
 * Each test seeds preferences, the settings database and node files with the static helpers,
 * drives the boot through run_booter, and reads the files back. Other tests cover the init.d
 * script each control writes, the boot data round trip through settings, and parsing of the
 * low-memory-killer and scheduler nodes.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ccc71.pmw.control.*;
import ccc71.pmw.data.db.pmw_db_helper;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class pmw_booter_test {
	/**
	 * Sysfs directories for the CPU cores, the first MMC block queue and the low-memory-killer
	 * parameters; node paths are built by appending a file name to these.
	 */
	static final String CPU = "/sys/devices/system/cpu/", QUEUE = "/sys/block/mmcblk0/queue/", LMK = "/sys/module/lowmemorykiller/parameters/";

	/**
	 * Returns the whole file as text with surrounding whitespace trimmed, so a trailing newline
	 * written by the code under test does not affect comparisons.
	 */
	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	/**
	 * Replaces the file's contents with the text's bytes in the default charset; no newline is
	 * added.
	 */
	static void write(String path, String text) throws Exception {
		Files.write(Paths.get(path), text.getBytes());
	}

	/**
	 * Each call opens a fresh editor on the default preferences; callers chain their puts and must
	 * commit before the booter runs, or it will not see them.
	 */
	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * The phone's BOOT_COMPLETED: Robolectric hands broadcasts to disabled receivers too, so this
	 * delivers it as the phone does, to the enabled receivers that the package manager finds.
	 */
	static void boot(Application app) throws Exception {
		Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Each receiver found here is created by class name through its no-argument constructor
		// and called synchronously, so a service it starts can be read from the shadow as soon as
		// boot returns.
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
	}

	/**
	 * Boots the phone and runs the service that pmw_booter starts, until it stops itself.
	 */
	static void run_booter(Application app) throws Exception {
		// Precondition: updateServiceEnableState must return true, which the first test pairs with
		// the receiver getting the boot; clearing started services afterwards drops anything
		// started before this boot.
		assertTrue(pmw_booter_service.updateServiceEnableState(app, false));
		shadowOf(app).clearStartedServices();
		boot(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(pmw_booter_service.class.getName(), started.getComponent().getClassName());
		// Creating the service and delivering one start command, with start id 1, runs the boot
		// work; the shadow records the stop once the service stops itself.
		Robolectric.buildService(pmw_booter_service.class, started).create().startCommand(0, 1);
		Intent stopped = null;
		// Polls for at most 600 rounds of 50 ms, about 30 seconds, idling the main looper each
		// round so posted work runs; if the service never stops, stopped stays null and the
		// assertion below fails.
		for (int i = 0; i < 600 && stopped == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			stopped = shadowOf(app).getNextStoppedService();
		}
		// The stop must carry the same intent that started the booter, so a stop of some other
		// service cannot satisfy the check.
		assertEquals(started, stopped);
	}

	/**
	 * With default preferences no boot setting is on, so boot starts nothing; turning sysctl_boot
	 * on and then off shows that this one setting is enough to enable the booter, and clearing it
	 * disables the booter again.
	 */
	@Test public void boot_completed_reaches_booter_only_while_a_boot_setting_is_on() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(pmw_booter_service.updateServiceEnableState(app, false));
		boot(app);
		assertNull(shadowOf(app).getNextStartedService());
		prefs().putString("sysctl_boot", "1").commit();
		assertTrue(pmw_booter_service.updateServiceEnableState(app, false));
		boot(app);
		assertEquals(pmw_booter_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		prefs().putString("sysctl_boot", "0").commit();
		assertFalse(pmw_booter_service.updateServiceEnableState(app, false));
		boot(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test public void booter_service_applies_boot_settings_then_starts_services_and_stops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Turns on every boot section and sets the conservative governor tunables; the booter must
		// write 40000, 70 and 30 into each core's conservative directory.
		prefs().putString("cpu_boot", "1").putString("cpu_all", "1").putString("sysctl_boot", "1").putString("memory_boot", "1")
				.putString("app_boost", "1").putString("sd_boot", "1").putBoolean("record_boot", true)
				.putString("gov_sampling", "40000").putString("gov_conservative_up", "70").putString("gov_conservative_down", "30").commit();
		// The assertions below expect this boot data's governor, minimum and maximum frequency,
		// read-ahead size, minfree list and scheduler to reach their nodes.
		pmw_settings.setBootSettings(app, new pmw_boot_control_data("conservative_368640_1024000_2048_1024,2048,3072,4096,5120,6144__deadline"));
		SQLiteDatabase db = new pmw_db_helper(app).getWritableDatabase();
		// Each sysctl row must reach the file under /proc/sys named by its key with dots turned
		// into slashes, for example net.ipv4.tcp_rmem to net/ipv4/tcp_rmem, keeping the spaces in
		// the value.
		for (String[] row : new String[][] { { "vm.swappiness", "20" }, { "net.ipv4.tcp_rmem", "4096 87380 1048576" } }) {
			ContentValues cv = new ContentValues();
			cv.put("name", row[0]);
			cv.put("value", row[1]);
			db.insert("sysctl_values", null, cv);
		}
		db.close();
		// Core 1 starts offline, and after the boot it must read 1, so both cores are checked for
		// the CPU settings.
		write(CPU + "cpu1/online", "0");
		// A five-byte apk for the app boost step; afterwards it must be eight bytes long, with no
		// copy left in /cache.
		write("/data/app/a.apk", "abcde");
		// With auto_vacuum off, the file keeps its pages after all 200 rows of over 100 characters
		// are deleted, so only a vacuum by the booter can make it smaller than the size recorded
		// below.
		db = SQLiteDatabase.openDatabase("/data/system/a.db", null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		db.execSQL("pragma auto_vacuum = 0");
		db.execSQL("create table t (x text)");
		for (int i = 0; i < 200; i++)
			db.execSQL("insert into t values (?)", new Object[] { "row " + i + new String(new char[100]) });
		db.execSQL("delete from t");
		db.close();
		long db_size = new File("/data/system/a.db").length();
		run_booter(app);
		assertEquals("1", read(CPU + "cpu1/online"));
		for (String cpu : new String[] { "cpu0", "cpu1" }) {
			assertEquals("conservative", read(CPU + cpu + "/cpufreq/scaling_governor"));
			assertEquals("368640", read(CPU + cpu + "/cpufreq/scaling_min_freq"));
			assertEquals("1024000", read(CPU + cpu + "/cpufreq/scaling_max_freq"));
			assertEquals("40000 70 30", read(CPU + cpu + "/cpufreq/conservative/sampling_rate") + " " + read(CPU + cpu + "/cpufreq/conservative/up_threshold") + " " + read(CPU + cpu + "/cpufreq/conservative/down_threshold"));
		}
		// After a successful boot, no /system/cpu_protection marker may be left behind and no
		// toast may be shown.
		assertFalse(new File("/system/cpu_protection").exists());
		assertNull(ShadowToast.getLatestToast());
		// Proc files live under the directory named by the PHONE environment variable, unlike the
		// sysfs paths.
		assertEquals("20", read(System.getenv("PHONE") + "/proc/sys/vm/swappiness"));
		assertEquals("4096 87380 1048576", read(System.getenv("PHONE") + "/proc/sys/net/ipv4/tcp_rmem"));
		assertEquals("0,1,2,4,7,15", read(LMK + "adj"));
		assertEquals("1024,2048,3072,4096,5120,6144", read(LMK + "minfree"));
		assertEquals(8, new File("/data/app/a.apk").length());
		assertFalse(new File("/cache/a.apk").exists());
		assertTrue(new File("/data/system/a.db").length() < db_size);
		assertEquals("2048", read(QUEUE + "read_ahead_kb"));
		assertEquals("deadline", read(QUEUE + "scheduler"));
		// Started services are read in start order: the recorder first, because record_boot is on,
		// then the main service.
		assertEquals(pmw_recorder_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(pmw_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * The first boot registers no alarm; it starts pmw_service, and creating that service
	 * registers the alarm. A second boot while that service exists starts nothing new, yet the
	 * alarm is still registered.
	 */
	@Test public void schedule_is_registered_after_boot_by_pmw_service_or_while_it_runs_by_the_booter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		pmw_backuplist_test.pro();
		pmw_settings.setBackupSchedule(app, new pmw_backup_schedule("0_3_30"));
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		run_booter(app);
		assertNull(am.getNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(pmw_service.class.getName(), started.getComponent().getClassName());
		ServiceController<pmw_service> service = Robolectric.buildService(pmw_service.class, started).create();
		assert_schedule_alarm(am.getNextScheduledAlarm());
		run_booter(app);
		assertNull(shadowOf(app).getNextStartedService());
		assert_schedule_alarm(am.getNextScheduledAlarm());
		service.destroy();
	}

	static void assert_schedule_alarm(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The expected trigger is recomputed from the current time, so the check relies on
		// nextSchedule giving the same result now as when the alarm was set; the alarm must also
		// fire pmw_backup_scheduler.
		assertEquals(new pmw_backup_schedule("0_3_30").nextSchedule(System.currentTimeMillis()), alarm.getTriggerAtMs());
		assertEquals(pmw_backup_scheduler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Under CPU boot mode 1 and under mode 2, a protection marker plus a failure marker left by an
	 * earlier boot must bring up the failed-CPU toast and remove both markers. The CPU step is
	 * also skipped, so cpu0 keeps powersave instead of switching to performance.
	 */
	@Test public void cpu_protection_left_by_a_failed_boot_warns_skips_cpu_and_is_removed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		pmw_settings.setBootSettings(app, new pmw_boot_control_data("performance_245760_1200000"));
		write(CPU + "cpu0/cpufreq/scaling_governor", "powersave");
		for (String cpu_boot : new String[] { "1", "2" }) {
			// Reset each round so the toast check sees only this boot's toast.
			ShadowToast.reset();
			prefs().putString("cpu_boot", cpu_boot).commit();
			write("/system/cpu_protection", "applied");
			write("/system/cpu_failed", "failed");
			run_booter(app);
			assertEquals(app.getString(R.string.text_failed_cpu), ShadowToast.getTextOfLatestToast());
			assertFalse(new File("/system/cpu_protection").exists() || new File("/system/cpu_failed").exists());
			assertEquals("powersave", read(CPU + "cpu0/cpufreq/scaling_governor"));
		}
	}

	@Test public void each_control_writes_and_removes_its_init_d_script() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// installCmdFile returns the helper's path; the loop waits up to 5 seconds for it to
		// become executable before any control writes its script.
		File cp = new File(pmw_command_runner.installCmdFile(app, "cp"));
		for (int i = 0; i < 100 && !cp.canExecute(); i++)
			Thread.sleep(50);
		ContentValues cv = new ContentValues();
		cv.put("name", "net.ipv4.tcp_wmem");
		cv.put("value", "4096 16384 1048576");
		SQLiteDatabase db = new pmw_db_helper(app).getWritableDatabase();
		db.insert("sysctl_values", null, cv);
		db.close();
		// Each control reports completion by sending a message to this main-looper handler; the
		// list collects the message codes, and 0 is expected after every set and every reset.
		final ArrayList<Integer> got = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		// Each row holds the control, the value passed to setAtBoot (null for controls that take
		// none), the init.d script name and a line the script must contain.
		Object[][] cases = {
			{ new pmw_sysctl_control(app), null, "99pmwsysctl", "sysctl -w net.ipv4.tcp_wmem=\"4096 16384 1048576\"\n" },
			{ new pmw_app_booster(), null, "99pmwappbooster", "zipalign -f 4 $apk /cache/$(basename $apk);" },
			{ new pmw_memory_control(), "1,2,3,4,5,6", "99pmwautokill", "echo \"1,2,3,4,5,6\" > " + LMK + "minfree\n" },
			{ new pmw_sd_control(), 512, "99pmwsdcache", "echo \"512\" > " + QUEUE + "read_ahead_kb\n" },
			{ new pmw_io_control(), "noop", "99pmwioscheduler", "echo \"noop\" > " + QUEUE + "scheduler\n" } };
		for (Object[] c : cases) {
			String script = "/system/etc/init.d/" + c[2];
			// Controls without a value implement pmw_boot_control; the others take the row's value
			// through pmw_boot_control_param.
			if (c[0] instanceof pmw_boot_control)
				((pmw_boot_control) c[0]).setAtBoot(app, h);
			else
				((pmw_boot_control_param) c[0]).setAtBoot(app, c[1], h);
			wait_for(got);
			assertEquals(Integer.valueOf(0), got.remove(0));
			assertTrue(read(script).startsWith("#!/system/bin/sh\n"));
			// The expected line is trimmed because read trims the file, so a newline after the
			// script's last line would otherwise break the match.
			assertTrue(script, read(script).contains(((String) c[3]).trim()));
			if (c[0] instanceof pmw_boot_control)
				((pmw_boot_control) c[0]).resetAtBoot(h);
			else
				((pmw_boot_control_param) c[0]).resetAtBoot(h);
			wait_for(got);
			assertEquals(Integer.valueOf(0), got.remove(0));
			assertFalse(new File(script).exists());
		}
	}

	/**
	 * Waits up to 200 rounds of 50 ms, about 10 seconds, idling the main looper so the handler can
	 * run; on timeout it returns quietly and the caller's remove(0) throws.
	 */
	static void wait_for(ArrayList<Integer> got) throws Exception {
		for (int i = 0; i < 200 && got.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Only the CPU fields are set first, so the SD, memory and I/O parts must come back invalid
	 * while the frequency and voltage pairs survive. Once those parts are filled in, all of them
	 * are valid and the string forms match.
	 */
	@Test public void boot_data_round_trips_through_settings_without_unset_fields() {
		Application app = RuntimeEnvironment.getApplication();
		pmw_boot_control_data bcd = new pmw_boot_control_data();
		bcd.governor = "ondemand";
		bcd.min_frequency = 245760;
		bcd.max_frequency = 1200000;
		bcd.frequency_voltage_table = new int[][] { { 1200000, 1250 }, { 245760, 950 } };
		pmw_settings.setBootSettings(app, bcd);
		pmw_boot_control_data back = pmw_settings.getBootSettings(app);
		assertTrue(back.isCpuValid());
		assertFalse(back.isSDValid() || back.isMemoryValid() || back.isIOValid());
		assertArrayEquals(bcd.frequency_voltage_table, back.frequency_voltage_table);
		bcd.sd_read_cache_size = 1024;
		bcd.memory_autokill_limits = "1,2,3,4,5,6";
		bcd.sd_io_scheduler = "cfq";
		pmw_settings.setBootSettings(app, bcd);
		back = pmw_settings.getBootSettings(app);
		assertTrue(back.isSDValid() && back.isMemoryValid() && back.isIOValid());
		assertEquals(bcd.toString(), back.toString());
		// A new object with nothing set is not CPU-valid.
		assertFalse(new pmw_boot_control_data().isCpuValid());
	}

	/**
	 * getOOMLevelId returns the index of the first adj value at or above its argument, or -1 past
	 * the last one: 0 gives index 0, 5 gives index 4 (level 7) and 16 gives -1. The level string
	 * follows the same index, text_memory_4 for 5 and null for 16.
	 */
	@Test public void oom_level_is_the_first_adj_level_at_or_above() throws Exception {
		write(LMK + "adj", "0,1,2,4,7,15");
		pmw_memory_control pmc = new pmw_memory_control();
		assertArrayEquals(new int[] { 0, 1, 2, 4, 7, 15 }, pmc.getOOMLevels());
		assertEquals(0, pmc.getOOMLevelId(0));
		assertEquals(4, pmc.getOOMLevelId(5));
		assertEquals(-1, pmc.getOOMLevelId(16));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_memory_4), pmc.getOOMLevelString(RuntimeEnvironment.getApplication(), 5));
		assertNull(pmc.getOOMLevelString(RuntimeEnvironment.getApplication(), 16));
	}

	/**
	 * The active scheduler is the bracketed name, and the available list drops the brackets; with
	 * no brackets, as in noop cfq, the first listed name is returned.
	 */
	@Test public void scheduler_is_the_bracketed_one_of_the_listed() throws Exception {
		write(QUEUE + "scheduler", "noop [deadline] cfq");
		pmw_io_control ioc = new pmw_io_control();
		assertEquals("deadline", ioc.getIOScheduler());
		assertArrayEquals(new String[] { "noop", "deadline", "cfq" }, ioc.getAvailableIOSchedulers());
		write(QUEUE + "scheduler", "noop cfq");
		assertEquals("noop", ioc.getIOScheduler());
	}
}
