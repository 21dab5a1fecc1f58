/*
 * Reads the low memory killer's adj and minfree parameters from sysfs, maps process adj values to
 * level indexes and labels, and builds a boot script that sets both parameters. Support depends on
 * whether the minfree file exists and is kept in static fields shared by every instance. The adj
 * list is parsed once into the static oom_adjs and reused by the level lookups. createScript takes
 * the minfree text as its data.
 */
package ccc71.pmw.control;

import android.content.Context;
import android.util.Log;

import ccc71.pmw.lib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class pmw_memory_control extends pmw_boot_control_param {

	//low memory killer (auto kill) parameters
	private static String autokillFile = "/sys/module/lowmemorykiller/parameters/minfree";
	private static String autoKillScript = "/system/etc/init.d/99pmwautokill";
	private static String autokillADJFile = "/sys/module/lowmemorykiller/parameters/adj";
	
	private static int[] oom_adjs = null;
	
	public static boolean checked = false;
	
	public static boolean supportedAutoKill = false;
	
	public static boolean isAvailable() {
		if (!checked) {
			//check the auto kill file
			File autokillFileHandle = new File(autokillFile);
			if (autokillFileHandle.exists()) {
				supportedAutoKill = true;
			}
			else {
				Log.w("process_monitor_widget", "Auto kill NOT supported");
			}
		}
		return supportedAutoKill;
	}

	public pmw_memory_control() {
		isAvailable();
	}

	/**
	 * Parses the comma-separated adj line, so "0,1,2,4,7,15" becomes {0,1,2,4,7,15}, and caches
	 * it. On a read or parse error the cache stays null, so the next call tries again. Null is
	 * also returned when auto kill is unsupported.
	 */
	public int[] getOOMLevels() {
		if (oom_adjs == null && supportedAutoKill) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(autokillADJFile), 50);
				String tmp = br.readLine();
				br.close();
				String[] data = tmp.split(",");
				oom_adjs = new int[data.length];
				for (int i=0, N=data.length; i<N; i++) {
					oom_adjs[i] = Integer.parseInt(data[i]);
				}
			}
			catch (Exception e) {
				oom_adjs = null;
				Log.e("process_monitor_widget", "Can't read or parse adj file : " + autokillADJFile);
			}
		}
		return oom_adjs;
	}

	/**
	 * Returns the index of the first level at or above oom_adj. With levels {0,1,2,4,7,15}, an adj
	 * of 3 gives 3 (the level 4), while 16 gives -1, as does a missing level list.
	 */
	public int getOOMLevelId(int oom_adj) {
		if (oom_adjs == null) {
			getOOMLevels();
		}
		if (oom_adjs != null) {
			for (int i=0; i<oom_adjs.length; i++) {
				if (oom_adjs[i] >= oom_adj) {	    		
					return i;	    		
				}
			}
		}
		return -1;
	}
	
	/**
	 * Only indexes 0 to 5 have a label; -1 or any higher index returns null.
	 */
	public String getOOMLevelString(Context ctx, int oom_adj) {
		String text = null;
		int itype = getOOMLevelId(oom_adj);
		switch (itype) {
		case 0:
			text = ctx.getString(R.string.text_memory_0);
			break;
			case 1:
				text = ctx.getString(R.string.text_memory_1);
				break;
			case 2:
				text = ctx.getString(R.string.text_memory_2);
				break;
			case 3:
				text = ctx.getString(R.string.text_memory_3);
				break;
			case 4:							
				text = ctx.getString(R.string.text_memory_4);
				break;
			case 5:
				text = ctx.getString(R.string.text_memory_5);
				break;
		}
		return text;
	}
	
	/**
	 * Returns the raw first line of minfree, or null when auto kill is unsupported or the file is
	 * unreadable.
	 */
	public String getAutoKillSettings() {
		if (supportedAutoKill) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(autokillFile), 50);
				String data = br.readLine();
				br.close();
				return data;
			}
			catch (Exception e) {
				Log.e("process_monitor_widget", "Can't read or parse minfree file : " + autokillFile);
			}
		}
		return null;
	}
	
	@Override
	protected String createScript(Object data) {
		String target = null;

		try {
			target = shCommand;
			//add the parameters to the script
			target += "chmod 777 " + autokillADJFile + "\n";
			target += "chmod 777 " + autokillFile + "\n";
			// The adj list is always written as this fixed six-value set, whatever the device
			// reported. data is the minfree line and must be a String.
			target += "echo \"0,1,2,4,7,15\"" + " > " + autokillADJFile + "\n";
			target += "echo \"" + (String)data +"\"" + " > " + autokillFile + "\n";
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
			target = null;
		}
		return target;
	}

	@Override
	protected String getFileScript() {
		return autoKillScript;	
	}
}
