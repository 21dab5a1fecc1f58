/*
 * Tests the easy-apps screen under Robolectric, against a fixture with a known backup state. The
 * @Before method installs packages through pmw_phone and backs some of them up through
 * pmw_backuplist_test. It then upgrades, adds and removes packages, so that each of the screen's
 * counts has a known value. start() builds the activity and waits until it has filled its
 * next-backup text. After that, tests read the eight count fields through counts(), click buttons,
 * and read the result dialog through summary(). The schedule test follows the saved
 * day_hour_minute schedule to its alarm and then to the backup scheduler activity that the alarm
 * starts.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class pmw_easy_apps_test {
	/**
	 * Shared with pmw_backuplist_test, so the paths built here point into the same backup folder
	 * that its backup() writes. Package names are appended to it directly, so it is used as a
	 * folder prefix.
	 */
	static final String BACKUPS = pmw_backuplist_test.BACKUPS;
	/**
	 * Set only by start(). The text, enabled, summary and counts helpers dereference it, so every
	 * test that uses them calls start() first.
	 */
	pmw_easy_apps easy;

	/**
	 * Alpha (user, 1.1 over a 1.0 backup), Gamma (system, 3.1 over 3.0), Epsilon (user, backup
	 * current but its settings changed since), Eta (user, backup current), Delta and Zeta (user, no
	 * backup), Beta (user) and Phi (system) backed up and uninstalled; the app itself counts as
	 * backed up.
	 */
	@Before public void apps() throws Exception {
		// Clears the state left by earlier tests before anything is installed, so leftover
		// packages or backups cannot change the counts asserted below.
		pmw_backuplist_test.reset();
		Context ctx = RuntimeEnvironment.getApplication();
		// Installs the lastmod command file, then polls until it is executable, so the backups
		// below only start once the file can be run.
		String lastmod = pmw_command_runner.installCmdFile(ctx, "lastmod");
		pmw_phone.until(() -> new File(lastmod).canExecute());
		pmw_backuplist_test.backup(pmw_phone.install("com.a.user", "Alpha", "1.0", 10, "/data/app/com.a.user-1.apk"),
				pmw_phone.install("com.c.sys", "Gamma", "3.0", 30, "/system/app/Gamma.apk"),
				pmw_phone.install("com.e.prefs", "Epsilon", "5.0", 50, "/data/app/com.e.prefs-1.apk"),
				pmw_phone.install("com.h.same", "Eta", "7.0", 70, "/data/app/com.h.same-1.apk"),
				pmw_phone.install("com.b.gone", "Beta", "2.0", 20, "/data/app/com.b.gone-1.apk"),
				pmw_phone.install("com.f.sysgone", "Phi", "6.0", 60, "/system/app/Phi.apk"));
		// Same package and path as the backed-up install, with only the version raised.
		pmw_phone.install("com.a.user", "Alpha", "1.1", 11, "/data/app/com.a.user-1.apk");
		pmw_phone.install("com.c.sys", "Gamma", "3.1", 31, "/system/app/Gamma.apk");
		// Delta and Zeta are installed after backup() ran, so they have no backup folder.
		pmw_phone.install("com.d.new", "Delta", "4.0", 40, "/data/app/com.d.new-1.apk");
		pmw_phone.install("com.z.new", "Zeta", "8.0", 80, "/data/app/com.z.new-1.apk");
		// Epsilon's settings backup is an hour old
		for (String f : new String[] {"", "/shared_prefs", "/shared_prefs/prefs.xml"})
			new File(BACKUPS + "com.e.prefs/com.e.prefs" + f).setLastModified(System.currentTimeMillis() - 3600000);
		// For Beta and Phi, the PackageInfo is kept in pmw_phone.removed before the package
		// manager forgets the package, and the data folder is then deleted. Their only remaining
		// trace is the backup, so they count as apps to restore.
		for (String pkg : new String[] {"com.b.gone", "com.f.sysgone"}) {
			pmw_phone.removed.put(pkg, pmw_phone.pm().getPackageInfo(pkg, 0));
			shadowOf(pmw_phone.pm()).removePackage(pkg);
			new pmw_command_runner("rm -rf /data/data/" + pkg, null, true, null, false, true);
		}
		// Stores backup data whose version code equals the installed one in the package cache. The
		// app itself therefore counts as backed up and not as needing a backup.
		pmw_backup_data self = new pmw_backup_data();
		self.code = pmw_phone.pm().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		new pmw_package_cache(ctx, pmw_phone.pm()).setBackupData(ctx.getPackageName(), self);
	}

	void start() throws Exception {
		easy = Robolectric.buildActivity(pmw_easy_apps.class).setup().get();
		// The next-backup text is empty until the activity has finished loading. Polling on it
		// keeps the count assertions from reading half-filled fields.
		pmw_phone.until(() -> text(R.id.text_next_backup).length() > 0);
		pmw_backuplist_test.idle();
	}

	String text(int id) {
		return ((TextView) easy.findViewById(id)).getText().toString();
	}

	boolean enabled(int id) {
		return easy.findViewById(id).isEnabled();
	}

	String summary() throws Exception {
		// ProgressDialog is itself an AlertDialog, so the second check skips the progress dialog
		// shown while work runs and waits for the result dialog.
		pmw_phone.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		d.dismiss();
		// The result is "title:message". A dialog without a title therefore reads ":All
		// succeeded", and a failed run reads "Failed:" followed by its list.
		return shadowOf(d).getTitle() + ":" + shadowOf(d).getMessage();
	}

	String counts() {
		// The order is: user apps, user apps to back up, system apps, system apps to back up, user
		// backups, user backups to restore, system backups, system backups to restore.
		int[] ids = {R.id.text_app_count, R.id.text_app_to_backup_count, R.id.text_sys_app_count, R.id.text_sys_app_to_backup_count,
				R.id.text_app_backup_count, R.id.text_app_to_restore_count, R.id.text_sys_app_backup_count, R.id.text_sys_app_to_restore_count};
		String s = "";
		for (int id : ids)
			s += text(id) + "|";
		return s;
	}

	@Test public void counts_apps_to_back_up_and_restore_and_last_and_next_backup() throws Exception {
		start();
		// user apps: Alpha, Epsilon, Eta, Delta, Zeta and the app; to back up: Alpha, Delta, Zeta (+ Epsilon's settings)
		assertEquals("6|3 (1)|1|1 (0)|4|1|2|1|", counts());
		// The last-backup text must match the newest modification time among the backup folders,
		// formatted with Date.toLocaleString.
		long newest = 0;
		for (File f : new File(BACKUPS).listFiles())
			if (f.isDirectory())
				newest = Math.max(newest, f.lastModified());
		assertEquals(new Date(newest).toLocaleString(), text(R.id.text_last_backup));
		// No schedule has been saved yet, so the next backup reads "n/a".
		assertEquals("n/a", text(R.id.text_next_backup));
		assertTrue(enabled(R.id.button_backup_selected) && enabled(R.id.button_update_backup) && enabled(R.id.button_restore_selected));
	}

	@Test public void backup_selected_lists_each_failure() throws Exception {
		// A plain file at a package's backup folder path makes that backup fail. Each failure
		// appears on its own line, "package: Backup directory problem", ending in \r\n.
		pmw_phone.write(BACKUPS + "com.d.new", "not a folder");
		pmw_phone.write(BACKUPS + "com.z.new", "not a folder");
		start();
		easy.findViewById(R.id.button_backup_selected).performClick();
		assertEquals("Failed::com.d.new: Backup directory problem\r\ncom.z.new: Backup directory problem\r\n", summary());
		// Epsilon's settings are still refreshed within the last ten minutes, so one app's failure
		// does not stop the other backups.
		assertTrue(new File(BACKUPS + "com.e.prefs/com.e.prefs/shared_prefs/prefs.xml").lastModified() > System.currentTimeMillis() - 600000);
		// The counts refresh after the dialog closes, so they are polled. Only Delta and Zeta
		// remain to back up (2), and Gamma's system backup is done ("0 (0)").
		pmw_phone.until(() -> counts().equals("6|2|1|0 (0)|4|1|2|1|"));
		assertEquals("6|2|1|0 (0)|4|1|2|1|", counts());
	}

	@Test public void update_backups_leaves_new_apps() throws Exception {
		start();
		easy.findViewById(R.id.button_update_backup).performClick();
		// Updating only refreshes apps that already have a backup. Delta and Zeta stay in the
		// to-back-up count, and Delta gets no folder.
		assertEquals(":All succeeded", summary());
		pmw_phone.until(() -> counts().equals("6|2|1|0 (0)|4|1|2|1|"));
		assertEquals("6|2|1|0 (0)|4|1|2|1|", counts());
		assertFalse(new File(BACKUPS + "com.d.new").exists());
	}

	@Test public void restore_selected_restores_user_and_system_backups() throws Exception {
		start();
		// Beta goes back under /data/app. Phi's apk is restored to /system/app under its package
		// name, and both get their shared_prefs back.
		easy.findViewById(R.id.button_restore_selected).performClick();
		assertEquals(":All succeeded", summary());
		assertTrue(new File("/data/app/com.b.gone-1.apk").exists());
		assertTrue(new File("/data/data/com.b.gone/shared_prefs/prefs.xml").exists());
		assertTrue(new File("/system/app/com.f.sysgone.apk").exists());
		assertTrue(new File("/data/data/com.f.sysgone/shared_prefs/prefs.xml").exists());
	}

	@Test public void system_only_work_enables_the_buttons() throws Exception {
		// Removing these packages and their backups leaves Eta and the app as user apps, with
		// nothing to back up or restore on the user side. Gamma and Phi still give one system
		// backup and one system restore, and that alone must enable the buttons.
		for (String pkg : new String[] {"com.a.user", "com.e.prefs", "com.d.new", "com.z.new", "com.b.gone"}) {
			shadowOf(pmw_phone.pm()).removePackage(pkg);
			new pmw_command_runner("rm -rf " + BACKUPS + pkg, null, true, null, false, true);
		}
		start();
		assertEquals("2|0|1|1 (0)|1|0|2|1|", counts());
		assertTrue(enabled(R.id.button_backup_selected) && enabled(R.id.button_update_backup) && enabled(R.id.button_restore_selected));
	}

	@Test public void clear_cache_and_dalvik() throws Exception {
		// Clearing caches must delete these files but keep /cache/keep and the dex that belongs to
		// the installed Alpha apk. The later dalvik wipe then empties the dalvik-cache folder
		// entirely.
		String[] gone = {"/cache/a.apk", "/cache/b.tmp", "/data/dalvik-cache/c.apk", "/data/dalvik-cache/d.tmp", "/data/data/com.a.user/cache/f"};
		for (String f : gone)
			pmw_phone.write(f, "x");
		pmw_phone.write("/cache/keep", "x");
		pmw_phone.write("/data/dalvik-cache/data@app@com.a.user-1.apk@classes.dex", "x");
		start();
		easy.findViewById(R.id.button_clear_cache).performClick();
		// Polls on both the toast and the app cache file, so the file assertions below only run
		// once both have happened.
		pmw_phone.until(() -> "Caches cleared".equals(ShadowToast.getTextOfLatestToast()) && !new File(gone[4]).exists());
		assertEquals("Caches cleared", ShadowToast.getTextOfLatestToast());
		for (String f : gone)
			assertFalse(f, new File(f).exists());
		assertTrue(new File("/cache/keep").exists());
		assertTrue(new File("/data/dalvik-cache/data@app@com.a.user-1.apk@classes.dex").exists());
		easy.findViewById(R.id.button_clear_dalvik).performClick();
		pmw_phone.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Dalvik"));
		assertEquals("Dalvik cache wiped, reboot to rebuild it", ShadowToast.getTextOfLatestToast());
		// The wipe also removes the dex that cache clearing kept, leaving the folder empty.
		assertEquals(0, new File("/data/dalvik-cache").list().length);
	}

	@Test public void schedule_is_pro_only_then_saved_shown_and_its_alarm_backs_up() throws Exception {
		start();
		easy.findViewById(R.id.button_backup_schedule).performClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		// Without pro() the schedule button only shows a toast. Afterwards the same click opens
		// the scheduler dialog.
		pmw_backuplist_test.pro();
		easy.findViewById(R.id.button_backup_schedule).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof pmw_dialog_scheduler);
		((Spinner) d.findViewById(R.id.schedule_day)).setSelection(1);
		((TimePicker) d.findViewById(R.id.schedule_time)).setCurrentHour(4);
		((TimePicker) d.findViewById(R.id.schedule_time)).setCurrentMinute(30);
		d.findViewById(R.id.button_ok).performClick();
		pmw_backuplist_test.idle();
		assertFalse(d.isShowing());
		pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(easy);
		// Spinner position 1 with 4:30 is saved as "0_4_30". schedule_times_and_text_form shows
		// that day 0 runs every day.
		assertEquals("0_4_30", pbs.toString());
		assertEquals(pbs.nextScheduleString(), text(R.id.text_next_backup));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) easy.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm must fire at the schedule's next run time counted from now. Both sides are
		// computed from the current time, within the same minute.
		assertEquals(pbs.nextSchedule(System.currentTimeMillis()), alarm.triggerAtTime);
		// Sending the alarm's PendingIntent starts pmw_backup_scheduler. The test builds that
		// activity from the fired intent and polls until it finishes.
		alarm.operation.send();
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pmw_backup_scheduler.class.getName(), fired.getComponent().getClassName());
		pmw_backup_scheduler backup = Robolectric.buildActivity(pmw_backup_scheduler.class, fired).setup().get();
		pmw_phone.until(() -> backup.isFinishing());
		assertTrue(backup.isFinishing());
		assertTrue(new File(BACKUPS + "com.d.new/com.d.new.apk").exists());
		assertTrue(new File(BACKUPS + "com.z.new/com.z.new.apk").exists());
		assertTrue(new File(BACKUPS + "com.e.prefs/com.e.prefs/shared_prefs/prefs.xml").lastModified() > System.currentTimeMillis() - 600000);
		assertNotNull(shadowOf((AlarmManager) easy.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/**
	 * Builds a local time at the given day, hour and minute, with seconds and milliseconds zeroed,
	 * so it can be compared exactly with nextSchedule.
	 */
	long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, day, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test public void schedule_times_and_text_form() {
		// Wednesday 16 December 2026, 10:00
		long now = at(16, 10, 0);
		// From 10:00, a daily 22:15 run is the same day and a daily 3:00 run is the next day. A
		// daily 10:00 run, equal to now, also goes to the next day, so the current minute itself
		// is never chosen.
		assertEquals(at(16, 22, 15), new pmw_backup_schedule("0_22_15").nextSchedule(now));
		assertEquals(at(17, 3, 0), new pmw_backup_schedule("0_3_0").nextSchedule(now));
		assertEquals(at(17, 10, 0), new pmw_backup_schedule("0_10_0").nextSchedule(now));
		// The first field is a Calendar day constant. From a Wednesday at 10:00, Sunday 1:00 is
		// four days later, Wednesday 11:00 is later the same day, and Wednesday 9:00 is already
		// past, so it moves a week on.
		assertEquals(at(20, 1, 0), new pmw_backup_schedule(Calendar.SUNDAY + "_1_0").nextSchedule(now));
		assertEquals(at(16, 11, 0), new pmw_backup_schedule(Calendar.WEDNESDAY + "_11_0").nextSchedule(now));
		assertEquals(at(23, 9, 0), new pmw_backup_schedule(Calendar.WEDNESDAY + "_9_0").nextSchedule(now));
		// A schedule is disabled when the string is empty or its day field is not a number.
		assertTrue(new pmw_backup_schedule("").isDisabled());
		assertTrue(new pmw_backup_schedule("x_1_2").isDisabled());
		assertFalse(new pmw_backup_schedule("0_1_2").isDisabled());
	}
}
