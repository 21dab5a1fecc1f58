package ccc71.pmw.control;

import android.util.Log;

public class pmw_cache_cleaner extends pmw_boot_control {

  	/**
	 * Builds the boot script that removes leftover apk and tmp files
	 * from the cache and dalvik-cache directories.
	 * 
	 * @return A string with the script, ready to write to the system files.
	 */
	@Override
	protected String createScript() {
		// Any exception leaves target null, so callers get either the whole script or null, never
		// a partial one.
		String target = null;
		
		try {			
			target = shCommand;
			target += "rm -r /cache/*.apk\n";
			target += "rm -r /cache/*.tmp\n";			
			target += "rm -r /data/dalvik-cache/*.apk\n";
			target += "rm -r /data/dalvik-cache/*.tmp\n";		
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
			target = null;
		}
		return target;
	}

	@Override
	protected String getFileScript() {
		return "/system/etc/init.d/99pmwcachecleaner";
	}
}
