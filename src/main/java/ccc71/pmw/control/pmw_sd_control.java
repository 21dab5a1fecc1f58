/*
 * Reads and sets the block read-ahead size, in kilobytes, through a list of sysfs read_ahead_kb
 * files, and builds a boot script that writes one size to each of them. The constructor records in
 * supportedCache whether any listed file exists. getCacheSize reports the smallest value across
 * the existing files, and createScript takes the new size as an Integer.
 */
package ccc71.pmw.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class pmw_sd_control extends pmw_boot_control_param {

	private static String cacheFileScript = "/system/etc/init.d/99pmwsdcache";
	
	//sd cache settings
    private static String[] cacheFiles = new String[] { "/sys/block/mmcblk0/queue/read_ahead_kb", "/sys/block/mmcblk1/queue/read_ahead_kb", "/sys/devices/virtual/bdi/179:0/read_ahead_kb", "/sys/devices/virtual/bdi/179:9/read_ahead_kb", "/sys/devices/virtual/bdi/8:1/read_ahead_kb" };
	
    public boolean supportedCache = false;

	public pmw_sd_control() {
		if (!supportedCache) {
			checkCacheSupport();
		}
	}
	
	private void checkCacheSupport() {

		for (int i=0, N=cacheFiles.length; i<N; i++) {
			File cacheFile = new File(cacheFiles[i]);
			if (cacheFile.exists()) {
				supportedCache = true;
				break;
			}
		}

		if (!supportedCache) {
			Log.w("process_monitor_widget", "Cache file NOT supported");
		}
	}



	/**
	 * For example, files holding 128 and 2048 give 128. Starting from Integer.MAX_VALUE lets any
	 * real value replace it. If no file could be read, that starting value remains and 0 is
	 * returned, which is also the result when unsupported. Unparseable files are logged and
	 * skipped.
	 */
	public int getCacheSize() {
		int csize = 0;
		if (supportedCache) {
			csize = Integer.MAX_VALUE;
			for (int i=0, N=cacheFiles.length; i<N; i++) {
				try {
					File theFile = new File(cacheFiles[i]);
					if (theFile.exists()) {
						BufferedReader br = new BufferedReader(new FileReader(theFile), 10);
						String tmp = br.readLine();
						br.close();
						int c = Integer.parseInt(tmp.trim());
						if (c < csize) {
							csize = c;
						}
					}
				}
				catch (Exception e) {
					Log.e("process_monitor_widget", "Can't read or parse cache file : " + cacheFiles[i]);
				}
			}
			if (csize == Integer.MAX_VALUE) {
				csize = 0;
			}
		}
		return csize;
	}

	public boolean isCacheSupportedRecheck() {
		checkCacheSupport();
		return supportedCache;
	}

	/**
	 * Data that is not an Integer makes the cast throw, and null is returned.
	 */
	@Override
	protected String createScript(Object data) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(shCommand);
			for (int i=0, N=cacheFiles.length; i<N; i++) {
				File target = new File(cacheFiles[i]);
				if (target.exists()) {
					sb.append("chmod 777 " + cacheFiles[i] + "\n");
					sb.append("echo \"" + (Integer)data + "\" > " + cacheFiles[i] + "\n");
				}
			}
			// This uses the same two-pass layout as the first pass: the script writes once, then,
			// if the first listed file is missing at boot, sleeps 60 seconds once and writes again
			// to every file that existed when the script was built.
			for (int i=0, N=cacheFiles.length; i<N; i++) {
				File target = new File(cacheFiles[i]);
				if (target.exists()) {
					//wait for the first device file to appear before writing again
					if (i == 0) {
						sb.append("if [ ! -e " + cacheFiles[i] + " ]\n");
						sb.append("then\n");
						sb.append("sleep 60\n");
						sb.append("fi\n");
					}
					//set the read-ahead cache size
					sb.append("chmod 777 " + cacheFiles[i] + "\n");
					sb.append("echo \"" + (Integer)data + "\" > " + cacheFiles[i] + "\n");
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
		return cacheFileScript;
	}
}
