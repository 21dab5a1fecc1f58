/*
 * Stops a package's background processes with ActivityManager.killBackgroundProcesses. It returns
 * false instead of throwing when the call fails, for example when the needed permission is
 * missing.
 */
package ccc71.utils.android;

import android.app.ActivityManager;

public class ccc71_killer_froyo extends ccc71_killer {

	public ccc71_killer_froyo(ActivityManager am) {
		super(am);
	}

	public boolean kill_process(String package_name) {
		boolean success = true;
		try {
			activity_manager.killBackgroundProcesses(package_name);
		}
		catch (Exception e) {
			success = false;
		}
		return success;
	}

}
