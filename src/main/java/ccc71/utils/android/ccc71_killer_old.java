/*
 * Stops a package with ActivityManager.restartPackage on levels below API 8, turning any exception
 * into a false result. True only means nothing was thrown.
 */
package ccc71.utils.android;

import android.app.ActivityManager;

public class ccc71_killer_old extends ccc71_killer {

	public ccc71_killer_old(ActivityManager am) {
		super(am);
	}

	public boolean kill_process(String package_name) {
		boolean success = true;
		
		try {
			activity_manager.restartPackage(package_name);
		}
		catch(Exception e) {
			success = false;
		}
		return success;
	}

}
