/*
 * Runs the app's one-time setup on a background thread and notifies the caller when it is done.
 * initAll reads the initialized flag, then a task takes the lock, runs the setup steps and probes
 * only if the flag is still false, and sets it.
 */
package ccc71.pmw.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ccc71.pmw.control.pmw_cpu_control;
import ccc71.pmw.control.pmw_io_control;
import ccc71.pmw.control.pmw_sd_control;
import ccc71.pmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_versioning;

public class pmw_init {
	static Object lock = new Object();
	static boolean init_running = false;
	static volatile boolean initialized = false;
	
	static boolean initAll(final Context ctx, final Handler h) {
		ccc71_versioning.showVersioning(ctx);
		// Read before the task starts, so the return value and the later message both reflect the
		// state at call time; a caller that sees true gets no message.
		final boolean isInitialized = initialized;
		new AsyncTask<Void,Void,Void>() {
			@Override protected Void doInBackground(Void... params) {
				// The lock plus this second check make concurrent calls run the setup only once;
				// later calls wait and then skip it.
				synchronized( pmw_init.lock ) {
		    		if( pmw_init.initialized == false ) {
		    			Log.w("process_monitor_widget", "Running init once...");
				    	pmw_init.pmw_init_root();
	 					pmw_init.pmw_init_cmds(ctx, false);
			    		pmw_cpu_control.isFrequencyAvailable();
					    pmw_cpu_control.isTemperatureAvailable();
					    pmw_cpu_control.isTimeInStateAvailable();
					    pmw_cpu_control.isVoltageAvailable();

		    			new pmw_sd_control();
		    			new pmw_io_control();
		    			pmw_sysctl_control.checkSysCtlSupport();
			    		pmw_init.initialized = true;
		    		}
				}
				return null;
			}
			@Override protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// The handler gets message 0 after the task finishes, but only if setup had not
				// been done when initAll was called.
				if( isInitialized == false )
					h.sendEmptyMessage( 0 );
			}
    		
			
		}.execute();
 		return isInitialized;
	}
	
	static void pmw_init_root() {
		new pmw_command_runner();
	}
	
	/**
	 * force is passed unchanged to each of the four installs; initAll calls this with false.
	 */
	public static void pmw_init_cmds(Context ctx, boolean force) {
		pmw_command_runner.installCmdFile(ctx, "lastmod", force);
		pmw_command_runner.installCmdFile(ctx, "cp", force);
		pmw_command_runner.installCmdFile(ctx, "du", force);
		pmw_command_runner.installCmdFile(ctx, "dexopt-wrapper", force);
	}
}
