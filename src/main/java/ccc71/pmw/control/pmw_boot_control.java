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
 * Base class to manage a boot script that re-applies settings at startup
 *
 */
public abstract class pmw_boot_control {
	protected static String shCommand = "#!/system/bin/sh\n";
	
	/* Single thread lock for mount commands */
	private static Object lock = new Object();
	
	/* path of the boot script */
	private String file_script;
	
	/**
	 * getFileScript() runs before subclass constructors, so it must not depend on subclass
	 * instance fields.
	 */
	public pmw_boot_control() {
		file_script = getFileScript();
	}
	
	/**
	 * Create the init script command
	 * @return The script content
	 */
	abstract protected String createScript();
	
	/** 
	 * Returns the path of the boot script
	 * @return the script path
	 */
	abstract protected String getFileScript();
	
	/**
	 * Run the script commands now as root
	 */
	public void enable(Handler h) {
		// Runs the script content directly, without installing any file.
		String cmd = createScript();
		new pmw_command_runner(cmd,h,true,null,false,true);
	}
	
	/** 
	 * Remove the boot script; the handler gets 1 if it still exists, 0 otherwise
	 */ 
	public void resetAtBoot(final Handler h) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String su_script;				
				synchronized (lock)	{
					// /system is remounted read-write only around the rm and set read-only again
					// right after.
					su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
					su_script += "rm "+file_script+"\n";
					su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
					
					//run it now (in background)
					new pmw_command_runner(su_script,null,true,null,false,true);
					// The result comes from the file check, not from the command output. 1 means
					// the script is still there.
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
	 * Install the boot script so the feature is re-enabled at each startup; the handler gets 1 if it is missing, 0 otherwise
	 */
	public void setAtBoot(final Context context, final Handler h) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String script = createScript();
				synchronized (lock) {
					if (script != null) {
						try {					
							// The fixed temp name is shared by every subclass, and the lock keeps
							// writers from overlapping.
							File tmpFile = new File(ccc71_levels.newInstance().getDataDir(context)+"/99pmw_script.tmp");				
							
							//write file to tmp directory
							BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile),256);
							bw.write(script);
							bw.close();
							
							String cp = pmw_command_runner.installCmdFile(context,"cp");
							
							String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
							su_script += cp + " "+tmpFile.getAbsolutePath()+" "+file_script+"\n";
							
							su_script += "rm "+tmpFile.getAbsolutePath()+"\n";
							// The installed script must be executable.
							su_script += "chmod 755 "+file_script+"\n";
							su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
							
							//run it now (in background)
							new pmw_command_runner(su_script,null,true,null,false,true);
						} catch (IOException e) {						
						}
					}
					// The handler is told even when createScript() returned null or the write
					// threw. 1 means the script is missing, 0 that it is present.
					if (h != null) {
						File scriptFile = new File(file_script);
						if (!scriptFile.exists()) {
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
