/*
 * Reads and changes Linux cpufreq, voltage, temperature and CPU-online settings through sysfs
 * files, and builds shell scripts that pmw_command_runner runs with root. Nearly all state is
 * static and shared by every instance. This includes the probe results cpu_temp_id, cpu_freq_id
 * and cpu_volt_id, which start at CPU_INFO_UNKNOWN and settle on an index into a file list or on
 * CPU_INFO_UNAVAILABLE. It also includes the cached readings, which are refreshed at most once a
 * second, and the governor, frequency and voltage tables. Writes are built as echo and chmod
 * command text for cpu0 and fanned out to cpu1..max_cpu_count-1 by replacing "cpu0" in the path.
 * When a read fails on permissions, the chmod helpers run as root off the UI thread and then
 * reload. Boot persistence copies scripts into init.d under /system, remounting it read-write
 * around each change.
 */
package ccc71.pmw.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Only context and cpu_count belong to an instance. Everything else is static, so a throwaway
 * instance made with the empty constructor sees and updates the same cached tables and probe
 * results as every other instance.
 */
public class pmw_cpu_control {
	/**
	 * Upper bound for the cpuN directory scans. The loops start at index 1, so no scan reports
	 * more than this many CPUs.
	 */
	public static int MAX_CPUS = 32;
	private static int MAX_DATA_AGE = 1000; //reload data after 1 second
	/**
	 * Probe sentinels. Any value of zero or more in a *_id field is an index into the matching
	 * file array, so these must stay negative.
	 */
	private static int CPU_INFO_UNKNOWN = -1;
	private static int CPU_INFO_UNAVAILABLE = -2;
	/**
	 * Boot scripts installed by setAtBoot and setAllCPUAtBoot. isSetAtBoot and isSetAllAtBoot
	 * report only whether these files exist.
	 */
	private static String cpuScript = "/system/etc/init.d/99pmwcpu";
	private static String cpuAllScript = "/system/etc/init.d/98pmwcpu";
	/**
	 * Name of the saved voltage script in the app data directory. It is used to restore voltages
	 * for table types that carry no stock column.
	 */
	private static String resetVoltageScript = "resetVoltage";
	/**
	 * Shebang placed first in both generated boot scripts.
	 */
	private static String shCommand = "#!/system/bin/sh\n";
	
	//cpufreq information files
	private static String availableGovernorFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
	private static String availableFrequenciesFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
	/**
	 * Read only when the kernel's scaling_available_frequencies is missing. When present, it
	 * replaces whatever the voltage table or time_in_state produced.
	 */
	private static String localAvailableFrequenciesFile = "/sdcard/pmw/scaling_available_frequencies";
	/**
	 * These two paths are used only as chmod targets in cpuChMod. Voltage reading goes through
	 * voltageTableFiles.
	 */
	private static String availableVoltageTable1File = "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_freq_voltage_table";
	private static String availableVoltageTable2File = "/sys/devices/system/cpu/cpu0/cpufreq/frequency_voltage_table";
	private static String timeInStateFile = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
	private static String cpuMaxFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private static String cpuMinFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
			   
	public static int max_frequency; //the maximum supported frequency
	public static int min_frequency; //the minimum supported frequency
	/**
	 * Each of these is UNKNOWN until first probed, then either the index of the first usable entry
	 * in its file array or UNAVAILABLE.
	 */
	private static int cpu_temp_id = CPU_INFO_UNKNOWN;
	private static int cpu_freq_id = CPU_INFO_UNKNOWN;
	private static int cpu_volt_id = CPU_INFO_UNKNOWN;
	/**
	 * Read only by the STD_Reset branch of getVoltageScript. The count becomes leading "0 "
	 * entries, and the flag with a zero count adds six trailing zeros.
	 */
	private static boolean cpu_volt_checking_fake_data = false;
	private static int cpu_volt_fake_data = 0;
	/**
	 * Cleared by readFromVoltageTable when a row arrives that sorts in front of earlier rows. The
	 * script writers and loadVoltageData then walk the rows in reverse so the kernel receives
	 * values in its own order.
	 */
	private static boolean voltageOrderOK = true;
	/**
	 * Rows are sorted by ascending frequency: column 0 is the frequency, column 1 the current
	 * voltage and column 2 the stock voltage. For HAVS tables, columns 1 and 2 hold the min/max
	 * pair, and for multi-CPU tables column j+1 holds CPU j.
	 */
	private static int[][] voltageTable = null;
	/**
	 * These three arrays are parallel and indexed by cpu_volt_id: one index selects the table
	 * format, the file read and the file written. getVoltageTable takes the first readable entry,
	 * so reordering changes which interface wins.
	 */
	private static UVTypes[] voltageTableTypes = { UVTypes.STD_Reset, UVTypes.STD_Reset, UVTypes.STD_Reset, UVTypes.HAVS_NoReset, UVTypes.STD_NoReset, UVTypes.VDD_NoReset, UVTypes.VDD_Multi_NoReset };
	private static String[] voltageTableFiles = { "/sys/devices/system/cpu/cpufreq/frequency_voltage_table", "/sys/devices/system/cpu/cpu0/cpufreq/frequency_voltage_table", "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_freq_voltage_table", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs", "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels" };
	private static String[] voltageOutputTableFiles = { "/sys/devices/system/cpu/cpufreq/UV_mV_table", "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_UV_mV_table", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs", "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels" };
	
	/**
	 * Selects how getVoltageScript writes the table. STD_Reset writes stock-minus-new offsets in
	 * one echo, STD_NoReset writes absolute values in one echo, VDD types write one "freq volt"
	 * echo per row (the Multi form repeats this per CPU), and HAVS writes "freq min max" per row.
	 */
	private enum UVTypes { 
		STD_Reset,
		STD_NoReset,
		VDD_NoReset,
		VDD_Multi_NoReset,
		HAVS_NoReset
	};
	
	//current governor
	private static String governorFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	private static String maxFrequencyFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	private static String minFrequencyFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";

	//governor values
	//1. on demand
	private static String onDemandSamplingFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate";
	private static String onDemandUpThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
	private static String onDemandPowerSaveFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/powersave_bias";

	//2. interactive
	private static String interactiveSamplingFile = "/sys/devices/system/cpu/cpufreq/interactive/min_sample_time";
	private static String interactiveGoMaxFile = "/sys/devices/system/cpu/cpufreq/interactive/go_maxspeed_load";

	//3. conservative
	private static String conservativeSamplingFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/sampling_rate";
	private static String conservativeUpThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/up_threshold";
	private static String conservativeDownThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/down_threshold";

	/**
	 * Number of CPUs exposing a cpufreq directory, set by init. It is not kept up to date
	 * afterwards.
	 */
	public int cpu_count;
	/**
	 * Stays 0 until getMaxCPUCount runs. The script builders test max_cpu_count > 1 directly, so
	 * before that they take the single-CPU path.
	 */
	public static int max_cpu_count = 0; //maximum supported cpu count
	/**
	 * Timestamps and cached values behind the one-second reuse window of getLoad, getTemperature
	 * and getFrequency.
	 */
	private static long last_load_measure;
	private static int cpu_load;
	private static long last_temp_measure = 0;
	private static int cpu_temp;
	private static long last_freq_measure = 0;
	private static int cpu_frequency;
	/**
	 * /proc/stat counters from the previous getLoad call. Load is computed from the difference, so
	 * these must persist between calls.
	 */
	public static int previous_total;
	public static int previous_free;
	
	/**
	 * Null means not loaded yet, and the getters then call initialize. After a failed load they
	 * are empty arrays, which stops further automatic reloads.
	 */
	private static String[] governors = null;
	private static int[] frequencies = null;
	/**
	 * Scratch list shared by getAvailableFrequencies, readFromVoltageTable, getVoltageTable and
	 * loadCPUData. Its contents are published to frequencies only at the end of loadCPUData.
	 */
	private static int[] tmpFrequencies = null;
	
	/**
	 * Set by checkOCDeamon. When enabled, governor and frequency reads and writes go to the
	 * daemon's files instead of sysfs.
	 */
	public static boolean ocDeamonEnabled = false;
	public static boolean ocDeamonAvailable = false;
	private static String ocDeamonFolder = "/system/etc/virtuous_oc";
	private static String ocDeamonWakeMaxFreq = "/system/etc/virtuous_oc/wake_max_freq";
	private static String ocDeamonWakeMinFreq = "/system/etc/virtuous_oc/wake_min_freq";
	private static String ocDeamonWakeGovernor = "/system/etc/virtuous_oc/wake_governor";
	private static String ocDeamonSleepMaxFreq = "/system/etc/virtuous_oc/sleep_max_freq";
	private static String ocDeamonSleepMinFreq = "/system/etc/virtuous_oc/sleep_min_freq";
	private static String ocDeamonSleepGovernor = "/system/etc/virtuous_oc/sleep_governor";
	
	/**
	 * Kept for the settings lookups and for the failure toasts shown by the completion handlers.
	 */
	private Context context;
	
	/**
	 * Makes no context and probes nothing. The static helpers use it to reach instance methods and
	 * the instance file arrays.
	 */
	public pmw_cpu_control() {
	}

	/**
	 * With a null context the daemon check is skipped, so ocDeamonEnabled keeps whatever an
	 * earlier instance set.
	 */
	public pmw_cpu_control(Context ctx, boolean init) {
		init(ctx, init);
	}
	
	private void init(Context ctx, boolean init) {
		if (ctx != null) {
			context = ctx;
			checkOCDeamon();
		}
		if (init) {
			cpu_count = getCPUCount();
			getMaxCPUCount();
		}					
	}
	
	/**
	 * Returns the first index from 1 whose cpuN/cpufreq directory is missing. For example, if cpu1
	 * and cpu2 have cpufreq and cpu3 does not, the result is 3. The result is not cached.
	 */
	public int getCPUCount() {
		//let's check over how many cpus we have
		//The first file should be /sys/devices/system/cpu/cpu1/cpufreq
		int i = 1;
		for (; i<MAX_CPUS; i++) {
			File temp = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq");
			if (!temp.exists()) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Unlike getCPUCount, this checks the bare cpuN directory and caches the answer in the static
	 * field, so later calls never rescan.
	 */
	public int getMaxCPUCount() {
		if (max_cpu_count == 0) {
			for (int i = 1; i<MAX_CPUS; i++) {
				File temp = new File("/sys/devices/system/cpu/cpu" + i);
				if (!temp.exists()) {
					max_cpu_count = i;
					return i;
				}
			}
			max_cpu_count = 1;
		}
		return max_cpu_count;
	}

	/**
	 * Each list is filled once. If a read fails, the lines read before the error stay and the list
	 * is not refilled on later calls, since it is no longer empty.
	 */
	public void updateCPUInfo() {
		if (info.size() == 0) {
			try {
				BufferedReader in_file = new BufferedReader(new FileReader("/proc/cpuinfo"), 100);
				String buffer;
				while (true) {
					buffer = in_file.readLine();
					if (buffer == null)
						break;
					info.add(buffer);
				}
				in_file.close();
				in_file = null;
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to get cpu information:" + e.getMessage());
			}
		}
		if (version.size() == 0) {
			try {
				BufferedReader in_file = new BufferedReader(new FileReader("/proc/version"), 100);
				String buffer;
				while (true) {
					buffer = in_file.readLine();
					if (buffer == null)
						break;
					version.add(buffer);
				}
				in_file.close();
				in_file = null;
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to get version information:" + e.getMessage());
			}
		}
	}

	/**
	 * Computes overall CPU load from the first /proc/stat line. total sums every counter, free is
	 * idle plus iowait (fields 4 and 5), and load is the busy share of the change since the last
	 * call. Example: the previous call saw total 1000 and free 800, and this one sees 1200 and
	 * 950. That gives a busy delta of 50 over 200, so the load is 25. Calls within a second return
	 * the cached value, and any failure reports 0.
	 */
	public int getLoad() {
		long new_last_measure = new Date().getTime();
		long since = new_last_measure - last_load_measure;
		if (since < MAX_DATA_AGE)
			return cpu_load;
		
		//set up the time of our last measurement
		last_load_measure = new_last_measure;

		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/stat"), 20);
			String buffer = in_file.readLine();
			in_file.close();
			// The " +" pattern absorbs the double space after the "cpu" label, so the counters
			// start at index 1.
			String[] split = buffer.split(" +");
			int N = split.length;
			int total = 0;
			for (int i = 1; i<N; i++) 
				total += Integer.parseInt(split[i]);
			
			int free = 0;
			free += Integer.parseInt(split[4]);
			free += Integer.parseInt(split[5]);

			int total_diff = total - previous_total;
			int free_diff = free - previous_free;
			
			cpu_load = (int)((total_diff - free_diff) * 100.0f / total_diff);

			previous_total = total;
			previous_free = free;
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to get cpu information:" + e.getMessage());
			cpu_load = 0;
		} catch (Error ee) {
			Log.e("process_monitor_widget", "Error getting cpu information:" + ee.getMessage());
			cpu_load = 0;
		}
		return cpu_load;
	}
	
	//
	// Methods analyzing/setting CPU GOVERNORS
	//
	public String[] getGovernors() {
		if (governors == null)
			initialize();
		return governors;
	}
	
	public int[] getFrequencies() {
		if (frequencies == null)
			initialize();
		return frequencies;
	}
	
	/**
	 * Reads the daemon's wake governor when it is enabled, otherwise cpu0's governor. On failure
	 * it requests a chmod and returns "". setAtBoot compares this value with equals, so "" selects
	 * no tunables script.
	 */
	public String getGovernor() {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader(ocDeamonEnabled?ocDeamonWakeGovernor:governorFile), 500);
			String buffer = in_file.readLine();
			in_file.close();
			in_file = null;
			return buffer;
		} catch (FileNotFoundException e) {
			cpuChMod(0);
			Log.e("process_monitor_widget", "Cannot find governor file");
		} catch (IOException e) {
			cpuChMod(0);
			Log.e("process_monitor_widget", "Cannot load governor file");
		}
		return "";
	}
	
	public void setGovernor(String gov) {
		String cmd = getSetGovernorScript(gov);
		pmw_command_runner runner = new pmw_command_runner(cmd, null, true, null, false, true);
		runner = null;

	}

	/**
	 * Writes the daemon's sleep governor file whatever ocDeamonEnabled says, remounting /system
	 * read-write only for the write.
	 */
	public void setSleepGovernor(String gov) {
		String after = "echo " + gov + " > " + ocDeamonSleepGovernor + "\n";
		pmw_command_runner runner = new pmw_command_runner("mount -o remount,rw /dev/block/mtdblock3 /system\n" + after + "mount -o remount,ro /dev/block/mtdblock3 /system\n", null, true, null, false, true);
		runner = null;
	}
	
	public void setOnDemand(int sampling, int up_threshold, int powersave) {
		String script = getOnDemandScript(sampling, up_threshold, powersave);
		pmw_command_runner runner = new pmw_command_runner(script, null, true, null, false, true);
		runner = null;
	}

	/**
	 * A zero argument means "leave unchanged" and produces no echo, so all zeros give an empty
	 * script. When the per-CPU ondemand directory is missing, "/cpu0" is removed to reach the
	 * global one: .../cpu/cpu0/cpufreq/ondemand/sampling_rate becomes
	 * .../cpu/cpufreq/ondemand/sampling_rate.
	 */
	private String getOnDemandScript(int sampling, int up_threshold, int powersave) {
		File testFile = new File(onDemandSamplingFile);
		String resultString;
		
		if (testFile.exists()) {
			StringBuilder result = new StringBuilder();
			if (sampling != 0)
				result.append("echo " + sampling + " > " + onDemandSamplingFile + "\n");
			if (up_threshold != 0)
				result.append("echo " + up_threshold + " > " + onDemandUpThresholdFile + "\n");
			if (powersave != 0)
				result.append("echo " + powersave + " > " + onDemandPowerSaveFile + "\n");
			resultString = result.toString();
		}
		else {
			StringBuilder result = new StringBuilder();
			if (sampling != 0)
				result.append("echo " + sampling + " > " + onDemandSamplingFile.replace("/cpu0", "") + "\n");
			if (up_threshold != 0)
				result.append("echo " + up_threshold + " > " + onDemandUpThresholdFile.replace("/cpu0", "") + "\n");
			if (powersave != 0)
				result.append("echo " + powersave + " > " + onDemandPowerSaveFile.replace("/cpu0", "") + "\n");
			resultString = result.toString();
		}
		return resultString;
	}
	
	public void setInteractive(int sampling, int max_load) {
		String script = getInteractiveScript(sampling, max_load);
		pmw_command_runner runner = new pmw_command_runner(script, null, true, null, false, true);
		runner = null;
	}
	
	/**
	 * Interactive tunables exist only at the global cpufreq path, so there is no per-CPU fan-out.
	 * Zeros are skipped as in the ondemand script.
	 */
	private String getInteractiveScript(int sampling, int max_load) {
		StringBuilder result = new StringBuilder();
		if (sampling != 0)
			result.append("echo " + sampling + " > " + interactiveSamplingFile + "\n");
		if (max_load != 0)
			result.append("echo " + max_load + " > " + interactiveGoMaxFile + "\n");
		return result.toString();
	}

	public void setConservative(int sampling, int up_threshold, int down_threshold) {
		String script = getConservativeScript(sampling, up_threshold, down_threshold);
		pmw_command_runner runner = new pmw_command_runner(script, null, true, null, false, true);
		runner = null;
	}

	/**
	 * On multi-CPU systems this writes cpu0 and then every other CPU's conservative directory,
	 * skipping zero values. The single-CPU branch writes all three values, zeros included.
	 */
	private String getConservativeScript(int sampling, int up_threshold, int down_threshold) {
		if (max_cpu_count > 1) {
			StringBuilder result = new StringBuilder();
			if (sampling != 0)
				result.append("echo " + sampling + " > " + conservativeSamplingFile + "\n");
			if (up_threshold != 0)
				result.append("echo " + up_threshold + " > " + conservativeUpThresholdFile + "\n");
			if (down_threshold != 0)
				result.append("echo " + down_threshold + " > " + conservativeDownThresholdFile + "\n");
			for (int i = 1; i < max_cpu_count; i++) {
				if (sampling != 0)
					result.append("echo " + sampling + " > " + conservativeSamplingFile.replace("cpu0", "cpu" + i) + "\n");
				if (up_threshold != 0)
					result.append("echo " + up_threshold + " > " + conservativeUpThresholdFile.replace("cpu0", "cpu" + i) + "\n");
				if (down_threshold != 0)
					result.append("echo " + down_threshold + " > " + conservativeDownThresholdFile.replace("cpu0", "cpu" + i) + "\n");
			}
			return result.toString();
		}
		else {
			String command1 = "echo " + sampling + " > " + conservativeSamplingFile + "\n";
			String command2 = "echo " + up_threshold + " > " + conservativeUpThresholdFile + "\n";
			String command3 = "echo " + down_threshold + " > " + conservativeDownThresholdFile + "\n";
			return command1+command2+command3;
		}
	}
	
	/**
	 * Returns the value exactly as the file holds it, which is kHz for sysfs cpufreq. Any missing
	 * file, read error or parse error returns 0.
	 */
	public int getMaxFrequency () {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader(ocDeamonEnabled?ocDeamonWakeMaxFreq:maxFrequencyFile), 20);
			String buffer = in_file.readLine();
			in_file.close();
			in_file = null;
			return Integer.parseInt(buffer);
		} catch (FileNotFoundException e) {
			Log.e("process_monitor_widget", "Cannot find max frequency file");
		} catch (IOException e) {
			Log.e("process_monitor_widget", "Cannot load max frequency file");
		} catch (NumberFormatException e) {
			Log.e("process_monitor_widget", "Cannot parse max frequency file");
		}
		return 0;
	}
	
	public void setSleepMaxFreq(int frequency) {
		String after = "echo " + frequency + " > " + ocDeamonSleepMaxFreq + "\n";
		pmw_command_runner runner = new pmw_command_runner("mount -o remount,rw /dev/block/mtdblock3 /system\n" + after + "mount -o remount,ro /dev/block/mtdblock3 /system\n", null, true, null, false, true);
		runner = null;

	}
	
	/**
	 * In daemon mode only the wake max file changes, with /system remounted around it. Otherwise
	 * each CPU's scaling_max_freq is made writable and then written, cpu0 first.
	 */
	public void setMaxFrequency(int frequency) {
		if (ocDeamonEnabled) {
			String after = "echo " + frequency + " > " + ocDeamonWakeMaxFreq + "\n";
			pmw_command_runner runner = new pmw_command_runner("mount -o remount,rw /dev/block/mtdblock3 /system\n" + after + "mount -o remount,ro /dev/block/mtdblock3 /system\n", null, true, null, false, true);
			runner = null;
		} else {
			StringBuilder result = new StringBuilder();
			if (max_cpu_count > 1) {
				result.append("chmod 666 " + maxFrequencyFile + "\n");
				result.append("echo " + frequency + " > " + maxFrequencyFile + "\n");
				for (int i = 1; i < max_cpu_count; i++) {
					String file = maxFrequencyFile.replace("cpu0", "cpu" + i);
					result.append("chmod 666 " + file + "\n");
					result.append("echo " + frequency + " > " + file + "\n");
				}
				pmw_command_runner runner = new pmw_command_runner(result.toString(), null, true, null, false, false);
				runner = null;
			}
			else {
				// The single-CPU command has no chmod and no trailing newline, so it relies on the
				// file already being writable.
				pmw_command_runner runner = new pmw_command_runner("echo " + frequency + " > " + maxFrequencyFile, null, true, null, false, false);
				runner = null;
			}
		}
	}
	
	/**
	 * Mirrors getMaxFrequency, including returning 0 on any failure.
	 */
	public int getMinFrequency() {
		String theFile;
		if (ocDeamonEnabled)
			theFile = ocDeamonWakeMinFreq;
		else
			theFile = minFrequencyFile;
			
		try {
			BufferedReader in_file = new BufferedReader(new FileReader(theFile), 20);
			String buffer = in_file.readLine();
			in_file.close();
			in_file = null;
			return Integer.parseInt(buffer);
		} catch (FileNotFoundException e) {
			Log.e("process_monitor_widget", "Cannot find min frequency file");
		} catch (IOException e) {
			Log.e("process_monitor_widget", "Cannot load min frequency file");
		} catch (NumberFormatException e) {
			Log.e("process_monitor_widget", "Cannot parse min frequency file");
		}
		return 0;
	}
	
	/**
	 * In daemon mode the minimum is written to both the wake and sleep files in one root command,
	 * whereas setMaxFrequency touches only the wake file.
	 */
	public void setMinFrequency(int frequency) {
		if (ocDeamonEnabled) {
			String before = "echo " + frequency + " > " + ocDeamonWakeMinFreq + "\n";
			String after  = "echo " + frequency + " > " + ocDeamonSleepMinFreq + "\n";
			pmw_command_runner runner = new pmw_command_runner("mount -o remount,rw /dev/block/mtdblock3 /system\n" + before + after + "mount -o remount,ro /dev/block/mtdblock3 /system\n", null, true, null, false, true);
			runner = null;
		} else {
			StringBuilder result = new StringBuilder();
			if (max_cpu_count > 1) {
				result.append("chmod 666 " + minFrequencyFile + "\n");
				result.append("echo " + frequency + " > " + minFrequencyFile + "\n");
				for (int i = 1; i < max_cpu_count; i++) {
					String file = minFrequencyFile.replace("cpu0", "cpu" + i);
					result.append("chmod 666 " + file + "\n");
					result.append("echo " + frequency + " > " + file + "\n");
				}
				pmw_command_runner runner = new pmw_command_runner(result.toString(), null, true, null, false, false);
				runner = null;
			}
			else {
				pmw_command_runner runner = new pmw_command_runner("echo " + frequency + " > " + minFrequencyFile, null, true, null, false, false);
				runner = null;
			}
		}
	}
	
	/**
	 * Returns the listed frequency nearest to desired_freq. On a tie the earlier, lower entry
	 * wins, because only a strictly smaller difference moves the choice. Example: with the list
	 * 245000, 368000, 768000 and a desired value of 500000, the differences are 255000, 132000 and
	 * 268000, so the result is 368000.
	 */
	public int getActualFrequency(int desired_freq) {
		if (frequencies == null)
			initialize();
		
		int diff;
		int nb = 0;
		int[] local_frequencies = frequencies;
		int N = local_frequencies.length;
		int closest = Math.abs(local_frequencies[nb] - desired_freq);
		for (int i=1; i<N; i++) {
			diff = Math.abs(local_frequencies[i] - desired_freq); 
			if (diff < closest) {
				nb = i;
				closest = Math.abs(local_frequencies[nb] - desired_freq);
			}
		}
			
		return local_frequencies[nb];
	}
	
	/**
	 * Relies on the list being ascending: returns the first entry strictly above current_freq. At
	 * or above the top entry the input comes back unchanged.
	 */
	public int getNextFrequency(int current_freq) {
		if (frequencies == null)
			initialize();
		
		int[] local_frequencies = frequencies;
		int N = local_frequencies.length;
		for (int i=0; i<N; i++) {
			if (local_frequencies[i] > current_freq) {
				current_freq = local_frequencies[i];
				break;
			}
		}
		return current_freq;
	}
	
	/**
	 * Finds the first entry from index 1 that is at or above current_freq and returns the entry
	 * before it. With the list 245000, 368000, 768000, an input of 768000 gives 368000 and an
	 * input of 245000 gives 245000. Inputs above the top entry come back unchanged.
	 */
	public int getPreviousFrequency(int current_freq) {
		if (frequencies == null)
			initialize();
		
		int[] local_frequencies = frequencies;
		int N = local_frequencies.length;
		for (int i=1; i<N; i++) {
			if (local_frequencies[i] >= current_freq) {
				current_freq = local_frequencies[i-1];
				break;
			}
		}
		return current_freq;
	}
	
	//
	//Methods analyzing/setting CPU TEMPERATURE 
	//
	public static boolean isTemperatureAvailable() {		
		if (cpu_temp_id == CPU_INFO_UNKNOWN) {
			new pmw_cpu_control().getTemperature();
		}
		//cpu_temp_id will be changed by getTemperature, check again
		if (cpu_temp_id == CPU_INFO_UNAVAILABLE)
			return false;
		
		return true;
	}
	
	public boolean temperatureAvailable() {
		if (cpu_temp_id == CPU_INFO_UNKNOWN) {
			getTemperature();
		}
		//cpu_temp_id will be changed by getTemperature, check again
		if (cpu_temp_id == CPU_INFO_UNAVAILABLE)
			return false;
		
		return true;
	}
	
	//get CPU temperature in Celsius degrees
	public int getTemperature() {
		if (cpu_temp_id == CPU_INFO_UNKNOWN) {
			
			int N = cpu_temp_files.length;
			for (int i = 0; i < N; i++) {
				File f = new File(cpu_temp_files[i]);
				if (!f.exists())
					continue;
				
				try {
					BufferedReader in_file = new BufferedReader(new FileReader(cpu_temp_files[i]), 10);
					String buffer = in_file.readLine();
					in_file.close();
					in_file = null;
					
					//OK, cpu temperature file found 
					cpu_temp_id = i;
					// Index 2 is the thermal_zone1 path that cpuTempModCheck enables. An empty
					// reading there keeps the index and lets the background check decide
					// availability, instead of failing the parse.
					if (i == 2 && buffer.trim().length() == 0) {
						//this is using the last resort method, but the temp file has no data
						//let's check permissions - this option is hardcoded as the third in the temp files
						cpuTempMod();
					}
					else {
						cpu_temp = Integer.parseInt(buffer);
						if (cpu_temp > 1000)
							cpu_temp /= 1000;
						else if (cpu_temp < 0)
							cpu_temp = -cpu_temp;
					}
					// A successful probe returns without setting last_temp_measure, so the next
					// call reads the file again.
					return cpu_temp;
				} catch (Exception e) {
					// For the thermal zone, a read error is treated as a permission or mode
					// problem. The index is kept and the stale cpu_temp is returned while
					// cpuTempMod works. An error on any other file ends the probe as unavailable.
					if (i == 2) {
						//let's check permissions - this option is hardcoded as the third in the temp files
						cpu_temp_id = i;
						cpuTempMod();
						return cpu_temp;
					}
					Log.e("process_monitor_widget", "Failed to get cpu temperature:" + e.getMessage());
					break; //always break at the first file that fails in this case
				}
			}

			cpu_temp_id = CPU_INFO_UNAVAILABLE;
		}
		
		//only update every 1 second
		if (cpu_temp_id >= 0) {
			long new_last_measure = new Date().getTime();
			long since = new_last_measure - last_temp_measure;
			if (since < MAX_DATA_AGE)
				return cpu_temp;

			//set up the time of our last measurement
			last_temp_measure = new_last_measure;

			try {
				BufferedReader in_file = new BufferedReader(new FileReader(cpu_temp_files[cpu_temp_id]), 10);
				String buffer = in_file.readLine();
				in_file.close();
				in_file = null;

				cpu_temp = Integer.parseInt(buffer);
				if (cpu_temp > 1000)
					cpu_temp /= 1000;
				else if (cpu_temp < 0)
					cpu_temp = -cpu_temp;

			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to get cpu temperature:" + e.getMessage());
			}
		}
		return cpu_temp;
	}

	/**
	 * Resolves the saved reset script inside the app data directory, where saveVoltage writes and
	 * resetVoltages runs it.
	 */
	public static String getVoltageResetScriptPath(Context ctx) {
		String resetFilePath = ccc71_levels.newInstance().getDataDir(ctx)  + "/" + resetVoltageScript;
		Log.d("process_monitor_widget", "Reset file: " + resetFilePath);
		return resetFilePath;
	}

	/**
	 * Snapshots the current table as a script, so types without a stock column can later be
	 * restored with resetVoltages.
	 */
	public void createResetVoltageScript(Context ctx) {
		saveVoltage(getVoltageResetScriptPath(ctx));
	}

	/**
	 * Parses the first line of a script from saveVoltage, for example "#! 950 1000 1050".
	 * substring(3) drops the "#! " that getVoltageScript writes before the first value. It needs
	 * voltageTable and cpu_volt_id already probed, and builds a table of the same shape with
	 * frequencies copied from voltageTable. Any failure, including a missing file, logs and
	 * returns null.
	 */
	public int[][] loadVoltageData(String filename) {
		File voltageFile = new File(filename);
		boolean exists = voltageFile.exists();
		
		try {
			if (exists) {
				BufferedReader br = new BufferedReader(new FileReader(voltageFile), 512);
				String firstLine = br.readLine();
				br.close();

				firstLine = firstLine.substring(3);
				
				int[][] table = new int[voltageTable.length][voltageTable[0].length];
				switch (voltageTableTypes[cpu_volt_id]) {
				case STD_Reset:
				case STD_NoReset:
					String[] voltages = ccc71_utils.split(firstLine, ' ');
					// With reversed order the values were saved from the last row back, so value i
					// goes to row N-1-i. For "#! 950 1000 1050", row 2 gets 950 and row 0 gets
					// 1050.
					if (voltageOrderOK) {
						for (int i = 0; i < voltages.length; i++) {
							table[i][0] = voltageTable[i][0];
							table[i][1] = Integer.parseInt(voltages[i]);
						}
					}
					else {
						for (int i = 0; i < voltages.length; i++) {
							table[i][0] = voltageTable[i][0];
							table[voltages.length-i-1][1] = Integer.parseInt(voltages[i]);
						}				
					}
					break;
				case HAVS_NoReset:
					// Each token is a "min/max" pair as written by the HAVS branch of
					// getVoltageScript, and goes into columns 1 and 2.
					String[] voltages_min_max = ccc71_utils.split(firstLine, ' ');
					if (voltageOrderOK) {
						for (int i = 0; i < voltages_min_max.length; i++) {
							String[] min_max = ccc71_utils.split(voltages_min_max[i], '/');
							table[i][0] = voltageTable[i][0];
							table[i][1] = Integer.parseInt(min_max[0]);
							table[i][2] = Integer.parseInt(min_max[1]);
						}
					} else {
						for (int i = 0; i < voltages_min_max.length; i++) {
							String[] min_max = ccc71_utils.split(voltages_min_max[i], '/');
							table[i][0] = voltageTable[i][0];
							table[voltages_min_max.length-i-1][1] = Integer.parseInt(min_max[0]);
							table[voltages_min_max.length-i-1][2] = Integer.parseInt(min_max[1]);
						}
					}
					break;
				case VDD_Multi_NoReset:
					String[] voltages_cpu = ccc71_utils.split(firstLine, '/');
					// One '/' segment per CPU, each holding the rows' voltages: "v1 v2/ v1 v2".
					if (voltageOrderOK) {
						for (int i = 0; i < voltages_cpu.length; i++) {
							String[] values = ccc71_utils.split(voltages_cpu[i], ' ');
							for (int j = 0; j < values.length; j++) {
								table[j][0] = voltageTable[j][0];
								table[j][i+1] = Integer.parseInt(values[j]);
							}
						}
					}
					else {
						for (int i = 0; i < voltages_cpu.length; i++) {
							String[] values = ccc71_utils.split(voltages_cpu[i], ' ');
							for (int j = 0; j < values.length; j++) {
								table[j][0] = voltageTable[j][0];
								table[values.length-j-1][i+1] = Integer.parseInt(values[j]);
							}
						}
					}
					break;
				// The VDD writer saves rows in table order whatever voltageOrderOK says, so this
				// branch reads them straight.
				case VDD_NoReset:
					String[] voltages_std = ccc71_utils.split(firstLine, ' ');
					for (int i = 0; i < voltages_std.length; i++) {
						table[i][0] = voltageTable[i][0];
						table[i][1] = Integer.parseInt(voltages_std[i]);
					}			
					break;
				}
				return table;
			}
		}
		catch (Exception e) {
			Log.d("process_monitor_widget", "Failed loading voltage table", e);
		}
		return null;
	}

	/**
	 * Applies a saved table through setVoltages. Returns false only when the file could not be
	 * parsed.
	 */
	public boolean loadVoltage(String filename) {
		boolean result = false;
		int[][] loadedVoltages = loadVoltageData(filename);
		if (loadedVoltages != null) {
			setVoltages(loadedVoltages);
			result = true;
		}
		return result;
	}

	/**
	 * Writes the current table as a script, creating parent directories first. Passing
	 * voltageTable as the new values means no row falls back, so every current value is saved. On
	 * an IOException the partial file is closed and deleted and false is returned.
	 */
	public boolean saveVoltage(String filename) {
		File saveFile = new File(filename);
		saveFile.getParentFile().mkdirs();
		getVoltageTable(false);
		String script = getVoltageScript(voltageTable);
		BufferedWriter bw = null; 
		boolean done = false;
		try {
			bw = new BufferedWriter(new FileWriter(saveFile), 256);
			bw.write(script);
			bw.close();
			done = true;
		} catch (IOException e) {
		} finally {
			if (!done && bw != null) { 
				try {
					bw.close();
				} catch (IOException e1) {
				}
				saveFile.delete();
			}
		}				
		return done;
	}

	/**
	 * True only for STD_Reset tables, whose stock column lets voltages be reset without a saved
	 * script.
	 */
	public static boolean canResetResetVoltage() {
		boolean result = false;
		if (isVoltageAvailable()) {
			new pmw_cpu_control().getVoltageTable(false);
			if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) {
				result = true;
			}
		}
		return result;
	}

	public static void clearResetVoltage(Context ctx) {
		File resetFile = new File(getVoltageResetScriptPath(ctx));
		resetFile.delete();
	}

	/**
	 * STD_Reset tables can always be reset from their stock column. Other types depend on the
	 * saved reset script existing in the data directory.
	 */
	public static boolean isResetVoltageAvailable(Context ctx) {
		boolean result = false;
		if (isVoltageAvailable()) {
			new pmw_cpu_control().getVoltageTable(false);
			if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) {
				result = true;
			}
			else {
				File resetFile = new File(getVoltageResetScriptPath(ctx));
				result = resetFile.exists();
			}
		}
		return result;
	}

	//return true if voltage interface is available
	public static boolean isVoltageAvailable() {
		boolean result = false;
		if (isFrequencyAvailable()) {
			new pmw_cpu_control().getVoltageTable(false);
			if (cpu_volt_id >= 0)
				result = true;			
		}
		return result;
	}
	
	public boolean voltageAvailable() {
		boolean result = false;
		if (isFrequencyAvailable()) {
			getVoltageTable(false);
			if (cpu_volt_id >= 0)
				result = true;			
		}
		return result;
	}

	public static boolean isMultiCPUVoltage() {
		return (isVoltageAvailable() && voltageTableTypes[cpu_volt_id] == UVTypes.VDD_Multi_NoReset);
	}

	public static boolean isHAVSVoltage() {
		return (isVoltageAvailable() && voltageTableTypes[cpu_volt_id] == UVTypes.HAVS_NoReset);
	}

	/**
	 * Returns the shared cached array itself. A caller writing into it changes the table every
	 * other caller sees.
	 */
	public int[][] getVoltages(boolean _recompute) {
		if (voltageTable == null)
			getVoltageTable(_recompute);
		
		return voltageTable;
	}
	
	/**
	 * Returns a deep copy, re-probing the hardware if no table is cached. Null means no table or a
	 * table with no rows.
	 */
	public int[][] getCurrentVoltages() {
		if (voltageTable == null)
			getVoltageTable(true);
		if (voltageTable != null) {
			int N = voltageTable.length;
			if (N != 0) {
				int M = voltageTable[0].length;
				int[][] copy = new int[N][M];
				for (int i = 0; i < N; i++) {
					for (int j = 0; j < M; j++) {
						copy[i][j] = voltageTable[i][j];
					}
				}
				return copy;
			}
		}
		return null;
	}
	
	/**
	 * Builds the command text that applies newVoltages. A row whose frequency or voltage is 0
	 * keeps the value currently in voltageTable. The first line is "#!" followed by the values
	 * that were applied, which loadVoltageData reads back. Any exception is swallowed and the text
	 * built so far is returned behind that line.
	 */
	private String getVoltageScript(int[][] newVoltages) {
		if (voltageTable == null)
			getVoltageTable(false);
		
		StringBuilder initialComment = new StringBuilder("#!");
		StringBuilder result = new StringBuilder();
		
		try {
			int N = newVoltages.length;
			String volt_table;
			int cpuVoltId = cpu_volt_id;
			volt_table = voltageOutputTableFiles[cpuVoltId];
			switch (voltageTableTypes[cpuVoltId]) {
			case STD_Reset:
				//let's reset the available table and update only the values with voltages
				//we must be careful by doing several passes, if we know the table order is
				//OK or not
				result.append("echo \"");
				// The kernel takes offsets below stock here, so each entry is stock minus the new
				// value. For example, stock 1200 and new 1100 write 100, and a row kept at its
				// current value writes stock minus current.
				for (int i = 0; i < cpu_volt_fake_data; i++) {
					result.append("0 ");
				}
				if (voltageOrderOK) {
					for (int i = 0; i < N; i++) {
						if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
							initialComment.append(" " + voltageTable[i][1]);
							result.append((voltageTable[i][2]-voltageTable[i][1])+" ");
						}
						else {
							initialComment.append(" " + newVoltages[i][1]);
							result.append((voltageTable[i][2]-newVoltages[i][1])+" ");
						}
					}
				}
				else {
					for (int i = N-1; i >= 0; i--) {
						if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
							initialComment.append(" " + voltageTable[i][1]);
							result.append((voltageTable[i][2]-voltageTable[i][1])+" ");
						}
						else {
							initialComment.append(" " + newVoltages[i][1]);
							result.append((voltageTable[i][2]-newVoltages[i][1])+" ");
						}
					}
				}
				
				// Six trailing zeros are appended only when the fake-data check is on and no
				// leading padding was written.
				if (cpu_volt_fake_data == 0 && cpu_volt_checking_fake_data) {
					result.append("0 0 0 0 0 0"); 
				}
				result.append("\" > ");
				result.append(volt_table+"\n");
				break;
			case STD_NoReset:
				result.append("echo \"");
				if (voltageOrderOK) {
					for (int i = 0; i < N; i++) {
						if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
							initialComment.append(" " + voltageTable[i][1]);
							result.append(voltageTable[i][1]+" ");
						}
						else {
							initialComment.append(" " + newVoltages[i][1]);
							result.append(newVoltages[i][1]+" ");
						}
					}
				}
				else {
					for (int i = N-1; i >= 0; i--) {
						if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
							initialComment.append(" " + voltageTable[i][1]);
							result.append(voltageTable[i][1]+" ");
						}
						else {
							initialComment.append(" " + newVoltages[i][1]);
							result.append(newVoltages[i][1]+" ");
						}
					}
				}
				result.append("\" > ");
				result.append(volt_table+"\n");
				break;
			// Rows with no frequency, or with both min and max zero, are skipped entirely.
			// Otherwise one "freq min max" echo is written, where each zero side is filled from
			// the current table.
			case HAVS_NoReset:
				for (int i = 0; i < N; i++) {
					if (newVoltages[i][0] == 0 || (newVoltages[i][1] == 0 && newVoltages[i][2] == 0)) 
						continue;
					
					result.append("echo \""+newVoltages[i][0]+" ");
					if (newVoltages[i][1] != 0) {
						initialComment.append(" " + newVoltages[i][1]);
						result.append(newVoltages[i][1]);
					}
					else {
						initialComment.append(" " + voltageTable[i][1]);
						result.append(voltageTable[i][1]);
					}
					result.append(" ");
					if (newVoltages[i][2] != 0) {
						initialComment.append("/" + newVoltages[i][2]);
						result.append(newVoltages[i][2]);
					}
					else {
						initialComment.append("/" + voltageTable[i][2]);
						result.append(voltageTable[i][2]);
					}
					result.append("\" > "+volt_table+"\n");
				}
				break;
			// One "freq volt" echo per row to the same file, so the kernel updates one frequency
			// at a time.
			case VDD_NoReset:
				for (int i = 0; i < N; i++) {
					if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
						initialComment.append(" " + voltageTable[i][1]);
						result.append("echo \""+newVoltages[i][0]+" "+voltageTable[i][1]+"\" > "+volt_table+"\n");
					}
					else {
						initialComment.append(" " + newVoltages[i][1]);
						result.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][1]+"\" > "+volt_table+"\n");
					}
				}
				break;
			case VDD_Multi_NoReset:
				for (int i = 0; i < N; i++) {
					if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
						initialComment.append(" " + voltageTable[i][1]);
						result.append("echo \""+newVoltages[i][0]+" "+voltageTable[i][1]+"\" > "+volt_table+"\n");
					}
					else {
						initialComment.append(" " + newVoltages[i][1]);
						result.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][1]+"\" > "+volt_table+"\n");
					}
				}
				// Repeats the per-row echoes for each further CPU, using column j+1 and that CPU's
				// path. In the saved line, each CPU's values follow a "/", which loadVoltageData
				// splits on.
				for (int j = 1; j < max_cpu_count; j++) {
					String volt_table2 = volt_table.replace("cpu0", "cpu"+j);
					initialComment.append("/");
					for (int i = 0; i < N; i++) {
						if (newVoltages[i][0] == 0 || newVoltages[i][j+1] == 0) {
							initialComment.append(" " + voltageTable[i][j+1]);
							result.append("echo \""+newVoltages[i][0]+" "+voltageTable[i][j+1]+"\" > "+volt_table2+"\n");
						}
						else {
							initialComment.append(" " + newVoltages[i][j+1]);
							result.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][j+1]+"\" > "+volt_table2+"\n");
						}
					}
				}
				break;
			}
		}
		catch (Exception ex) {
		}
		
		initialComment.append("\n");

		// Putting the values line first makes it the line loadVoltageData reads. It starts with
		// "#", so the shell ignores it when the script runs.
		result.insert(0, initialComment.toString());
		
		return result.toString();
	}
	
	/**
	 * For STD_Reset the reset values are the stock column paired with each frequency. Other types
	 * load the saved reset script, which gives null when none was saved or it fails to parse. If
	 * the cached table looks empty it is re-read once before giving up.
	 */
	public int[][] getResetVoltages(Context ctx) {
		int[][] result;
		if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) {
			if (voltageTable.length == 0 || voltageTable[0].length < 2) {
				Log.w("process_monitor_widget", "STD_Reset table incoherent: no reset data stored, reading again");
				getVoltageTable(true);
				if (voltageTable.length == 0 || voltageTable[0].length < 2) {
					return null;
				}
			}
			result = new int[voltageTable.length][2];
			int N = voltageTable.length;
			for (int i = 0; i < N; i++) {
				result[i][0] = voltageTable[i][0];
				result[i][1] = voltageTable[i][2];
			}
		}
		else {
			result = loadVoltageData(getVoltageResetScriptPath(ctx));
		}
		return result;
	}

	/**
	 * For STD_Reset this applies the stock column as new values. Otherwise it runs the saved
	 * script with sh, re-reads the hardware table and re-applies what was read. The result is a
	 * copy of the table read back after applying.
	 */
	public int[][] resetVoltages(Context ctx) {
		if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) {
			if (voltageTable.length == 0 || voltageTable[0].length < 2) {
				Log.w("process_monitor_widget", "STD_Reset table incoherent: no reset data stored, reading again");
				getVoltageTable(true);
				if (voltageTable.length == 0 || voltageTable[0].length < 2) {
					return getCurrentVoltages();
				}
			}
			int[][] newVoltages = new int[voltageTable.length][2];
			int N = voltageTable.length;
			for (int i = 0; i < N; i++) {
				newVoltages[i][0] = voltageTable[i][0];
				newVoltages[i][1] = voltageTable[i][2];
			}
			return setVoltages(newVoltages);
		}
		else {
			pmw_command_runner runner = new pmw_command_runner("sh " + getVoltageResetScriptPath(ctx), null, true, null, false, true);
			runner = null;
			getVoltageTable(true);
			return setVoltages(voltageTable);
		}
	}

	/**
	 * Runs the generated script and then forces a re-probe, so the returned copy reflects what the
	 * kernel reports rather than what was requested.
	 */
	public int[][] setVoltages(int[][] newVoltages) {
		String cmd = getVoltageScript(newVoltages);
		if (cmd.length() != 0) {			
			Log.w("process_monitor_widget", "Running voltage command: " + cmd);
			pmw_command_runner runner = new pmw_command_runner(cmd, null, true, null, false, false);
			runner = null;
		}
		getVoltageTable(true);
		return getCurrentVoltages();
	}

	/**
	 * Holds the class lock so concurrent probes do not interleave over voltageTable and
	 * tmpFrequencies. Cached results are reused unless _recompute is set. Otherwise each voltage
	 * file is tried in order, and the first one that reads fully wins. This overwrites
	 * tmpFrequencies, which loadCPUData relies on or restores.
	 */
	private void getVoltageTable(boolean _recompute) {
		synchronized (pmw_cpu_control.class) {
		
			if (cpu_volt_id != CPU_INFO_UNKNOWN && !_recompute)
				return;
		
			// Set before the loop so that, if every file is missing or unreadable, the probe ends
			// as unavailable.
			cpu_volt_id = CPU_INFO_UNAVAILABLE;
			int N = voltageTableFiles.length;
			for (int i = 0; i < N; i++) {
				File f = new File(voltageTableFiles[i]);
				if (!f.exists())
					continue;
			
				try {
					tmpFrequencies = null;
					readFromVoltageTable(f, true);
					cpu_volt_id = i;
				
					// Multi-CPU tables read each further CPU's file into its own column. HAVS
					// tables are normalised so that column 1 is the lower voltage.
					if (voltageTableTypes[cpu_volt_id] == UVTypes.VDD_Multi_NoReset) {
						for (int j = 1; j < max_cpu_count; j++) {
							f = new File(voltageTableFiles[i].replace("cpu0","cpu"+j));
							readExtraVoltageTable(f, j);
						}
					}
					else if (voltageTableTypes[cpu_volt_id] == UVTypes.HAVS_NoReset) {
						// Only the first row is checked, and its result swaps every row. For
						// example, [1000000, 1250, 1150] becomes [1000000, 1150, 1250].
						if (voltageTable.length != 0 && voltageTable[0][1] > voltageTable[0][2]) {
							//reverse values expected
							Log.w("process_monitor_widget", "HAVS: Reverting min/max");
							int M = voltageTable.length;
							for (int j = 0; j < M; j++) {
								int tmp = voltageTable[j][1];
								voltageTable[j][1] = voltageTable[j][2];
								voltageTable[j][2] = tmp;
							}
						}
					}
				} catch (FileNotFoundException e) {
					tmpFrequencies = null;
					if (pmw_command_runner.root_available) {
						Log.d("process_monitor_widget", "Changing permissions on file " + f.getPath());
						cpuVoltageChMod(f.getPath());
						// Returns with the probe still unavailable. cpuVoltageChMod re-probes
						// after the chmod, on a background thread when called from the UI thread.
						return;
					}
					Log.e("process_monitor_widget", "Failed to read voltage table: " + f.getPath() + ": " + e);
				} catch (Exception e) {
					tmpFrequencies = null;
					Log.e("process_monitor_widget", "Failed to load voltage table from " + f.getPath() + ": " + e);
				}
			
				//stop at the first table that could be read
				if (tmpFrequencies != null)
					return;
			}
		}
	}
	
	//
	//Methods analyzing/setting CPU FREQUENCY
	//
	public static boolean isFrequencyAvailable() {
		// cpu_freq_files is an instance field, so the static form probes through a throwaway
		// instance.
		if (cpu_freq_id == CPU_INFO_UNKNOWN) {
			new pmw_cpu_control().getFrequency(0);
		}
		//cpu_freq_id will be changed by getFrequency, check again
		if (cpu_freq_id == CPU_INFO_UNAVAILABLE)
			return false;
		
		return true;
	}

	//is cpu frequency available?
	public boolean frequencyAvailable() {
		if (cpu_freq_id == CPU_INFO_UNKNOWN) {
			getFrequency(0);
		}
		//cpu_freq_id will be changed by getFrequency, check again
		if (cpu_freq_id == CPU_INFO_UNAVAILABLE)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the current frequency of CPU id in kHz. The first call probes cpu_freq_files in
	 * order, using the path for this id. A missing-permission error with root keeps the index and
	 * requests a chmod. Later reads reuse the cached value within a second only for id 0. Every
	 * read updates the shared cpu_frequency and timestamp, so reading CPU 2 also becomes CPU 0's
	 * cached value for the next second.
	 */
	public int getFrequency(int id) {
		if (cpu_freq_id == CPU_INFO_UNKNOWN) {
			int N = cpu_freq_files.length;
			for (int i = 0; i < N; i++) {
				File f = new File(id==0?cpu_freq_files[i]:cpu_freq_files[i].replace("cpu0", "cpu" + id)); 
				if (!f.exists())
					continue;
				
				try {
					BufferedReader in_file = new BufferedReader(new FileReader(f), 20);
					String buffer = in_file.readLine();
					in_file.close();
					in_file = null;

					//OK, cpu frequency file found 
					cpu_freq_id = i;
					cpu_frequency = Integer.parseInt(buffer);
					return cpu_frequency;
				}
				catch (FileNotFoundException ffe) {
					//OK, cpu frequency file found 
					cpu_freq_id = i;
					//let's check permissions
					if (pmw_command_runner.root_available) {
						cpuChMod(id);
						return cpu_frequency;
					}
					break;
				}
				catch (Exception e) {
					Log.e("process_monitor_widget", "Failed to get cpu frequency:"+e);
					break;
				}
			}

			cpu_freq_id = CPU_INFO_UNAVAILABLE;
		}
		
		if (cpu_freq_id >= 0) {
			long new_last_measure = new Date().getTime();
			long since = new_last_measure - last_freq_measure;
			if (since < MAX_DATA_AGE && id == 0)
				return cpu_frequency;

			//set up the time of our last measurement
			last_freq_measure = new_last_measure;

			// A missing file for a non-zero id returns 0 rather than the cached value.
			if (cpu_freq_id < cpu_freq_files.length) {
				String fileName = id==0?cpu_freq_files[cpu_freq_id]:cpu_freq_files[cpu_freq_id].replace("cpu0", "cpu"+id);
				File freqFile = new File(fileName);
				try {
					if (freqFile.exists()) {
						BufferedReader in_file = new BufferedReader(new FileReader(fileName), 20);
						String buffer = in_file.readLine();
						in_file.close();

						cpu_frequency = Integer.parseInt(buffer);
						return cpu_frequency;
					}
					return 0;
				}
				catch (FileNotFoundException fileErr) {
					// Requests a chmod only when the file still exists, and returns the previous
					// reading meanwhile.
					if (pmw_command_runner.root_available && freqFile.exists()) {
						cpuChMod(id);
						return cpu_frequency;
					}
				} catch (Exception e) {
					Log.e("process_monitor_widget", "Failed to get cpu frequency:" + e.getMessage());
				}
			}
		}

		return cpu_frequency;
	}

	/**
	 * Reads the shared cpu_frequency from the latest getFrequency call, whatever CPU that was.
	 * Example: min 245000, max 1000000 and current 622500 give 377500*100/755000 = 50. Equal
	 * bounds, including both 0, report 100.
	 */
	public int getFrequencyPercent(int cpu) {
		if (max_frequency == 0)
			updateMinMaxFreq();
		return (max_frequency-min_frequency)!=0?(cpu_frequency-min_frequency)*100/(max_frequency-min_frequency):100;
	}
	
	public static boolean isTimeInStateAvailable () {
		File f = new File(timeInStateFile);
		return f.exists();
	}
	
	/**
	 * Availability is checked on cpu0's file, but the read uses CPU id's file, so a missing
	 * per-CPU file ends in the catch and returns null. Entries are [freq, time] pairs inserted in
	 * ascending frequency, and lines without exactly two fields are ignored.
	 */
	public ArrayList<int[]> getTimeInState(int id) {
		boolean timeInStateAvailable = isTimeInStateAvailable();
		try {
			if (timeInStateAvailable) {
				ArrayList<int[]> results = new ArrayList<int[]>();

				BufferedReader in_file = new BufferedReader(new FileReader(timeInStateFile.replace("cpu0", "cpu" + id)), 256);
				String buffer;
				while (true) {
					buffer = in_file.readLine();
					if (buffer == null)
						break;
					
					String[] values = buffer.split(" +");
					if (values.length == 2) {
						int freq = Integer.parseInt(values[0]);
						int time = Integer.parseInt(values[1]);
						
						int insert_here = 0;
						while (results.size() > insert_here && results.get(insert_here)[0] < freq)
							insert_here++;
						
						results.add(insert_here, new int[] {freq, time});
					}
				}
				in_file.close();
				in_file = null;
				
				return results;
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	//
	//Methods for controlling "run at boot" feature
	//
	public void resetAtBoot(Context ctx) {
		context = ctx;
		
		String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
		cmd += "rm " + cpuScript + "\n";
		cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
		
		Handler resetAtBootCompleted = null;
		try {
			resetAtBootCompleted = new Handler() {
				@Override
				public void handleMessage (Message msg) {
					if (context != null) {
						File scriptFile = new File(cpuScript);
						if (msg.what != 0 || scriptFile.exists()) {
							Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					super.handleMessage(msg);
				}
			};
		}
		catch (Exception ex) {
			Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
		}
		pmw_command_runner runner = new pmw_command_runner(cmd, resetAtBootCompleted, true, null, false, true);
		runner = null;
	}

	/**
	 * Same as resetAtBoot, but for the all-CPU online script.
	 */
	public void resetAllCPUAtBoot(Context ctx) {
		context = ctx;
		
		StringBuilder result = new StringBuilder();
		
		result.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
		result.append("rm " + cpuAllScript + "\n");
		result.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		
		Handler resetAllCPUAtBootCompleted = null;
		try {
			resetAllCPUAtBootCompleted = new Handler() {
				@Override
				public void handleMessage (Message msg) {
					if (context != null) {
						File scriptFile = new File(cpuAllScript);
						if (msg.what != 0 || scriptFile.exists()) {
							Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					super.handleMessage(msg);
				}
			};
		}
		catch (Exception ex) {
			Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
		}
		pmw_command_runner runner = new pmw_command_runner(result.toString(), resetAllCPUAtBootCompleted, true, null, false, true);
		runner = null;
	}

	/**
	 * Captures the live governor, its tunables from settings, the min and max frequency and the
	 * cached voltage table into one boot script. The governor name decides which tunables script
	 * is embedded. The script is first written to the app data directory, because /system can only
	 * be written by the root copy that follows.
	 */
	public void setAtBoot(Context ctx) {
		context = ctx;
		
		String gov_script = null;
		String actual_governor = getGovernor();
		int sampling = pmw_settings.getGovSampling(ctx);
		if (actual_governor.equals("ondemand")) {
			int up_threshold = pmw_settings.getGovDemandUp(ctx);
			int powersave = pmw_settings.getGovDemandSave(ctx);
			gov_script = getOnDemandScript(sampling, up_threshold, powersave);
		}
		else if (actual_governor.equals("interactive")) {
			int max_load = pmw_settings.getGovInteractiveMax(ctx);
			gov_script = getInteractiveScript(sampling, max_load);
		}
		else if (actual_governor.equals("conservative")) {
			int up_threshold = pmw_settings.getGovConservativeUp(ctx);
			int down_threshold = pmw_settings.getGovConservativeDown(ctx);
			gov_script = getConservativeScript(sampling, up_threshold, down_threshold);
		}
 
		// getVoltages(false) gives null when no voltage interface was found, and createScript then
		// leaves out the voltage section.
		String script = createScript(getGovernor(),
				getMinFrequency(), getMaxFrequency(),
				getVoltages(false),
				gov_script);
		try {
			File tmpFile = new File(ccc71_levels.newInstance().getDataDir(ctx) + "/99pmw_script.tmp");
			BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile), 256);
			bw.write(script);
			bw.close();
			
			// The copy uses a cp binary provided by installCmdFile, and chmod 777 makes the copied
			// script executable at boot.
			String cp = pmw_command_runner.installCmdFile(ctx, "cp");
			
			String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
			
			su_script += cp + " " + tmpFile.getAbsolutePath() + " " + cpuScript + "\n";
			
			su_script += "rm " + tmpFile.getAbsolutePath() + "\n";

			su_script += "chmod 777 " + cpuScript + "\n";
			
			su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
			
			Handler setAtBootCompleted = null;
			try {
				// Success here is judged only by the script existing afterwards. msg.what is not
				// checked, unlike the other handlers.
				setAtBootCompleted = new Handler() {
					@Override
					public void handleMessage (Message msg) {
						if (context != null) {
							File scriptFile = new File(cpuScript);
							if (!scriptFile.exists()) {
								Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
								toast.show();
							}
						}
						super.handleMessage(msg);
					}
				};			
			}
			catch (Exception ex) {
				Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
			}
			
			pmw_command_runner runner = new pmw_command_runner(su_script, setAtBootCompleted, true, null, false, true);
			runner = null;
		} catch (IOException e) {
			Log.e("process_monitor_widget", "Can't copy script to " + cpuScript);
			Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as setAtBoot, but the staging file comes from File.createTempFile instead of the
	 * data directory. The handler also treats a non-zero msg.what as failure.
	 */
	public void setAllCPUAtBoot(Context ctx) {
		context = ctx;

		String script = createAllCPUScript();
		
		try {
			File tmpFile = File.createTempFile("98pmw_script", ".tmp");
			BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile), 256);
			bw.write(script);
			bw.close();
			
			String cp = pmw_command_runner.installCmdFile(ctx, "cp");
			
			String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
			
			su_script += cp + " " + tmpFile.getAbsolutePath() + " " + cpuAllScript + "\n";
			
			su_script += "rm " + tmpFile.getAbsolutePath() + "\n";
			
			su_script += "chmod 777 " + cpuAllScript + "\n";
			
			su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
			
			Handler setAtBootCompleted = null;
			try {
				setAtBootCompleted = new Handler() {
					@Override
					public void handleMessage (Message msg) {
						if (context != null) {
							File scriptFile = new File(cpuAllScript);
							if (msg.what != 0 || !scriptFile.exists()) {
								Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
								toast.show();
							}
						}
						super.handleMessage(msg);
					}
				};			
			}
			catch (Exception ex) {
				Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
			}
			
			pmw_command_runner runner = new pmw_command_runner(su_script, setAtBootCompleted, true, null, false, true);
			runner = null;
		} catch (IOException e) {
			Log.e("process_monitor_widget", "Can't copy script to " + cpuAllScript);
			Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Brings every CPU online now. With resetGov, the current governor is appended so the script
	 * sets it again on every CPU.
	 */
	public void setAllCPUOnline(boolean resetGov) {
		String script = createAllCPUScript();
		if (resetGov)
			script += getSetGovernorScript(getGovernor());
		
		pmw_command_runner runner = new pmw_command_runner(script, null, true, null, false, true);
		runner = null;
	}
	
	/**
	 * Only makes the online and offline files writable again, undoing the 444 locks from
	 * createAllCPUScript. It writes no values.
	 */
	public void resetAllCPUOnline() {
		StringBuilder result = new StringBuilder();
		
		for (int i=1; i<MAX_CPUS; i++) {
			File temp = new File("/sys/devices/system/cpu/cpu" + i);
			if (!temp.exists()) 
				break;
			
			result.append("chmod 666 /sys/devices/system/cpu/cpu" + i + "/online\n");
		}
		result.append("chmod 666 /sys/devices/system/cpu/online\n");
		result.append("chmod 666 /sys/devices/system/cpu/offline\n");
		
		pmw_command_runner runner = new pmw_command_runner(result.toString(), null, true, null, false, true);
		runner = null;
	}
	
	
	/**
	 * Checks only that the boot script file exists, not what it contains.
	 */
	public boolean isSetAtBoot() {
		File initCacheFile = new File(cpuScript);
		return initCacheFile.exists();
	}

	public boolean isSetAllAtBoot() {
		File initCacheFile = new File(cpuAllScript);
		return initCacheFile.exists();
	}
	
	/**
	 * In daemon mode only the wake governor file changes. Otherwise every CPU's governor file is
	 * made writable and written, and the single-CPU form has no chmod or trailing newline.
	 */
	private String getSetGovernorScript(String gov) {
		if (ocDeamonEnabled) {
			String after = "echo " + gov + " > " + ocDeamonWakeGovernor + "\n";
			return "mount -o remount,rw /dev/block/mtdblock3 /system\n" + after + "mount -o remount,ro /dev/block/mtdblock3 /system\n";
		}
		StringBuilder result = new StringBuilder();
		if (max_cpu_count > 1) {
			result.append("chmod 666 " + governorFile + "\n");
			result.append("echo " + gov + " > " + governorFile + "\n");
			for (int i = 1; i < max_cpu_count; i++) {
				result.append("chmod 666 " + governorFile.replace("cpu0", "cpu" + i) + "\n");
				result.append("echo " + gov + " > " + governorFile.replace("cpu0", "cpu" + i) + "\n");
			}
		}
		else 
			result.append("echo " + gov + " > " + governorFile);
		return result.toString();
	}
	
	/**
	 * The generated script first checks a marker file. If /system/cpu_protection exists, it writes
	 * /system/cpu_failed and exits without applying anything. Otherwise it creates the marker and
	 * applies the settings, so a boot that finds a marker left from an earlier run applies
	 * nothing.
	 */
	private String createScript(String governor, int min, int max, int[][] voltages, String gov_script) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(shCommand);
			sb.append("if [ -e /system/cpu_protection ] ; then\n");
			sb.append("  mount -o remount,rw /dev/block/mtdblock3 /system\n");
			sb.append("  echo failed > /system/cpu_failed\n");
			sb.append("  mount -o remount,ro /dev/block/mtdblock3 /system\n");
			sb.append("  exit\n");
			sb.append("fi\n\n");
			sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
			sb.append("echo applied > /system/cpu_protection\n");
			sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n\n");
			
			// In daemon mode the governor and frequency limits live in the daemon's own files, so
			// the script writes only tunables and voltages.
			if (!ocDeamonEnabled) {
				sb.append("chmod 666 " + governorFile + "\n");
				sb.append("echo \"" + governor + "\" > " + governorFile + "\n");
				
				sb.append("chmod 666 " + maxFrequencyFile + "\n");
				sb.append("echo \"" + max + "\" > " + maxFrequencyFile + "\n");
				
				sb.append("chmod 666 " + minFrequencyFile + "\n");
				sb.append("echo \"" + min + "\" > " + minFrequencyFile + "\n\n");
				
				if (max_cpu_count > 1) {
					for (int i = 1; i < max_cpu_count; i++) {
						sb.append("chmod 666 " + governorFile.replace("cpu0", "cpu" + i) + "\n");
						sb.append("echo \"" + governor + "\" > " + governorFile.replace("cpu0", "cpu" + i) + "\n");
						
						sb.append("chmod 666 " + maxFrequencyFile.replace("cpu0", "cpu" + i) + "\n");
						sb.append("echo \"" + max + "\" > " + maxFrequencyFile.replace("cpu0", "cpu" + i) + "\n");
						
						sb.append("chmod 666 " + minFrequencyFile.replace("cpu0", "cpu" + i) + "\n");
						sb.append("echo \"" + min + "\" > " + minFrequencyFile.replace("cpu0", "cpu" + i) + "\n\n");
					}
				}
			}
			// The tunables are appended after the governor is set, since its sysfs directory
			// exists only once that governor is active.
			if (gov_script != null) {
				sb.append(gov_script);
				sb.append("\n");
			}
			if (voltages != null)
				sb.append(getVoltageScript(voltages));

			return sb.toString();
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
		}
		return null;
	}

	/**
	 * For each cpuN directory found from cpu1 upward, the script writes 1 to its online file and
	 * then locks the file read-only at 444. online_flags starts at "0" and adds "-i" per CPU, so
	 * cpu1 to cpu3 give "0-1-2-3", which is written to the global online file. The offline file is
	 * emptied and locked the same way.
	 */
	private String createAllCPUScript() {
		try {
			StringBuilder result = new StringBuilder();
			result.append(shCommand);
			
			String online_flags = "0";
			for (int i=1; i<MAX_CPUS; i++) {
				File temp = new File("/sys/devices/system/cpu/cpu" + i);
				if (!temp.exists()) 
					break;
				
				result.append("chmod 666 /sys/devices/system/cpu/cpu" + i + "/online\n");
				result.append("echo 1 > /sys/devices/system/cpu/cpu" + i + "/online\n");
				result.append("chmod 444 /sys/devices/system/cpu/cpu" + i + "/online\n");
				online_flags += "-" + i;
			}
			result.append("chmod 666 /sys/devices/system/cpu/online\n");
			result.append("echo " + online_flags + " > /sys/devices/system/cpu/online\n");
			result.append("chmod 444 /sys/devices/system/cpu/online\n");
			result.append("chmod 666 /sys/devices/system/cpu/offline\n");
			result.append("echo \"\" > /sys/devices/system/cpu/offline\n");
			result.append("chmod 444 /sys/devices/system/cpu/offline\n");
			
			return result.toString();

		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
		}
		return null;
	}

	/**
	 * On IOException, the empty arrays mark the data as loaded so the lazy getters stop retrying.
	 * Then each CPU's files get a chmod, and cpuChMod reloads the data once permissions change.
	 */
	public void initialize() {
		try {
			loadCPUData();
		} catch (IOException e) {
			governors = new String[0];
			frequencies = new int[0];
			Log.w("process_monitor_widget", "Cannot load CPU data, trying to change permissions on required files!");
			int N = getMaxCPUCount();
			for (int i=0; i<N; i++)
				cpuChMod(i);
		}
	}

	/**
	 * Parses a space-separated list into tmpFrequencies in ascending order using insertion sort,
	 * with duplicates kept. For example, "1000000 245000 768000" becomes 245000, 768000, 1000000.
	 */
	private void getAvailableFrequencies(String buffer) {
		ArrayList<Integer> freq_list = new ArrayList<Integer>();
		String frequency_strings[] = buffer.split(" "); 
		tmpFrequencies = new int[frequency_strings.length];
		int[] local_frequencies = tmpFrequencies; 
		int N = local_frequencies.length;
		for (int i = 0; i < N; i++) {
			int val = Integer.parseInt(frequency_strings[i]);
			int insert_here = 0;
			while (freq_list.size() > insert_here && freq_list.get(insert_here) < val)
				insert_here++;
 
			freq_list.add(insert_here, val);
		}
		for (int i = 0; i < freq_list.size(); i++) {
			local_frequencies[i] = freq_list.get(i); 
		}
	}
	
	/**
	 * When cpuinfo min and max are equal, min is set to 0 so getFrequencyPercent divides by a
	 * non-zero range. With both at 1000000, a current of 500000 then gives 50.
	 */
	private void updateMinMaxFreq() {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader(cpuMinFreq), 20);
			String buffer = in_file.readLine();
			in_file.close();
			in_file = null;

			min_frequency = Integer.parseInt(buffer);

			in_file = new BufferedReader(new FileReader(cpuMaxFreq), 20);
			buffer = in_file.readLine();
			in_file.close();
			in_file = null;

			max_frequency = Integer.parseInt(buffer);
			if (max_frequency == min_frequency)
				min_frequency = 0;
			
		} catch (FileNotFoundException e) {
			if (pmw_command_runner.root_available)
				cpuChMod(0);
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to get frequency information:" + e.getMessage());
		}
	}

	/**
	 * The daemon counts as available when its folder exists, and as enabled unless the user
	 * setting disables it. Without the folder both flags are cleared.
	 */
	private void checkOCDeamon() {
		File ocDeamon = new File(ocDeamonFolder);
		if (ocDeamon.exists()) {
			ocDeamonAvailable = true;
			ocDeamonEnabled = true;
			if (pmw_settings.getDisableOCDeamon(context)) {
				ocDeamonEnabled = false;
			}
		}
		else {
			ocDeamonAvailable = false;
			ocDeamonEnabled = false;
		}
	}
	
	/**
	 * Sources for the frequency list, in order: scaling_available_frequencies, the voltage table,
	 * time_in_state (read without touching the voltage table), a local list on the sdcard, and
	 * finally 100 MHz steps between cpuinfo min and max. An empty array means none worked.
	 * It holds the class lock, as getVoltageTable does, since both fill the shared tmpFrequencies
	 * and the screens, the boot service and pmw_init load from their own threads.
	 */
	private void loadCPUData() throws IOException {
		synchronized (pmw_cpu_control.class) {

			File f;
		
			f = new File(availableGovernorFile);
			if (f.exists()) {
				BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
				String buffer = in_file.readLine();
				in_file.close();
				in_file = null;
				// split(" ") drops trailing empty strings, so a trailing space in the sysfs line
				// adds no blank governor.
				governors = buffer.split(" ");
			}
			else
				governors = new String[0];
		
			tmpFrequencies = null;
		
			f = new File(availableFrequenciesFile);
			if (f.exists()) {
				BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
				String buffer = in_file.readLine();
				in_file.close();
				in_file = null;
				getAvailableFrequencies(buffer);
				addMinimumFrequencyAsNeeded();
		
				// the voltage probe clears tmpFrequencies: the list read above is kept
				int[] available_frequencies = tmpFrequencies;
				getVoltageTable(false);
				tmpFrequencies = available_frequencies;
			}
			else {
				// When a voltage table is readable, this probe also fills tmpFrequencies from its
				// rows.
				getVoltageTable(false);
				
				if (tmpFrequencies == null) {
					f = new File(timeInStateFile);
					if (f.exists()) {
						try {
							// time_in_state lines are "freq time". With updateVoltageTable false,
							// only the frequency column is taken and voltageTable is left alone.
							readFromVoltageTable(f, false);
						} catch (Exception e) {
							tmpFrequencies = null;
							Log.e("process_monitor_widget", "Failed to load frequency_voltage_table: " + e);
						}
					}
				}

				f = new File(localAvailableFrequenciesFile);
				if (f.exists()) {
					BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
					String buffer = in_file.readLine();
					in_file.close();
					in_file = null;
					getAvailableFrequencies(buffer);
					addMinimumFrequencyAsNeeded();
				}
		
				if (tmpFrequencies == null) {
					try {
						f = new File(cpuMaxFreq);
						if (f.exists()) {
							BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
							int max_freq = Integer.parseInt(in_file.readLine());
							in_file.close();

							f = new File(cpuMinFreq);
							if (f.exists()) {
								BufferedReader in_file1 = new BufferedReader(new FileReader(f), 500);
								int min_freq = Integer.parseInt(in_file1.readLine());
								in_file1.close();

								boolean perfectMatch = false;
								// perfectMatch means max lies exactly on a 100 MHz step from min.
								// For example, min 200000 and max 1000000 give eight steps, so the
								// list is nine entries ending on 1000000 with no extra slot.
								if (max_freq == min_freq + (100000 * ((max_freq - min_freq)/100000)))
									perfectMatch = true;
								// The list is built in 100 MHz steps from min, with an extra last slot
								// forced to max unless max is on a step. With min 245000 and max
								// 1000000 this gives nine entries: 245000, 345000 ... 945000, then 1000000.
								int[] local_frequencies = new int[(perfectMatch?0:1) + (max_freq - min_freq)/100000 + 1];
								tmpFrequencies = local_frequencies;
								int M = local_frequencies.length;
								for (int i=0; i<M; i++) {
									local_frequencies[i] = min_freq + i * 100000;
								}	
								if (!perfectMatch)
									local_frequencies[local_frequencies.length-1] = max_freq;
							
								// Publishes and returns early, skipping the final assignment
								// below.
								frequencies = tmpFrequencies;
							
								return;
							}
						}

						Log.w("process_monitor_widget", "Calculated frequencies from min/max");
					} catch (Exception e) {
						Log.e("process_monitor_widget", "Could not determine frequency steps");
					}
					// An empty array records that no source produced steps. Callers then see zero
					// frequencies instead of triggering another load.
					tmpFrequencies = new int[0];
				}
			}
		
			frequencies = tmpFrequencies;
		}
	}
	
	// Check that the cpuinfo_min_freq is first in the list and add it if not
	private void addMinimumFrequencyAsNeeded() throws IOException {
		// Prepends cpuinfo_min_freq when the sorted list starts elsewhere. For example, 368000,
		// 768000 with min 245000 becomes 245000, 368000, 768000. voltageTable is not extended, so
		// after a voltage read the frequency list can be one entry longer than the table.
		if (tmpFrequencies != null) {
			File f = new File(cpuMinFreq);
			if (f.exists()) {
				BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
				int min_freq = Integer.parseInt(in_file.readLine());
				in_file.close();
				in_file = null;
				if (min_freq != 0 && tmpFrequencies[0] != min_freq) {
					int[] new_frequencies = new int[tmpFrequencies.length+1];
					int N = tmpFrequencies.length;
					new_frequencies[0] = min_freq;
					for (int i = 0; i < N; i++) {
						new_frequencies[i+1] = tmpFrequencies[i];
					}
					tmpFrequencies = new_frequencies;
				}
			}
		}
	}

	/**
	 * Reads frequency/voltage lines into sorted rows, splitting on runs of spaces or dashes that
	 * may follow colons. "1200mhz: 1250 mV" gives 1200000 with 1250 as both stock and current.
	 * "1000000 1200 1150" gives stock 1200 and current 1150. "245000: 950" uses 950 for both. With
	 * updateVoltageTable false, only the frequencies are kept.
	 */
	private void readFromVoltageTable(File file, boolean updateVoltageTable) throws IOException {
		BufferedReader in_file = new BufferedReader(new FileReader(file), 1024);
		ArrayList<Integer> raw_frequencies = new ArrayList<Integer>();
		ArrayList<Integer> stockVoltages = new ArrayList<Integer>();
		ArrayList<Integer> voltages = new ArrayList<Integer>();
		for (;;) {
			String buffer = in_file.readLine();
			if (buffer == null)
				break;
			String buf = buffer.trim();
			if (buf.length() == 0)
				continue;
			String[] tmpValues = buf.trim().split(":*[- ]+");
			if (tmpValues.length > 0) {
				String valStr = tmpValues[0];
				int val;
				if (valStr.endsWith("mhz"))
					val = Integer.parseInt(valStr.substring(0, valStr.length()-3)) * 1000;
				else
					val = Integer.parseInt(valStr.trim());

				int insert_here = 0;
				while (raw_frequencies.size() > insert_here && raw_frequencies.get(insert_here) < val)
					insert_here++;
				raw_frequencies.add(insert_here, val);

				if (updateVoltageTable) {
					// Rows are kept in ascending frequency by insertion. A line after the first
					// that lands at the front clears voltageOrderOK, and the script writers and
					// loadVoltageData then walk the rows in reverse.
					if (insert_here == 0 && raw_frequencies.size() > 1)
						voltageOrderOK = false;
					// A third token other than "mV" is read as the current voltage, with the
					// second as stock.
					if (tmpValues.length >= 3) {
						if (tmpValues[2].equals("mV")) {
							stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
							voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
						}
						else {
							stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
							voltages.add(insert_here, Integer.parseInt(tmpValues[2]));
						}
					}
					else {
						stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
						voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
					}
				}
			}
		}
		in_file.close();
		in_file = null;

		if (updateVoltageTable) {
			// Width is one column per CPU plus the frequency once there are more than two CPUs.
			// Otherwise three columns hold frequency, current and stock.
			if (max_cpu_count > 2) { //one voltage column per cpu
				voltageTable = new int[stockVoltages.size()][max_cpu_count+1];
			}
			else {
				voltageTable = new int[stockVoltages.size()][3];
			}
			int N = voltages.size();
			for (int i = 0; i <  N; i++) {
				voltageTable[i][0] = raw_frequencies.get(i);
				voltageTable[i][1] = voltages.get(i);
				voltageTable[i][2] = stockVoltages.get(i);
			}
		}

		// Only a completed read reaches this point and sets tmpFrequencies, which getVoltageTable
		// uses as its success signal.
		int N = raw_frequencies.size();
		tmpFrequencies = new int[N];
		for (int i = 0; i < N; i++) {
			tmpFrequencies[i] = raw_frequencies.get(i);
		}
		
		//we need to check again that the min frequency is listed
		addMinimumFrequencyAsNeeded();
	}

	/**
	 * Reads another CPU's "freq volt" lines, sorts them the same way and writes the voltages into
	 * column cpu+1 by position. This matches cpu0's rows only when both files list the same
	 * frequencies.
	 */
	private void readExtraVoltageTable(File file, int cpu) throws IOException {
		BufferedReader in_file = new BufferedReader(new FileReader(file), 1024);
		ArrayList<Integer> raw_frequencies = new ArrayList<Integer>();
		ArrayList<Integer> voltages = new ArrayList<Integer>();
		for (;;) {
			String buffer = in_file.readLine();
			if (buffer == null)
				break;
			String buf = buffer.trim();
			if (buf.length() == 0)
				continue;
			String[] tmpValues = buf.split(":* +");
			if (tmpValues.length > 0) {
				int val = Integer.parseInt(tmpValues[0]);

				int insert_here = 0;
				while (raw_frequencies.size() > insert_here && raw_frequencies.get(insert_here) < val)
					insert_here++;
				raw_frequencies.add(insert_here, val);

				voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
			}
		}
		in_file.close();
		in_file = null;

		int N = voltages.size();
		for (int i = 0; i <  N; i++) {
			voltageTable[i][cpu+1] = voltages.get(i);
		}
	}
	
	//
	// The following code changes permissions on the cpufreq files using root
	//
	public void cpuChMod(int id) {
		if (pmw_command_runner.root_available) {
			StringBuilder cmdBuilder = new StringBuilder();	
			if (id == 0) {
				File f = new File(availableGovernorFile);
				if (f.exists())
					cmdBuilder.append("chmod 666 " + availableGovernorFile + "\n");

				File f1 = new File(availableFrequenciesFile);
				if (f1.exists())
					cmdBuilder.append("chmod 666 " + availableFrequenciesFile + "\n");

				File f2 = new File(availableVoltageTable1File);
				if (f2.exists())
					cmdBuilder.append("chmod 666 " + availableVoltageTable1File + "\n");

				File f3 = new File(availableVoltageTable2File);
				if (f3.exists())
					cmdBuilder.append("chmod 666 " + availableVoltageTable2File + "\n");

				if (cpu_freq_id >= 0)
					cmdBuilder.append("chmod 666 " + cpu_freq_files[cpu_freq_id] + "\n");

				File f5 = new File(timeInStateFile);
				if (f5.exists())
					cmdBuilder.append("chmod 666 " + timeInStateFile + "\n");
				
				File f6 = new File(cpuMaxFreq);
				if (f6.exists())
					cmdBuilder.append("chmod 666 " + cpuMaxFreq + "\n");
				
				File f7 = new File(cpuMinFreq);
				if (f7.exists())
					cmdBuilder.append("chmod 666 " + cpuMinFreq + "\n");

				File f8 = new File(governorFile);
				if (f8.exists())
					cmdBuilder.append("chmod 666 " + governorFile + "\n");

				File f9 = new File(maxFrequencyFile);
				if (f9.exists())
					cmdBuilder.append("chmod 666 " + maxFrequencyFile + "\n");

				File f10 = new File(minFrequencyFile);
				if (f10.exists())
					cmdBuilder.append("chmod 666 " + minFrequencyFile + "\n");

			}
			else {
				if (cpu_freq_id >= 0)
					cmdBuilder.append("chmod 666 " + cpu_freq_files[cpu_freq_id].replace("cpu0", "cpu"+id) + "\n");

				File f1 = new File(timeInStateFile.replace("cpu0", "cpu"+id));
				if (f1.exists())
					cmdBuilder.append("chmod 666 " + timeInStateFile.replace("cpu0", "cpu"+id) + "\n");
				
				File f2 = new File(cpuMaxFreq.replace("cpu0", "cpu"+id));
				if (f2.exists())
					cmdBuilder.append("chmod 666 " + cpuMaxFreq.replace("cpu0", "cpu"+id) + "\n");
				
				File f3 = new File(cpuMinFreq.replace("cpu0", "cpu"+id));
				if (f3.exists())
					cmdBuilder.append("chmod 666 " + cpuMinFreq.replace("cpu0", "cpu"+id) + "\n");

				File f4 = new File(governorFile.replace("cpu0", "cpu"+id));
				if (f4.exists())
					cmdBuilder.append("chmod 666 " + governorFile.replace("cpu0", "cpu"+id) + "\n");

				File f5 = new File(maxFrequencyFile.replace("cpu0", "cpu"+id));
				if (f5.exists())
					cmdBuilder.append("chmod 666 " + maxFrequencyFile.replace("cpu0", "cpu"+id) + "\n");

				File f6 = new File(minFrequencyFile.replace("cpu0", "cpu"+id));
				if (f6.exists())
					cmdBuilder.append("chmod 666 " + minFrequencyFile.replace("cpu0", "cpu"+id) + "\n");
			}

			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						cpuChModCheck(cmdBuilder.toString());
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else
				cpuChModCheck(cmdBuilder.toString());
			
		}
	}
	
	/**
	 * After the chmod, this reloads governors and frequencies. If that still fails, both are set
	 * to empty arrays so the getters stop retrying.
	 */
	private void cpuChModCheck(String cmd) {
		pmw_command_runner runner = new pmw_command_runner(cmd, null, true, null, false, false);
		runner = null;

		try {
			loadCPUData();
		} catch (IOException e) {
			//cannot load data, let's drop it all
			governors = new String[0];
			frequencies = new int[0];
			Log.e("process_monitor_widget", "Cannot load CPU data and cannot change file permissions!");
		}  
	}

	/**
	 * Guards against re-entry. getVoltageTable(true) can hit a permission error again and call
	 * back into cpuVoltageChMod, and while this is set that nested check skips its chmod and
	 * reload.
	 */
	boolean voltage_checking = false;
	
	/**
	 * Makes one voltage file world-writable as root and then re-probes the voltage table, off the
	 * UI thread when needed.
	 */
	public void cpuVoltageChMod(final String file) {
		if (pmw_command_runner.root_available) {
			StringBuilder cmdBuilder = new StringBuilder();	

			cmdBuilder.append("chmod 666 " + file + "\n");

			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						cpuVoltageChModCheck(cmdBuilder.toString(), file);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else
				cpuVoltageChModCheck(cmdBuilder.toString(), file);
		}
	}
	
	private void cpuVoltageChModCheck(String cmd, String file) {
		if (!voltage_checking) {
			pmw_command_runner runner = new pmw_command_runner(cmd, null, true, null, false, false);
			runner = null;

			try {
				voltage_checking = true;
				getVoltageTable(true);
				voltage_checking = false;
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Cannot load voltage data and cannot change file permissions!");
			}
		}  
	}

	/**
	 * Runs the thermal-zone fix-up, on a low-priority thread when called from the UI thread.
	 */
	public void cpuTempMod() {
		if (pmw_command_runner.root_available) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Log.d("process_monitor_widget", "Running on main thread, need new thread!...");
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						cpuTempModCheck();
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else
				cpuTempModCheck();
		}
	}
	
	/**
	 * Enables thermal_zone1 and reads its temperature once. An empty or failed read marks
	 * temperature unavailable. A non-empty reading leaves cpu_temp_id at that zone, so the next
	 * getTemperature reads it.
	 */
	public void cpuTempModCheck() {
		//first enable the thermal zone to make sure it is correctly set up
		pmw_command_runner runner = new pmw_command_runner("echo -n enabled > /sys/class/thermal/thermal_zone1/mode", null, true, null, false, false);
		runner = null;
		
		File checkFile = new File("/sys/class/thermal/thermal_zone1/temp");
		//then check again 
		try {
			BufferedReader in_file = new BufferedReader(new FileReader(checkFile), 20);
			String buffer = in_file.readLine();
			in_file.close();
			in_file = null;
			
			if (buffer == null || buffer.length() == 0) {
				cpu_temp_id = CPU_INFO_UNAVAILABLE;
			}
		} catch (IOException e) {
			Log.e("process_monitor_widget", "Cannot load CPU temperature using this kernel!");		
			cpu_temp_id = CPU_INFO_UNAVAILABLE;
		}  
	}

	//The following files are used to read current cpu temperature
	private String[] cpu_temp_files = { 
			"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp", 
			"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
			"/sys/class/thermal/thermal_zone1/temp", 
			"/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
			"/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
			"/sys/devices/platform/tegra_tmon/temp1_input",
			"/sys/kernel/debug/tegra_thermal/temp_tj",
			};
	
	/**
	 * Tried in this order, so scaling_cur_freq wins over cpuinfo_cur_freq when both can be read.
	 * cpu_freq_id indexes this array, and other CPUs are reached by replacing "cpu0".
	 */
	private String[] cpu_freq_files = {
			"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
			"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq",
			};

	/**
	 * Raw lines from /proc/cpuinfo and /proc/version, filled once per instance by updateCPUInfo.
	 */
	public ArrayList<String> info = new ArrayList<String>();
    public ArrayList<String> version = new ArrayList<String>();

}
