/*
 * Picks once per process how to stop a package's processes through an ActivityManager. API 8 and
 * above use killBackgroundProcesses, and older levels use restartPackage. kill_process returns
 * false when that call throws.
 */
package ccc71.utils.android;

import android.app.ActivityManager;

import ccc71.utils.ccc71_sdk;

public abstract class ccc71_killer {
	protected ActivityManager activity_manager = null;
	
	public ccc71_killer(ActivityManager am) {
		this.activity_manager = am;
	}
	
	public abstract boolean kill_process(String package_name);
	
    /**
     * Keeps the first ActivityManager passed in. Later newInstance calls return this instance and
     * ignore their am argument.
     */
    static private ccc71_killer killer_instance = null;
    
    public static ccc71_killer newInstance(ActivityManager am) {
    	if (killer_instance != null) {
    		return killer_instance;
    	}
    	
    	if (ccc71_sdk.isMinSDKVersion(8))
    		killer_instance = new ccc71_killer_froyo(am);
    	else
    		killer_instance = new ccc71_killer_old(am);
    	return killer_instance;
    }
}
