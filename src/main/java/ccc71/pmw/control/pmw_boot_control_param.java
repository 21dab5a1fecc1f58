package ccc71.pmw.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Base class to manage a boot script, built from a parameter, that re-applies settings at startup
 *
 */
public abstract class pmw_boot_control_param {
	/**
	 * Kept for subclasses building the script.
	 */
	protected static String shCommand = "#!/system/bin/sh\n";
	
	/* Single thread lock for mount commands */
	private static Object lock = new Object();
	
	/* path of the boot script */
	private String file_script;
	
	/**
	 * Used only by setAtBoot(). resetAtBoot() sends 1 when the script still exists and 0 when it
	 * is gone.
	 */
	private static int MSG_FAIL = 1;
	private static int MSG_SUCCESS = 0;
	
	/**
	 * getFileScript() runs before subclass constructors, so it cannot use subclass instance
	 * fields.
	 */
	public pmw_boot_control_param() {
		
		file_script = getFileScript();
	}
	
	/**
	 * Create the init script command
	 * @return The script content
	 */
	abstract protected String createScript(Object param);
	
	abstract protected String getFileScript();
	
	
	/**
	 * Run the script commands for the given parameter now as root
	 */
	public void enable(Object param, Handler h) {		
		// The parameter is passed unchanged to createScript().
		String cmd = createScript(param);
		new pmw_command_runner(cmd, h, true, null, false, true);
	}
	
	/** 
	 * Remove the boot script; the handler gets 1 if it still exists, 0 otherwise
	 */ 
	public void resetAtBoot(final Handler h) {
		new AsyncTask<Void, Void, Void>() {				
			@Override
			protected Void doInBackground(Void... params) {				
				synchronized (lock)	{
					// /system stays writable only for the rm.
					String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
					su_script += "rm "+file_script+"\n";
					su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
					
					//run it now (in background)
					new pmw_command_runner(su_script, null, true, null, false, true);
				
					// The outcome is read from the file check after the commands run.
					if (h != null) {
						File scriptFile = new File(file_script);
						if (scriptFile.exists()) {
							h.sendEmptyMessage(1);
						} else {
							h.sendEmptyMessage(0);
						}
					}
				}
				return null;
			}
		}.execute();		
	}
	
	/**
	 * Install the boot script so the feature is re-enabled at each startup
	 */
	public void setAtBoot(final Context context, final Object param, final Handler h) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The script is built before taking the lock, so createScript() does not hold up
				// other boot operations.
				String script = createScript(param);
				synchronized (lock) {
					String su_script;
					if (script != null) {
						try {					
							// This temp name differs from the one pmw_boot_control uses, since the
							// two classes do not share a lock.
							File tmpFile = new File(ccc71_levels.newInstance().getDataDir(context)+"/99pmw_script_param.tmp");				
							
							//write file to tmp directory
							BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile),256);
							bw.write(script);
							bw.close();
							
							String cp = pmw_command_runner.installCmdFile(context,"cp");
							
							su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
							su_script += cp + " "+tmpFile.getAbsolutePath()+" "+file_script+"\n";
							
							su_script += "rm "+tmpFile.getAbsolutePath()+"\n";
							su_script += "chmod 755 "+file_script+"\n";
							su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
							
							//run it now (in background)
							new pmw_command_runner(su_script,null,true,null,false,true);
						} catch (IOException e) {						
							if (h != null)
								h.sendEmptyMessage(MSG_FAIL);
							return null;
						}
					}
					// A null script still reaches this check. A missing file reports MSG_FAIL.
					if (h != null) {
						File scriptFile = new File(file_script);
						if (!scriptFile.exists()) {
							h.sendEmptyMessage(MSG_FAIL);
						} else {
							h.sendEmptyMessage(MSG_SUCCESS);
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	
	/**
	 * Returns if the feature is set in the init.d script
	 * @return <code>true</code> if the script file exists, <code>false</code> otherwise
	 */
	public boolean isSetAtBoot() {
		synchronized (lock) {
			File scriptFile = new File(file_script);
			return scriptFile.exists();
		}
	}
}
