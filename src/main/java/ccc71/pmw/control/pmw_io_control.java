/*
 * Reads the current and offered I/O schedulers from the sysfs scheduler files of up to three mmc
 * block devices, and builds a boot shell script that writes a chosen scheduler into each of them.
 * The constructor checks which of these files exist and records the result in supportedScheduler.
 * While that flag is false, the read methods return their defaults. createScript takes the
 * scheduler name as its data argument, and getFileScript gives the init.d path that goes with that
 * script.
 */
package ccc71.pmw.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class pmw_io_control extends pmw_boot_control_param {

	/**
	 * The files are tried in array order, and the first readable file decides both read results.
	 */
	private static String[] schedulerFiles = new String[] { 
		"/sys/block/mmcblk0/queue/scheduler", 
		"/sys/block/mmcblk1/queue/scheduler",
		"/sys/block/mmcblk2/queue/scheduler"
	};
	private static String ioFileScript = "/system/etc/init.d/99pmwioscheduler";

	public  boolean supportedScheduler = false;

	public pmw_io_control() {
		if (!supportedScheduler) {
			checkSchedulerSupport();
		}
	}
	
	public boolean isSchedulerSupportedRecheck() {
		checkSchedulerSupport();
		return supportedScheduler;
	}

	/**
	 * Scans each file's first line, for example "noop deadline [cfq]", for the token in brackets,
	 * which marks the active scheduler, and returns "cfq" from the first file that has one.
	 * Unreadable files are logged and skipped. "noop" is returned when no file gives a bracketed
	 * token or support is off.
	 */
	public String getIOScheduler() {
		String scheduler = "noop";	    
		if (supportedScheduler) {	    	
			for (int i=0, N=schedulerFiles.length; i<N; i++) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(schedulerFiles[i]), 10);
					String tmp = br.readLine();
					br.close();
					String[] values = tmp.split(" ");
					for (int j=0, M=values.length; j<M; j++) {
						String value = values[j]; 
						if (value.startsWith("[") && value.endsWith("]")) {
							scheduler = value.substring(1, value.length() - 1);
							return scheduler;
						}
					}
				}
				catch (Exception e) {
					Log.e("process_monitor_widget", "Can't read or parse scheduler file : " + schedulerFiles[i]);
				}
			}
		}
		return scheduler;   
	}

	/**
	 * Returns every token of the first file that yields any, with brackets stripped, so "noop
	 * [deadline]" gives {"noop", "deadline"}. An empty array is returned when support is off or no
	 * file can be read.
	 */
	public String[] getAvailableIOSchedulers() {
		ArrayList<String> schedulers = new ArrayList<String>();
		if (supportedScheduler) {
			for (int i=0, N=schedulerFiles.length; i<N; i++) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(schedulerFiles[i]), 10);
					String tmp = br.readLine();
					br.close();
					String[] values = tmp.split(" ");
					for (int j=0, M=values.length; j<M; j++) {
						String value = values[j]; 
						if (value.startsWith("[") && value.endsWith("]")) {
							schedulers.add(value.substring(1, value.length() - 1));
						}
						else {
							schedulers.add(value);
						}
					}
					if (schedulers.size() != 0)
						return schedulers.toArray(new String[0]);
				}
				catch (Exception e) {
					Log.e("process_monitor_widget", "Can't read or parse scheduler file : " + schedulerFiles[i]);
				}
			}
		}
		return schedulers.toArray(new String[0]);
	}

	/**
	 * This only ever sets the flag to true and never clears an earlier true result.
	 */
	private void checkSchedulerSupport() {

		for (int i=0, N=schedulerFiles.length; i<N; i++) {
			File schedulerFile = new File(schedulerFiles[i]);
			if (schedulerFile.exists()) {
				supportedScheduler = true;
				break;
			}
		}

		if (!supportedScheduler) {
			Log.w("process_monitor_widget", "IO Scheduler NOT supported");
		}
	}


	/**
	 * data must be a String; otherwise the cast throws and null is returned.
	 */
	@Override
	protected String createScript(Object data) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(shCommand);
			for (int i=0, N=schedulerFiles.length; i<N; i++) {
				File target = new File(schedulerFiles[i]);
				if (target.exists()) {
					sb.append("chmod 777 " + schedulerFiles[i] + "\n");
					sb.append("echo \"" + (String)data + "\" > " + schedulerFiles[i] + "\n");
				}
			}
			// The second pass repeats the writes after an optional one-time wait. If the first
			// device file existed when the script was built but is missing at boot, the script
			// sleeps 60 seconds before writing again. Files that were absent when the script was
			// built get no lines in either pass.
			for (int i=0, N=schedulerFiles.length; i<N; i++) {
				File target = new File(schedulerFiles[i]);
				if (target.exists()) {
					//wait for the first device file to appear before writing again
					if (i == 0) {
						sb.append("if [ ! -e " + schedulerFiles[i] + " ]\n");
						sb.append("then\n");
						sb.append("sleep 60\n");
						sb.append("fi\n");
					}
					//set the IO scheduler
					sb.append("chmod 777 " + schedulerFiles[i] + "\n");
					sb.append("echo \"" + (String)data + "\" > " + schedulerFiles[i] + "\n");
				}
			} 
			return sb.toString();
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
		}		
		return null;
	}

	@Override
	protected String getFileScript() {
		return ioFileScript;
	}
}
