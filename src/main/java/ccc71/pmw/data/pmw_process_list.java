package ccc71.pmw.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The running processes: the apps that the ActivityManager reports, and with
 * updateAllProcessInfo every process under /proc.
 */
public class pmw_process_list extends ArrayList<pmw_process_details> {
	private Context context;

	public pmw_process_list(Context ctx) {
		context = ctx;
	}

	/**
	 * The running apps only, with their process name and pid.
	 */
	public void updateProcessInfoMinimal() {
		clear();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rapis = am.getRunningAppProcesses();
		if (rapis != null)
			for (ActivityManager.RunningAppProcessInfo rapi : rapis)
				add(new pmw_process_details(rapi.pid, rapi.processName));
	}

	/**
	 * The running apps, then each other process under /proc by its command line; with
	 * kernel_threads those without one (kernel threads) too, and with labels each one's app
	 * label and icon.
	 */
	public void updateAllProcessInfo(boolean kernel_threads, boolean labels) {
		updateProcessInfoMinimal();
		File[] procs = new File("/proc").listFiles();
		for (int i = 0; procs != null && i < procs.length; i++) {
			if (!procs[i].getName().matches("[0-9]+"))
				continue;
			int pid = Integer.parseInt(procs[i].getName());
			String cmdline = readCmdLine(procs[i]);
			if (findProcess(pid) == null && cmdline != null && (kernel_threads || cmdline.length() != 0))
				add(new pmw_process_details(pid, cmdline));
		}
		for (int i = 0; labels && i < size(); i++)
			updateProcessInfoFull(get(i));
	}

	/**
	 * Loads the label and icon of the app whose package the process is named after, if any.
	 */
	public void updateProcessInfoFull(pmw_process_details ppd) {
		if (ppd == null)
			return;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(ppd.name.split(":")[0], 0);
			ppd.friendly_name = ai.loadLabel(pm).toString();
			ppd.drawable = ai.loadIcon(pm);
		}
		catch (Exception e) {
		}
	}

	public pmw_process_details findProcess(int pid) {
		for (pmw_process_details ppd : this)
			if (ppd.int_pid == pid)
				return ppd;
		return null;
	}

	/**
	 * The process whose command line is cmdline, or null.
	 */
	public pmw_process_details findProcess(String cmdline) {
		for (pmw_process_details ppd : this)
			if (cmdline.equals(ppd.name))
				return ppd;
		return null;
	}

	/**
	 * The first argument of /proc/pid/cmdline, "" for a kernel thread, or null once it has ended.
	 */
	private static String readCmdLine(File proc) {
		try {
			FileInputStream in = new FileInputStream(new File(proc, "cmdline"));
			byte[] buffer = new byte[512];
			int n = in.read(buffer);
			in.close();
			String cmdline = n <= 0 ? "" : new String(buffer, 0, n);
			int end = cmdline.indexOf(0);
			return end == -1 ? cmdline : cmdline.substring(0, end);
		}
		catch (Exception e) {
			return null;
		}
	}
}
