/*
 * Sets and serves the backup alarm: registerScheduler turns the stored schedule into an RTC_WAKEUP
 * alarm or cancels it, and onCreate re-arms it before doing any work, so each run schedules the
 * next. The work runs on a background thread that sorts the installed apps into full and settings
 * backups and hands each one to pmw_app_manager.backupApp with CommandBackupHandler. That handler
 * updates the package cache on success and counts replies until done reaches total, when the
 * screen finishes.
 */
package ccc71.pmw.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ccc71.pmw.control.pmw_am_msg;
import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;

import java.io.File;
import java.util.ArrayList;

/**
 * The scheduled backup. registerScheduler sets the alarm for the schedule's next time; the alarm
 * starts this (invisible) screen, which sets the next alarm, backs up the apps that need it as the
 * dashboard's "backup selected" does, and finishes.
 */
public class pmw_backup_scheduler extends Activity {
	private pmw_package_cache ppc;
	/**
	 * Stays -1 until the thread has counted the apps, and the handler compares done with it to
	 * know when the last reply has come.
	 */
	private int total = -1;
	private int done = 0;

	public static void registerScheduler(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, pmw_backup_scheduler.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The intent and request code are the same on each call, so FLAG_UPDATE_CURRENT reuses one
		// PendingIntent and set or cancel acts on that single alarm.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(ctx);
		if (pbs.isDisabled())
			am.cancel(pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, pbs.nextSchedule(System.currentTimeMillis()), pi);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-arming first keeps the next run scheduled even if this run finds nothing to do or
		// fails.
		registerScheduler(this);
		final PackageManager pm = getPackageManager();
		ppc = new pmw_package_cache(this, pm);
		new Thread() {
			@Override
			public void run() {
				// the dashboard's lists: apps without a backup (user apps) or with an older one get
				// a full backup, apps whose settings changed since theirs a settings backup
				ArrayList<ApplicationInfo> full = new ArrayList<ApplicationInfo>();
				ArrayList<ApplicationInfo> settings = new ArrayList<ApplicationInfo>();
				String backup_path = pmw_settings.getBackupLocation(pmw_backup_scheduler.this);
				String lastmod = pmw_command_runner.installCmdFile(pmw_backup_scheduler.this, "lastmod");
				for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
					// Any failure, such as a package removed meanwhile or lastmod output that is
					// not a number, skips that app only.
					try {
						PackageInfo cur = pm.getPackageInfo(ai.packageName, 0);
						pmw_backup_data pbd = ppc.getBackupData(ai.packageName);
						// A cached code of 12 gives a backup version of 12, while no cache entry
						// or a code of -1 gives 0, and then the backed-up apk's versionCode, if
						// that file exists, is used instead.
						int backup_version = pbd != null && pbd.code != -1 ? pbd.code : 0;
						String apk_path = backup_path + "/" + ai.packageName + "/" + ai.packageName + ".apk";
						PackageInfo pi = backup_version == 0 && new File(apk_path).exists() ? pm.getPackageArchiveInfo(apk_path, 0) : null;
						if (pi != null && pi.applicationInfo != null)
							backup_version = pi.versionCode;
						// With no backup version, only non-system apps get a full backup;
						// otherwise an older backup, such as version 12 against an installed 14,
						// does.
						if (backup_version == 0 ? !pmw_app_manager.isSystem(ai) : backup_version < cur.versionCode)
							full.add(ai);
						else if (backup_version != 0 && !ai.packageName.equals(getPackageName())) {
							// lastmod is asked, with the root flag set, for the times of the live
							// and the backed-up shared_prefs; exactly two lines with the live time
							// greater means the settings changed since the backup.
							ArrayList<String> out = new pmw_command_runner(lastmod + " '/data/data/" + ai.packageName + "/shared_prefs' '"
									+ backup_path + "/" + ai.packageName + "/" + ai.packageName + "/shared_prefs'", null, true, null, false, true).getOutput();
							if (out.size() == 2 && Long.parseLong(out.get(0)) > Long.parseLong(out.get(1)))
								settings.add(ai);
						}
					} catch (Exception ex) {
					}
				}
				total = full.size() + settings.size();
				// With nothing to back up no reply will come to count, so the screen has to finish
				// here.
				if (total == 0)
					finish();
				for (ApplicationInfo ai : full)
					pmw_app_manager.backupApp(pmw_backup_scheduler.this, ai, CommandBackupHandler, false);
				for (ApplicationInfo ai : settings)
					pmw_app_manager.backupApp(pmw_backup_scheduler.this, ai, CommandBackupHandler, true);
			}
		}.start();
	}

	private Handler CommandBackupHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			pmw_am_msg msg = (pmw_am_msg) message.obj;
			if (msg.success)
				ppc.updateBackupData(msg.appInfo);
			// Each reply counts once, whether it succeeded or not.
			if (++done == total)
				finish();
		}
	};
}
