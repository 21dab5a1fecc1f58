/*
 * Drives Android package operations (freeze and unfreeze, move between system, user and SD
 * storage, clear data, backup, restore and uninstall) by building root shell scripts as strings
 * and handing each to pmw_command_runner together with a Handler and a pmw_am_msg describing the
 * operation. When a script finishes, its Handler checks the real outcome, usually by asking
 * PackageManager or checking whether a file exists, then sets the message's success flag and
 * either forwards it to the message's next_handler or shows a Toast. The fields pm,
 * parentActivity, backup_location, backup_directory and overrideHandler are static and shared by
 * every operation. prepareProcessing or the public entry points must set them before the handlers
 * run, so each new operation overwrites the previous one's context. A move to system storage, and
 * a move to user storage of a system app, runs as uninstall-with-backup followed by restoreApp
 * into the new folder.
 */
package ccc71.pmw.control;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;
import ccc71.utils.ccc71_sdk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class pmw_app_manager {

	/**
	 * Where an installed app lives; getAppLocation maps an ApplicationInfo onto these values.
	 */
	public enum AppLocation {
		Unknown, 
		System, 
		User, 
		SD, 
		None
	}
	
	/**
	 * Compared alongside PackageManager.COMPONENT_ENABLED_STATE_DISABLED, so an app disabled with
	 * "disable-user" also counts as frozen.
	 */
	public static int COMPONENT_ENABLED_STATE_DISABLED_USER = 3;
	
	/**
	 * Folder prefixes used both to classify source paths and to build install targets, for example
	 * SYSTEM_APP_FOLDER + "com.a.apk" gives "/system/app/com.a.apk".
	 */
	public static String SD_APP_FOLDER = "/mnt/asec/";
	public static String SYSTEM_APP_FOLDER = "/system/app/";
	public static String VENDOR_APP_FOLDER = "/vendor/app/";
	public static String USER_APP_FOLDER = "/data/app/";
	
	/**
	 * Shell prefix placed at the top of every script: it sets LD_LIBRARY_PATH to
	 * /vendor/bin:/system/bin when empty, otherwise appends those two folders to the existing
	 * value.
	 */
	private static String libraryPathScript = 
			"if [ -z \"${LD_LIBRARY_PATH}\" ];\n" +
			"  then export LD_LIBRARY_PATH=/vendor/bin:/system/bin;\n" +
			"  else export LD_LIBRARY_PATH=${LD_LIBRARY_PATH}:/vendor/bin:/system/bin;\n" +
			"fi\n";	
	/**
	 * Sets the shell variable base and puts pm.jar on CLASSPATH; pmScript relies on both, so
	 * appendPMInit must come before any pmScript line.
	 */
	private static String pmInitScript = "base=/system\nexport CLASSPATH=$base/framework/pm.jar\n";
	/**
	 * Start of one pm command line; callers append the subcommand and a newline, for example
	 * pmScript + "disable com.a\n" runs the Pm class through app_process with arguments "disable
	 * com.a".
	 */
	private static String pmScript = "app_process $base/bin com.android.commands.pm.Pm ";
	
	/**
	 * File name, inside backup_location, of a copy of the live appwidgets file taken before a
	 * backup or restore touches widgets.
	 */
	private static String APP_WIDGETS_BACKUP = "appwidgets_backup.xml";
	
	/**
	 * APP_WIDGETS is the per-app widget file that restoreApp looks for in backup_location;
	 * APP_WIDGETS_SOURCE is the system file that gets copied in and out.
	 */
	static String APP_WIDGETS = "appwidgets.xml";
	static String APP_WIDGETS_SOURCE = "/data/system/appwidgets.xml";
	
	/**
	 * runUninstallApp copies /data/system/packages.list to
	 * <backup_directory>/<package>/packages.list.backup before removing an app.
	 */
	static String PACKAGE_LIST_BACKUP = "packages.list.backup";
	static String PACKAGE_LIST = "packages.list";
	
	static String PACKAGE_XML = "packages.xml";
	static String PACKAGE_XML_BIS = "packages-backup.xml";
	
	/**
	 * Filled lazily from whichever Activity first reaches a method that needs it, then reused by
	 * every later call.
	 */
	static PackageManager pm = null;
	/**
	 * backup_location is always backup_directory + "/" + package, as set by prepareProcessing. For
	 * example, a directory "/sdcard/bk" and the package com.a give "/sdcard/bk/com.a".
	 */
	private static String backup_location = null;
	static String backup_directory = null;
	private static int isOdexSystem = 0; // 0-uninitialized 1-true -1-false
	
	//temporary global variables for running commands
	static Activity parentActivity = null;
	public static Handler overrideHandler = null; //the user override handler for the application
	
	/**
	 * SD is tested before User because isUser returns true for every non-system app, so an app
	 * under /mnt/asec would otherwise be reported as User.
	 */
	public AppLocation getAppLocation(Activity parent, String package_name) {
		ApplicationInfo appInfo = getAppInfo(parent, package_name);
		if (isSystem(appInfo))
			return AppLocation.System;
		else if (isSD(appInfo))
			return AppLocation.SD;
		else if (isUser(appInfo))
			return AppLocation.User;
		else
			return AppLocation.Unknown;
	}
	
	/**
	 * Returns true when PackageManager can report an enabled state for the package; any exception,
	 * such as for an unknown package, yields false.
	 */
	public static boolean isAppFreezable(Activity parent, String package_name) {
		if (pm == null)
			pm = parent.getPackageManager();
		boolean result = false;
		try {
			pm.getApplicationEnabledSetting(package_name);
    		result = true;
    	} catch (Exception ex) {}
    	return result; 
	}
	
	/**
	 * class_names is a space-separated list of component class names. With a list, the result is
	 * true only when every listed component is disabled; with null, the whole application's state
	 * decides. Any exception gives false after a log line.
	 */
	public static boolean isAppFrozen(Activity parent, String package_name, String class_names) {
		if (pm == null)
			pm = parent.getPackageManager();
		try {
			if (class_names != null) {
				// '$' becomes '/', so "a.B$C d.E" yields the two names "a.B/C" and "d.E"; the same
				// conversion appears in freezeApp and unfreezeApp, so queries and commands use
				// identical names.
				final String[] names = class_names.replace("$", "/").split(" ");
				boolean result = true;
				for (int i = 0; i < names.length; ++i) {
					int setting = pm.getComponentEnabledSetting(new ComponentName(package_name, names[i]));
					if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || setting == COMPONENT_ENABLED_STATE_DISABLED_USER)
		    			;
					else
						result = false;
				}
				return result;					
			} else {
				final int setting = pm.getApplicationEnabledSetting(package_name); 
				return (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || setting == COMPONENT_ENABLED_STATE_DISABLED_USER);
			}
		}catch (Exception ex)
    	{
			Log.w("process_monitor_widget", "Failed to get component state: " + package_name + "/" + class_names);
    		return false;
    	}
	}

	/**
	 * Looks up the ApplicationInfo by name. When the package is unknown, the overload below
	 * receives null and does nothing.
	 */
	public static void freezeApp(Activity parent, String pkg_name, String class_names, Handler override) {
		ApplicationInfo ai = getAppInfo(parent, pkg_name);
		freezeApp(parent, ai, class_names, override);
	}

	/**
	 * Builds one pm disable line per component, or one for the whole app when class_names is null.
	 * CommandFreezeHandler then re-reads the state through isAppFrozen to decide success, and
	 * passes the message on to override.
	 */
	public static void freezeApp(Activity parent, ApplicationInfo appInfo, String class_names, Handler override) {
		if (appInfo != null) {   		
    		if (pm == null)
    			pm = parent.getPackageManager();
    		parentActivity = parent; //required by shell
    		String disabler_string;
			// From SDK 14, a whole app is frozen with "disable-user", which isAppFrozen recognises
			// through COMPONENT_ENABLED_STATE_DISABLED_USER. Components and older systems use
			// plain "disable".
			if (ccc71_sdk.isMinSDKVersion(14) && class_names == null)
				disabler_string = "disable-user";
			else
    			disabler_string = "disable";
    		
    		StringBuilder sb = new StringBuilder();
    		sb.append(libraryPathScript);
    		appendPMInit(sb);
    		if (class_names != null) {
    			final String[] names = class_names.replace("$", "/").split(" ");
    			for (int i = 0; i < names.length; ++i) {
    				sb.append(pmScript);
    				sb.append(disabler_string + " " + appInfo.packageName + "/" + names[i] + "\n");
    			}
    		} else {
    			sb.append(pmScript);
    			sb.append(disabler_string + " " + appInfo.packageName + "\n");
    		}
    		// The pmw_am_msg carries the package and class_names so the handler can repeat the
    		// same isAppFrozen query that freezing should now satisfy.
    		new pmw_command_runner(sb.toString(), CommandFreezeHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_FREEZE, appInfo, appInfo.packageName, class_names, override), false, false);
		}
	}
	
	public static void unfreezeApp(Activity parent, String pkg_name, String class_names, Handler override) {
		ApplicationInfo ai = getAppInfo(parent, pkg_name);
		unfreezeApp(parent, ai, class_names, override);
	}
	
	/**
	 * Mirror of freezeApp using "enable" for each component or the whole app. The reply goes to
	 * BoilHandler, and CommandBoilHandler shows the equivalent check: success means isAppFrozen
	 * now returns false.
	 */
	public static void unfreezeApp(Activity parent, ApplicationInfo appInfo, String class_names, Handler override) {
		if (appInfo == null)
			return;
		if (pm == null)
			pm = parent.getPackageManager();
		parentActivity = parent; //required by shell   		
		StringBuilder sb = new StringBuilder();
		sb.append(libraryPathScript);
		appendPMInit(sb);
		if (class_names != null) {
			final String[] names = class_names.replace("$", "/").split(" ");
			for (int i = 0; i < names.length; ++i) {
				sb.append(pmScript);
				sb.append("enable " + appInfo.packageName + "/" + names[i] + "\n");
			}
		} else {
			sb.append(pmScript);
			sb.append("enable " + appInfo.packageName + "\n");
		}
		new pmw_command_runner(sb.toString(), BoilHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_UNFREEZE, appInfo, appInfo.packageName, class_names, override), false, true);
	}

	/**
	 * Second stage of moveSystem: once uninstall-with-backup reports success, it restores the
	 * backed-up apk into /system/app/<package>.apk with its settings, passing itself as the
	 * handler for that restore. Every message it gets is also forwarded to the shared
	 * overrideHandler.
	 */
	private static Handler moveSystemHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			if (pmw_msg.success) {
				if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
					// The target is built from the package name, not the old file name, so com.a
					// is restored as /system/app/com.a.apk.
					restoreApp(parentActivity, pmw_msg.pkg_name, SYSTEM_APP_FOLDER+pmw_msg.pkg_name+".apk", AppLocation.System, true, moveSystemHandler);
				}
			}
			if (overrideHandler != null) {
				Message msgObj = new Message();
				msgObj.obj = pmw_msg;
				overrideHandler.sendMessage(msgObj);
			}
		}
	};

	/**
	 * Shows the move-failed Toast when the package is unknown instead of starting an operation.
	 */
	public static void moveSystem(Activity parent, String pkg_name, Handler override) {
		ApplicationInfo appInfo = getAppInfo(parent, pkg_name);
		
		if (appInfo != null) {
			moveSystem(parent, appInfo, override);
		} else {
			Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
			toast.show();   		
		}
	}
	
	/**
	 * Requires an apk path. overrideHandler is stored statically before the uninstall starts
	 * because moveSystemHandler reads it later, so a second move started before this one ends
	 * would replace it.
	 */
	public static void moveSystem(Activity parent, ApplicationInfo appInfo, Handler override) {
		prepareProcessing(parent, appInfo.packageName);
		if (appInfo.sourceDir != null) {
			prepareProcessing(parent, appInfo.packageName);
			overrideHandler = override;
			uninstallApp(parent, appInfo, moveSystemHandler, true);		
		} else
		{
			Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
			toast.show();   		
		}
	}	
	
	/**
	 * Same two-stage flow as moveSystemHandler for the user folder, and it also handles the
	 * restore's reply. A Toast appears only when no override handler was supplied, since otherwise
	 * that handler receives the message and reports the result.
	 */
	private static Handler moveUserHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			if (pmw_msg.success) {
				if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
					restoreApp(parentActivity, pmw_msg.pkg_name, USER_APP_FOLDER+pmw_msg.pkg_name+".apk", AppLocation.User, true, moveUserHandler);
				} else if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
					if (overrideHandler == null) {
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} else {
				//move failed
				if (overrideHandler == null) {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			if (overrideHandler != null) {
				Message msgObj = new Message();
				msgObj.obj = pmw_msg;
				overrideHandler.sendMessage(msgObj);
			}
		}
	};
	
	public static void moveUser(Activity parent, String pkg_name, Handler override) {
		ApplicationInfo appInfo = getAppInfo(parent, pkg_name);
		if (appInfo != null) {
			moveUser(parent, appInfo, override);
		} else {
			if (parent != null) {
				Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Non-system apps are moved with a single script whose reply goes to CommandMoveHandler.
	 * System apps go through uninstall-with-backup and then moveUserHandler restores them into
	 * /data/app.
	 */
	public static void moveUser(Activity parent, ApplicationInfo appInfo, Handler override) {
		prepareProcessing(parent, appInfo.packageName);
    	if (appInfo.sourceDir != null) //there is an apk
    	{
    		StringBuilder cmdBuilder = new StringBuilder();
       		String[] appFiles = getAppFiles(appInfo);
       		String cpCmd = pmw_command_runner.installCmdFile(parent, "cp");

       		cmdBuilder.append(libraryPathScript);

       		appendPMInit(cmdBuilder);

       		// With pm available (isDebugEnabled), "install -r -f" reinstalls the same apk into
       		// internal storage; otherwise the apk is copied into /data/app with the installed cp.
       		if (!isSystem(appInfo)) {
       			if (isDebugEnabled(parentActivity)) {
       				cmdBuilder.append(pmScript);
       				cmdBuilder.append("install -r -f " + appInfo.sourceDir + "\n");
       			} else {
       				cmdBuilder.append(cpCmd+" "+appInfo.sourceDir+" "+USER_APP_FOLDER+"\n");
       			}

	    		// Issues rm for each path from getAppFiles (apk, data folder, and the odex and dex
	    		// when present), followed by the source and public source paths.
	    		int N = appFiles.length;
	    		for (int i = 0; i < N; ++i) {
	    			cmdBuilder.append("rm " + appFiles[i] + "\n");
	    		}
	    		
	    		cmdBuilder.append("rm "+appInfo.sourceDir+"\n");
	    		cmdBuilder.append("rm "+appInfo.publicSourceDir+"\n");
	
	    		//fix app permission
	    		String app_data_dir = "/data/data/" + appInfo.packageName;
	    		cmdBuilder.append("chmod 771 "+app_data_dir+"\n");
	    		cmdBuilder.append("chmod -R 771 "+app_data_dir+"\n");
	
	    		new pmw_command_runner(cmdBuilder.toString(), CommandMoveHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_MOVE_USER, appInfo, appInfo.sourceDir, override), false, true);
	    		return;
       		}
    		// Reached only for system apps, because the branch above returns.
    		prepareProcessing(parent, appInfo.packageName);
    		overrideHandler = override;
    		uninstallApp(parent, appInfo, moveUserHandler, true);
    	} else {
    		Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
    		toast.show();    			
    	}
	}

	private static Handler moveSDHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			if (pmw_msg.success) {
				if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
					restoreApp(parentActivity, pmw_msg.pkg_name, SD_APP_FOLDER+pmw_msg.pkg_name+".apk", AppLocation.SD, true, moveSDHandler);				
				} else if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
					if (overrideHandler == null) {
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} else {
				//move failed
				if (overrideHandler == null) {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			if (overrideHandler != null) {
				Message msgObj = new Message();
				msgObj.obj = pmw_msg;
				overrideHandler.sendMessage(msgObj);
			}
		}
	};

	/**
	 * Like moveUser, this is silent when both the package is unknown and parent is null.
	 */
	public static void moveSD(Activity parent, String pkg_name, Handler override) {
		ApplicationInfo appInfo = getAppInfo(parent, pkg_name);
		if (appInfo != null) {
			moveSD(parent, appInfo, override);
		} else if (parent != null) {
			Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
			toast.show();			
		}
	}

	/**
	 * Same structure as moveUser, but it uses "install -r -s" or a copy into /mnt/asec/, and it
	 * does not remove sourceDir or publicSourceDir separately.
	 */
	public static void moveSD(Activity parent, ApplicationInfo appInfo, Handler override) {
		prepareProcessing(parent, appInfo.packageName);
		if (appInfo.sourceDir != null) //there is an apk
		{
			StringBuilder cmdBuilder = new StringBuilder();
			String[] appFiles = getAppFiles(appInfo);
			String cpCmd = pmw_command_runner.installCmdFile(parent, "cp");

			cmdBuilder.append(libraryPathScript);

			appendPMInit(cmdBuilder);

			if (!isSystem(appInfo)) {
				if (isDebugEnabled(parentActivity)) {
					cmdBuilder.append(pmScript);
    				cmdBuilder.append("install -r -s " + appInfo.sourceDir + "\n");
				} else {
					cmdBuilder.append(cpCmd+" "+appInfo.sourceDir+" "+SD_APP_FOLDER+"\n");
				}

				final int N = appFiles.length;
				for (int i = 0; i < N; ++i) {
					cmdBuilder.append("rm " + appFiles[i] + "\n");
				}
	
				//fix app permission
				String app_data_dir = "/data/data/" + appInfo.packageName;
				cmdBuilder.append("chmod 771 "+app_data_dir+"\n");
				cmdBuilder.append("chmod -R 771 "+app_data_dir+"\n");
	
				// The message's path is the old sourceDir. CommandMoveHandler uses whether that
				// file still exists to tell a move that needs a reboot from a failed one.
				new pmw_command_runner(cmdBuilder.toString(), CommandMoveHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_MOVE_SD, appInfo, appInfo.sourceDir, override), false, false);
				return;
			}
			prepareProcessing(parent, appInfo.packageName);
			overrideHandler = override;
			uninstallApp(parent, appInfo, moveSDHandler, true);
		} else {
			Toast toast = Toast.makeText(parent, parent.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
			toast.show();    			
		}
	}	

	/**
	 * Success is decided by the real component state, not by the script's output. A Toast is
	 * always shown (frozen or startup-disabled wording depending on class_names), then the message
	 * goes on to next_handler if one is set.
	 */
	private static Handler CommandFreezeHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;

			if (isAppFrozen(parentActivity, pmw_msg.pkg_name, pmw_msg.class_names))
			{
				pmw_msg.success = true;
				Toast toast = Toast.makeText(parentActivity, parentActivity.getString(
							pmw_msg.class_names == null ? R.string.text_frozen_ok : R.string.text_startup_disable_ok), Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				pmw_msg.success = false; 	        	
				Toast toast = Toast.makeText(parentActivity, parentActivity.getString(
						pmw_msg.class_names == null ? R.string.text_frozen_ko : R.string.text_startup_disable_ko), Toast.LENGTH_SHORT);
				toast.show();
			}
			if (pmw_msg.next_handler != null) { //call the next handler if it's set
				Message smsg = new Message();
				smsg.obj = pmw_msg;
				pmw_msg.next_handler.sendMessage(smsg);
			}
		}
	};
	
	/**
	 * Success is the opposite of isAppFrozen for the same package and components. Unlike the
	 * freeze handler, it shows no Toast and only forwards.
	 */
	private static Handler CommandBoilHandler = new Handler() //unfreeze handler
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;

			pmw_msg.success = !isAppFrozen(parentActivity, pmw_msg.pkg_name, pmw_msg.class_names);
			if (pmw_msg.next_handler != null) { //call the next handler if it's set
				Message smsg = new Message();
				smsg.obj = pmw_msg;
				pmw_msg.next_handler.sendMessage(smsg);
			}
		}
	};
	
	/**
	 * Re-reads the package after a move and marks success only when it now sits in the requested
	 * location. When the package can no longer be found, success is left as the message had it.
	 */
	private static Handler CommandMoveHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;

			ApplicationInfo new_ai = null;
			try {
				if (pm == null)
					pm = parentActivity.getPackageManager();
				new_ai = pm.getApplicationInfo(pmw_msg.pkg_name, 0);
			} 
			catch (PackageManager.NameNotFoundException e) {}

			// isUser is simply !isSystem, so an app on SD also passes the OP_MOVE_USER test.
			if (new_ai != null) {
				if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_MOVE_SD && isSD(new_ai)) {
					pmw_msg.success = true;
				} else if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_MOVE_USER && isUser(new_ai)) {
					pmw_msg.success = true;
				} else if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_MOVE_SYSTEM && isSystem(new_ai)) {
					pmw_msg.success = true;
				} else {
					//move failed
					pmw_msg.success = false;
				}
			}
								
			if (pmw_msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = pmw_msg;
				if (pmw_msg.success)
					pmw_msg.message = null;
				//call the next handler
				pmw_msg.next_handler.sendMessage(smsg);
			}
			else {
				// With no next handler, the Toast is picked here. For SD and user moves, an app
				// not yet seen in its new place but whose old file is gone is treated as moved
				// pending a reboot. For system moves the test is reversed: the old file still
				// existing means reboot.
				File data_file = new File(pmw_msg.path);
				switch(pmw_msg.op_type) {
				case OP_MOVE_SD:
					if (new_ai != null && isSD(new_ai)) {
						pmw_msg.success = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok), Toast.LENGTH_SHORT);
						toast.show();
					} else if (!data_file.exists()) {
						pmw_msg.reboot = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok_reboot), Toast.LENGTH_SHORT);
						toast.show();			        		
					} else {
						pmw_msg.success = false;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
						toast.show();	
					}
					break;
				case OP_MOVE_USER:
					if (new_ai != null && isUser(new_ai)) {
						pmw_msg.success = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok), Toast.LENGTH_SHORT);
						toast.show();
					} else if (!data_file.exists()) {
						pmw_msg.reboot = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok_reboot), Toast.LENGTH_SHORT);
						toast.show();			        		
					} else {
						pmw_msg.success = false;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
						toast.show();	
					}
					break;
				case OP_MOVE_SYSTEM:
					if (new_ai != null && isSystem(new_ai)) {
						pmw_msg.success = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok), Toast.LENGTH_SHORT);
						toast.show();
					} else if (data_file.exists()) {
						pmw_msg.reboot = true;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok_reboot), Toast.LENGTH_SHORT);
						toast.show();			        		
					} else {
						pmw_msg.success = false;
						Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ko), Toast.LENGTH_SHORT);
						toast.show();	
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Success means the path chosen by clearData no longer exists. Without a next handler, the
	 * result is shown as a Toast.
	 */
	private static Handler CommandClearDataHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;

			File data_file = new File(pmw_msg.path);
			if (!data_file.exists())
				pmw_msg.success = true;
			else
				pmw_msg.success = false;
			if (pmw_msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = pmw_msg;
				//call the next handler
				pmw_msg.next_handler.sendMessage(smsg);
			} else {
				if (pmw_msg.success) {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_clear_data_ok), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_clear_data_ko), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};
	
	/**
	 * Expects msg.obj to be Object[]{callback, widget backup path, pmw_am_msg}. When that backup
	 * file exists, the live appwidgets file is copied over it again and the callback gets the
	 * copy's reply; otherwise the message goes straight to the callback.
	 */
	private static Handler CommandBackupIntermediateHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			Object[] input_objs = (Object[])msg.obj;
			pmw_am_msg pmw_msg = (pmw_am_msg)input_objs[2];
			Handler user_callback = (Handler)input_objs[0];
			String appwidget_backup = (String)input_objs[1];
			File appWidgets = new File(appwidget_backup);
			// backup_location is read now, when the message arrives, so it names whichever package
			// prepareProcessing handled last.
			if (appWidgets.exists()) {
				StringBuilder cmdBuilder = new StringBuilder();
				String cpCmd = pmw_command_runner.installCmdFile(parentActivity, "cp");
				cmdBuilder.append(libraryPathScript);
				cmdBuilder.append(cpCmd+" "+APP_WIDGETS_SOURCE+" "+backup_location+"/"+APP_WIDGETS_BACKUP+"\n");
				new pmw_command_runner(cmdBuilder.toString(), user_callback, false, pmw_msg, false, true);
			} else {
				Message nmsg = new Message();
				nmsg.obj = pmw_msg;
				user_callback.sendMessage(nmsg);
			}
		}
	};
	
	/**
	 * Default end of a backup when the caller gave no handler: it only reports through a Toast and
	 * logs the message on failure.
	 */
	private static Handler CommandBackupHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			if (pmw_msg.success) {
				Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Log.e("process_monitor_widget", "Failed to backup app: " + pmw_msg.message);
				Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_backup_ko), Toast.LENGTH_SHORT);
				toast.show();					
			}
		}
	};
	
	/**
	 * Only passes the message to next_handler; it never sets success itself.
	 */
	private static Handler CommandRestoreHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			if (pmw_msg.next_handler != null) { //call the next handler if it's set
				Message smsg = new Message();
				smsg.obj = pmw_msg;
				pmw_msg.next_handler.sendMessage(smsg);
			}
		}
	};

	/**
	 * Expects Object[]{callback, widget backup path, widget target path, pmw_am_msg}. It counts
	 * the restore as successful only when the command output contains "Success", and only then
	 * copies the widget backup over the target.
	 */
	private static Handler CommandRestoreIntermediateHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			Object[] input_objs = (Object[])msg.obj;
			Handler user_callback = (Handler)input_objs[0];
			String appwidget_backup = (String)input_objs[1];
			String appwidget_target = (String)input_objs[2];
			pmw_am_msg pmw_msg = (pmw_am_msg)input_objs[3];

			// A null message counts as failure, so a runner that produced no output ends here with
			// success false.
			boolean success = pmw_msg.message != null && pmw_msg.message.contains("Success");
			if (!success) {
				pmw_msg.success = false;
				Message nmsg = new Message();
				nmsg.obj = pmw_msg;
				user_callback.sendMessage(nmsg);
			} else {
				pmw_msg.success = true;
				if (appwidget_backup != null) {
					//restore appWidgets
					StringBuilder cmdBuilder = new StringBuilder();
					String cpCmd = pmw_command_runner.installCmdFile(parentActivity, "cp");
					cmdBuilder.append(libraryPathScript);
					cmdBuilder.append(cpCmd+" "+appwidget_backup+" "+appwidget_target+"\n");
					new pmw_command_runner(cmdBuilder.toString(), user_callback, false, pmw_msg, false, true);
				} else {
					Message nmsg = new Message();
					nmsg.obj = pmw_msg;
					user_callback.sendMessage(nmsg);
				}
			}
		}
	};
	
	/**
	 * Used as the backup callback during uninstall-with-backup. It first passes the backup result
	 * to the caller's handler (stored in next_handler), then uninstalls only if the backup
	 * succeeded and the package still exists.
	 */
	private static Handler CommandUninstallerHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			Handler user_callback = pmw_msg.next_handler;
			if (user_callback != null) {
				Message msgObj = new Message();
				msgObj.obj = pmw_msg;
				user_callback.sendMessage(msgObj);
			}
			
			// The backup reply may arrive after other operations have run, so the shared paths are
			// recomputed for this package before runUninstallApp uses backup_directory.
			prepareProcessing(parentActivity, pmw_msg.pkg_name);
			ApplicationInfo appInfo = getAppInfo(parentActivity, pmw_msg.pkg_name);
			if (appInfo != null && pmw_msg.success)
				runUninstallApp(appInfo, user_callback);
		}
	};	
	
	/**
	 * An uninstall succeeded when PackageManager no longer knows the package. On failure,
	 * OP_UNINSTALL shows the uninstall-failed Toast, while any other operation type is told a
	 * reboot is needed.
	 */
	private static Handler CommandUninstallHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			pmw_am_msg pmw_msg = (pmw_am_msg)msg.obj;
			ApplicationInfo new_ai = null;
			try {
				if (pm == null)
					pm = parentActivity.getPackageManager();
				new_ai = pm.getApplicationInfo(pmw_msg.pkg_name, 0);
			} 
			catch (PackageManager.NameNotFoundException e) {}

			// On success, the message goes to next_handler, so a move handler can start its
			// restore step.
			if (new_ai == null) { //success
				pmw_msg.success = true;
				if (pmw_msg.next_handler != null) {
					Message smsg = new Message();
					smsg.obj = pmw_msg;
					//call the next handler
					pmw_msg.next_handler.sendMessage(smsg);
				} else {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_uninstall_ok), Toast.LENGTH_SHORT);
					toast.show();				
				}
			} else {
				pmw_msg.success = false;
				if (pmw_msg.op_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Toast toast = Toast.makeText(parentActivity, parentActivity.getString(R.string.text_move_ok_reboot), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};	

	// The finished handlers that complete the inline ones above, made here on the UI thread
	private static Handler BoilHandler = new pmw_app_manager_boil_handler();
	private static Handler BackupIntermediateHandler = new pmw_app_manager_backup_intermediate_handler();
	private static Handler RestoreIntermediateHandler = new pmw_app_manager_restore_intermediate_handler();
	private static Handler RestoreHandler = new pmw_app_manager_restore_handler();
	private static Handler UninstallerHandler = new pmw_app_manager_uninstaller_handler();
	private static Handler UninstallHandler = new pmw_app_manager_uninstall_handler();

	public static void clearData(Activity parent, ApplicationInfo appInfo) {
		clearData(parent, appInfo, null);
	}

	/**
	 * Empties the app's data folder but its lib; the reply's path is an entry that is gone on
	 * success.
	 */
	public static void clearData(Activity parent, ApplicationInfo appInfo, Handler override) {
		// parentActivity must be set here because CommandClearDataHandler uses it for its Toast.
		parentActivity = parent;
		String data_dir = "/data/data/" + appInfo.packageName;
		String path = data_dir + "/cache";
		// The path to watch starts as the cache folder and becomes the last listed entry other
		// than lib. For example, a listing of [cache, lib, databases] gives <data>/databases; an
		// unreadable folder keeps <data>/cache.
		String[] files = new File(data_dir).list();
		for (int i = 0; files != null && i < files.length; ++i)
			if (!files[i].equals("lib"))
				path = data_dir + "/" + files[i];
		new pmw_command_runner("for f in " + data_dir + "/*; do [ \"${f##*/}\" = lib ] || rm -r \"$f\"; done\n", CommandClearDataHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_CLEAR_DATA, appInfo, path, override), false, true);
	}

	public static void backupApp(Activity parent, ApplicationInfo appInfo, Handler override, boolean settingsOnly) {
		backupApp(parent, appInfo, override, null, settingsOnly);
	}
	
	/**
	 * user_callback receives the final result. uninstall_user_callback is copied into the
	 * message's next_handler, so CommandUninstallerHandler can pass the result to the uninstall's
	 * caller. When both are null, problems are shown as Toasts only.
	 */
	public static void backupApp(Activity parent, ApplicationInfo appInfo, Handler user_callback, Handler uninstall_user_callback, boolean settingsOnly) {
		
		final pmw_am_msg.MsgType backup_type = settingsOnly ? pmw_am_msg.MsgType.OP_BACKUP_SETTINGS : pmw_am_msg.MsgType.OP_BACKUP;
		
		// A false result means the backup folder could not be created. Callers with handlers get a
		// failure message; otherwise a Toast shows the attempted path.
		boolean ok = prepareProcessing(parent, appInfo.packageName);		
		if (!ok) {
			if (user_callback == null && uninstall_user_callback == null) {
				if (parent != null) {
					Toast t = Toast.makeText(parent, parent.getResources().getString(R.string.text_backup_location_pb) + " " + backup_location, Toast.LENGTH_SHORT);
					t.show();
				}
				return;
			} else {
				Message msg = new Message();
				msg.obj = new pmw_am_msg(false, backup_type, appInfo, appInfo.packageName + ": Backup directory problem");
				((pmw_am_msg) msg.obj).next_handler = uninstall_user_callback;
				if (user_callback != null) {
					user_callback.sendMessage(msg);
				} else {
					uninstall_user_callback.sendMessage(msg);
				}				
				return;
			}
		}
		// getAppFiles puts the apk first; the copy loop below relies on index 0 being the apk.
		String[] fileList = getAppFiles(appInfo);
		boolean skip_backup = false;
		if (fileList.length == 0) {
			skip_backup = true;
		} else {
			final int N = fileList.length;
			for (int i = 0; i < N; ++i) {
				File f = new File(fileList[i]);
				if (!f.exists()) {
					skip_backup = true;
					break;
				}
			}
		}
		// An empty file list or any listed path that does not exist skips the copy. The handlers
		// then receive a success message marked "Nothing to backup", and with no handlers nothing
		// is reported at all.
		if (skip_backup) {
			if (user_callback != null || uninstall_user_callback != null) {
				Message msg = new Message();
				msg.obj = new pmw_am_msg(true, backup_type, appInfo, appInfo.packageName + ": Nothing to backup");
				((pmw_am_msg) msg.obj).next_handler = uninstall_user_callback;
				if (user_callback != null) {
					user_callback.sendMessage(msg);
				} else {
					uninstall_user_callback.sendMessage(msg);
				}
			}
		} else {
			if (pm == null)
				pm = parentActivity.getPackageManager();
			// info.txt holds the app label and its source path on two CRLF-terminated lines; a
			// system app records /system/app/ instead of its own path. Write errors are only
			// logged.
			if (!settingsOnly) {
				String label = pm.getApplicationLabel(appInfo).toString();
				try {
					BufferedWriter f = new BufferedWriter(new FileWriter(backup_location+"/info.txt"), 100);
					f.write(label + "\r\n");
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
						f.write(SYSTEM_APP_FOLDER+"\r\n");
					} else {
						f.write(appInfo.sourceDir+"\r\n");
					}
					f.close();
				} catch (Exception ex) {
					Log.w("process_monitor_widget", "Failed to save package " + appInfo.packageName + " name: " + label + " error: " + ex);
				}
			}
			// With root, the data folder (the directory entry) is replaced in the backup by a
			// recursive copy. The apk goes to <package>.apk and an odex to <package>.odex, while
			// the dalvik-cache dex matches neither case and is not copied.
			if (pmw_command_runner.root_available) {
				StringBuilder cmdBuilder = new StringBuilder();
				final int N = fileList.length;
				String destination = backup_location+"/"+appInfo.packageName;
				destination += ".apk";
				String cpCmd = pmw_command_runner.installCmdFile(parent, "cp");
				for (int i = 0; i < N; ++i) {
					File tmpFile = new File(fileList[i]);
					// Directories are copied even when settingsOnly is true, because the skip
					// below applies to plain files only; this is how a settings-only backup keeps
					// the data folder but not the apk.
					if (tmpFile.isDirectory()) {
						if (pmw_command_runner.root_available) {
							cmdBuilder.append("rm -r "+backup_location+"/"+tmpFile.getName()+"\n");
							cmdBuilder.append(cpCmd+" -r "+fileList[i]+" "+backup_location+"/"+tmpFile.getName()+"\n");
						}
					} else {
						if (settingsOnly)
							continue;
						if (i == 0) {
							if (pmw_command_runner.root_available)
								cmdBuilder.append(cpCmd+" "+fileList[i]+" "+destination+"\n");
							else
								cmdBuilder.append(cpCmd+" "+fileList[i]+" "+destination);
						} else if (fileList[i].endsWith(".odex")){
							String destFile = backup_location+"/"+appInfo.packageName+".odex";
							cmdBuilder.append(cpCmd+" "+fileList[i]+" "+destFile+"\n");
						}
					}
				}
				// a copy of the phone's widgets, which BackupIntermediateHandler cuts down to this app's
				cmdBuilder.append("if [ -f "+APP_WIDGETS_SOURCE+" ]; then "+cpCmd+" "+APP_WIDGETS_SOURCE+" "+backup_location+"/"+APP_WIDGETS_BACKUP+"; fi\n");
				// The Object[] layout (callback, widget backup path, message) is the order
				// CommandBackupIntermediateHandler unpacks. When the caller gave no handler,
				// CommandBackupHandler ends the chain.
				new pmw_command_runner(cmdBuilder.toString(), BackupIntermediateHandler, 
						pmw_command_runner.root_available, new Object[]{(user_callback==null ? CommandBackupHandler : user_callback), 
						backup_location+"/"+APP_WIDGETS_BACKUP, 
						new pmw_am_msg(backup_type, appInfo, destination, uninstall_user_callback)}, false, true);
			} else { //backup apk
				// Without root, only the apk at index 0 is copied; the data folder and odex are
				// not saved.
				final int N = fileList.length;
				String destination = backup_location+"/"+appInfo.packageName;
				destination += ".apk";
				String cpCmd = pmw_command_runner.installCmdFile(parent, "cp");
				if (N != 0) {
					new pmw_command_runner(cpCmd+" "+fileList[0]+" "+destination, BackupIntermediateHandler, false, new Object[]{(user_callback==null ? CommandBackupHandler : user_callback), 
							backup_location+"/"+APP_WIDGETS_BACKUP, 
							new pmw_am_msg(backup_type, appInfo, destination, uninstall_user_callback)}, false, true);
				}
			}
		}
	}
	
	/**
	 * Restores <backup_location>/<package>.apk into a folder chosen from destination and dest,
	 * and, when settings is true, the saved data folder. A null destination restores settings only
	 * and is reported as OP_RESTORE_SETTINGS. dest Unknown is inferred from the destination's
	 * prefix.
	 */
	public static void restoreApp(Activity parent, String pkg_name, String destination, AppLocation dest, boolean settings, Handler override) {
		//override is the user-defined Handler if any for this application
		prepareProcessing(parent, pkg_name);		

		StringBuilder cmdBuilder = new StringBuilder();
		String cpCmd = pmw_command_runner.installCmdFile(parent, "cp");

		cmdBuilder.append(libraryPathScript);

		if (destination != null) {
			Log.i("process_monitor_widget", "Installing apk from " + backup_location+"/"+pkg_name+".apk to " + destination);
			//check if the app is on /system
			boolean actualSystem = destination.startsWith(SYSTEM_APP_FOLDER);
			boolean actualSD = destination.startsWith(SD_APP_FOLDER);
			if (dest == AppLocation.Unknown) {
				if (actualSystem) {
					dest = AppLocation.System;
					int idx = destination.lastIndexOf('/');
					destination = SYSTEM_APP_FOLDER + destination.substring(idx+1);
				} else if (actualSD) {
					dest = AppLocation.SD;
					int idx = destination.lastIndexOf('/');
					destination = USER_APP_FOLDER + destination.substring(idx+1);;
				} else {
					dest = AppLocation.User;
					int idx = destination.lastIndexOf('/');
					destination = USER_APP_FOLDER + destination.substring(idx+1);;
				}
			} else if (dest == AppLocation.System && !actualSystem) {
				int idx = destination.lastIndexOf('/');
				destination = SYSTEM_APP_FOLDER + destination.substring(idx+1);
			} else if (dest != AppLocation.System && actualSystem) {
				int idx = destination.lastIndexOf('/');
				destination = USER_APP_FOLDER + destination.substring(idx+1);
			}
			Log.i("process_monitor_widget", "Installing apk to " + destination + "("+dest+")");
			// The system branch remounts /system read-write and removes any installed copy:
			// through pm uninstall for a non-system app when pm is usable, otherwise by deleting
			// its apk. It also removes old apk, odex and numbered variants plus the data folder,
			// then copies the backup in and remounts read-only.
			if (dest == AppLocation.System) {
				//install the chosen file below
				cmdBuilder.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
				cmdBuilder.append(libraryPathScript);
				appendPMInit(cmdBuilder);

				ApplicationInfo ai = getAppInfo(parent, pkg_name);
				if (ai != null) {
					if (!isSystem(ai) && isDebugEnabled(parent)) {
						cmdBuilder.append(pmScript);
						cmdBuilder.append("uninstall " + ai.packageName + "\n");
					} else {
						cmdBuilder.append("rm " + ai.sourceDir + "\n");
					}						
				}
				cmdBuilder.append("rm " + SYSTEM_APP_FOLDER+pkg_name+".apk\n");
				cmdBuilder.append("rm " + SYSTEM_APP_FOLDER+pkg_name+".odex\n");
				
				cmdBuilder.append("rm " + SYSTEM_APP_FOLDER+pkg_name+"-[0-9]*.apk\n");
				cmdBuilder.append("rm " + SYSTEM_APP_FOLDER+pkg_name+"-[0-9]*.odex\n");
				cmdBuilder.append("rm -r /data/data/" + pkg_name + "\n");				
				
				// On an odex system, an odex is generated from the backed-up apk with
				// dexopt-wrapper. If that exits non-zero, the backed-up <package>.odex is copied
				// instead.
				if (isOdexSystem()) {
					int idx = destination.lastIndexOf('.');
					String dest_odex = idx == -1 ? SYSTEM_APP_FOLDER+pkg_name : destination.substring(0, idx);
					dest_odex += ".odex";
					
					String dexopt = pmw_command_runner.installCmdFile(parent, "dexopt-wrapper");
					cmdBuilder.append("rm "+dest_odex+"\n");
					
					//optimize the apk, fall back on the backed-up odex if that fails
					cmdBuilder.append(dexopt+" "+backup_location+"/"+pkg_name+".apk "+dest_odex+"\n");
					cmdBuilder.append("if [ $? -ne \"0\" ]; then\n");
					cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".odex "+dest_odex+"\n");
					cmdBuilder.append("fi\n");
				}
				
				cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".apk "+destination+"\n");
				cmdBuilder.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
			} else if (dest == AppLocation.SD) {
				// SD and user restores always target /data/app/<package>.apk, whatever destination
				// was computed above.
				destination = USER_APP_FOLDER+pkg_name+".apk";
				if (isDebugEnabled(parentActivity)) {
					cmdBuilder.append(libraryPathScript);
					cmdBuilder.append(pmInitScript);
					// pm install output is compared with "Success"; any other output falls back to
					// copying the apk into /data/app.
					cmdBuilder.append("if [ \"Success\" != \"$(" + pmScript + " install -r -s "+ backup_location+"/"+pkg_name+".apk)\" ] ; then\n");
					cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".apk "+destination+"\n");
					cmdBuilder.append("fi\n");
				} else {
					cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".apk "+destination+"\n");
				}
			} else {
				destination = USER_APP_FOLDER+pkg_name+".apk";
				if (isDebugEnabled(parentActivity)) {
					cmdBuilder.append(libraryPathScript);
					cmdBuilder.append(pmInitScript);
					cmdBuilder.append("if [ \"Success\" != \"$(" + pmScript + " install -r "+ backup_location+"/"+pkg_name+".apk)\" ] ; then\n");
					cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".apk "+destination+"\n");
					cmdBuilder.append("fi\n");
				} else {
					cmdBuilder.append(cpCmd+" "+backup_location+"/"+pkg_name+".apk "+destination+"\n");
				}
			}
		}
		// The backup's lib folder is moved aside to <backup_directory>/lib_tmp before the
		// recursive copy so it is not copied into /data/data, then moved back after. The data
		// folder also receives chmod -R 771.
		if (settings) {
			//recreate directory
			cmdBuilder.append("mkdir /data/data/" + pkg_name + "\n");
			//swap lib <-> lib_tmp
			cmdBuilder.append("mv "+backup_location+"/"+pkg_name+"/lib "+backup_directory+"/lib_tmp\n");

			//restore
			cmdBuilder.append(cpCmd+" -r "+backup_location+"/"+pkg_name+" /data/data/\n");
			// Packages whose name starts with ccc71.pmw also get their find file made executable.
			if (pkg_name.startsWith("ccc71.pmw")) {
				cmdBuilder.append("chmod 777 /data/data/"+pkg_name+"/find\n");
			}
			
			//fix app permission
			String app_data_dir = "/data/data/" + pkg_name;
			cmdBuilder.append("chmod -R 771 "+app_data_dir+"\n");
			
			//swap back lib <-> lib_tmp
			cmdBuilder.append("mv "+backup_directory+"/lib_tmp "+backup_location+"/"+pkg_name+"/lib\n");
		}

		// When a per-app widget file was saved, the live widget file is backed up first.
		// RestoreIntermediateHandler receives callback, backup path, target path and message in
		// the order CommandRestoreIntermediateHandler unpacks.
		File appWidgets = new File(backup_location+"/"+APP_WIDGETS);
		if (appWidgets.exists()) {
			//before restoring appwidgets, backup current
			cmdBuilder.append(cpCmd+" "+APP_WIDGETS_SOURCE+" "+backup_location+"/"+APP_WIDGETS_BACKUP+"\n");
			new pmw_command_runner(cmdBuilder.toString(), RestoreIntermediateHandler, true, 
					new Object[]{RestoreHandler, 
						backup_location+"/"+APP_WIDGETS_BACKUP, 
						backup_location+"/"+APP_WIDGETS, 
						new pmw_am_msg((destination != null ? pmw_am_msg.MsgType.OP_RESTORE : pmw_am_msg.MsgType.OP_RESTORE_SETTINGS), 
								pkg_name, destination, override)}, false, true);				
		} else {
			new pmw_command_runner(cmdBuilder.toString(), RestoreHandler, true, 
					new pmw_am_msg((destination != null ? pmw_am_msg.MsgType.OP_RESTORE : pmw_am_msg.MsgType.OP_RESTORE_SETTINGS), 
							pkg_name, destination, override), false, true);
		}
	}
	
	/**
	 * Unlike moveSystem, this shows the failure Toast without checking parent for null.
	 */
	public static void uninstallApp(Activity parent, Handler override, String package_name, boolean backup) {
		ApplicationInfo appInfo = getAppInfo(parent, package_name);
		if (appInfo != null) {
			uninstallApp(parent, appInfo, override, backup);
		} else {
			Toast toast = Toast.makeText(parent, parent.getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT);
			toast.show();			
		}
	}
	
	/**
	 * With backup, the uninstall waits for backupApp's reply through UninstallerHandler, and
	 * override receives both the backup and uninstall results. Without backup, override first gets
	 * a successful OP_BACKUP message marked "NOT backed-up", then the uninstall runs at once.
	 */
	public static void uninstallApp(Activity parent, ApplicationInfo appInfo, Handler override, boolean backup) {
		if (backup) {
			backupApp(parent, appInfo, UninstallerHandler, override, false);
		} else {
			if (override != null) {
				Message msg = new Message();
				msg.obj = new pmw_am_msg(true, pmw_am_msg.MsgType.OP_BACKUP, appInfo, appInfo.packageName + " NOT backed-up");
				override.sendMessage(msg);
			}
			prepareProcessing(parent, appInfo.packageName);
			runUninstallApp(appInfo, override);
		}
	}
	
	/**
	 * System means FLAG_SYSTEM plus either an update flag, no source path, or a path outside /data
	 * and /mnt. For example, FLAG_SYSTEM with "/system/app/a.apk" is system, while FLAG_SYSTEM
	 * with "/data/app/a.apk" and no update flag counts as user.
	 */
	public static boolean isSystem(ApplicationInfo ai) {
		boolean system = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
		boolean updated_system = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		return system && (updated_system || ai.sourceDir == null || (!ai.sourceDir.startsWith("/data") && !ai.sourceDir.startsWith("/mnt")));
	}
	public static boolean isUser(ApplicationInfo ai) {
		return !isSystem(ai);
	}
	/**
	 * SD detection uses only the source path prefix /mnt/asec, independent of flags.
	 */
	public static boolean isSD(ApplicationInfo ai) {
		return (ai.sourceDir != null && (ai.sourceDir.startsWith("/mnt/asec")));
	}
	public static boolean isSD(String sourceDir) {
		return (sourceDir != null && sourceDir.startsWith("/mnt/asec"));
	}
	/**
	 * The first call scans /system/app for any ".odex" file and caches the answer in isOdexSystem,
	 * so later calls never rescan even if the folder changes.
	 */
	public static boolean isOdexSystem() {
		//returns if system is consumed in odex format
		if (isOdexSystem == 0) {
			File f = new File(SYSTEM_APP_FOLDER);
			String[] odexList = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".odex");
				}
			});
			isOdexSystem = odexList.length != 0 ? 1 : -1;
		}
		return isOdexSystem == 1;
	}
		
	/**
	 * Decides whether scripts may use pm commands rather than raw file operations: always true
	 * from SDK 14, otherwise true only when the secure ADB setting is non-zero.
	 */
	public static boolean isDebugEnabled(Context ctx) {
		return ccc71_sdk.isMinSDKVersion(14) || (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0);
	}

	/**
	 * Sets the shared parentActivity, backup_directory and backup_location for one package and
	 * creates the backup folder. It returns false only when that folder cannot be made; a missing
	 * .nomedia file in backup_directory is created, and failure there is only logged.
	 */
	private static boolean prepareProcessing(Activity parent, String pkgName) {
		parentActivity = parent;
		backup_directory = pmw_settings.getBackupLocation(parent);
		backup_location = backup_directory+"/"+pkgName;

		File d = new File(backup_location);
		if (!d.isDirectory() || !d.exists()) {
			d.mkdirs();
			if (!d.isDirectory() || !d.exists()) {
				Log.w("process_monitor_widget", "Failed to create backup directory");
				return false;
			}
		}
		
		File nomedia = new File(backup_directory+"/.nomedia");
		if (!nomedia.isFile() || !nomedia.exists()) {
			try {
				Log.d("process_monitor_widget", "Creating .nomedia file");
				boolean ok = nomedia.createNewFile();
				if (!ok)
					Log.w("process_monitor_widget", "Failed to create .nomedia file");
			} catch (IOException e) {
				Log.w("process_monitor_widget", "Failed to create .nomedia file in backup folder");
			}
		}
		return true;
	}
	
	private static String[] getAppFiles(ApplicationInfo appInfo) {
		ArrayList<String> fileList = new ArrayList<String>();
		String apk_path = appInfo.sourceDir;
		String data_path = "/data/data/" + appInfo.packageName;
		String odex_path = null;
		String dex_path = null;
		if (apk_path != null) {
			// Every '/' becomes '@', so only an absolute path starts with '@' and qualifies for
			// the dalvik-cache lookup below.
			dex_path = apk_path.replaceAll("/", "@");
			int idx = apk_path.lastIndexOf('.');
			//check for .odex file
			if (idx != -1) {
				odex_path = apk_path.substring(0, idx) + ".odex";
				File odex_file = new File(odex_path);
				if (!odex_file.exists())
					odex_path = null;
			}
			
			//check for .dex file
			if (dex_path.length() != 0 && dex_path.charAt(0) == '@') {
				dex_path = "/data/dalvik-cache/" + dex_path.substring(1) + "@classes.dex";
				File dex_file = new File(dex_path);
				if (!dex_file.exists())
					dex_path = null;
			}
			
			fileList.add(apk_path);
			fileList.add(data_path);
		}
		if (odex_path != null)
			fileList.add(odex_path);		
		if (dex_path != null)
			fileList.add(dex_path);			
		
		return fileList.toArray(new String[0]);
	}	

	/**
	 * Returns null for an unknown package instead of throwing; callers test for null.
	 */
	private static ApplicationInfo getAppInfo(Activity parent, String package_name) {    	
		if (pm == null) {
			pm = parent.getPackageManager();
		}

		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(package_name, 0);
		} 
		catch (PackageManager.NameNotFoundException e) {

		}
		return info;
	}

	/**
	 * pkg and cl are parallel lists, as are home and ids; each widget is an Integer[3] of id, h
	 * and p written in hex. For example, {10, 1, 2} is written as id="a" h="1" p="2". Returns
	 * false after logging any write error.
	 */
	static boolean saveAppWidgetXml(File appWidgetsFile, ArrayList<String> pkg, ArrayList<String> cl, ArrayList<String> home, ArrayList<String> ids, ArrayList<Integer[]> widgets) {
		try {
			BufferedWriter out_file = new BufferedWriter(new FileWriter(appWidgetsFile), 8096);
			out_file.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n");
			out_file.write("<gs>\n");
			final int L = pkg.size(); 
			for (int i = 0; i < L; ++i) {
				out_file.write("<p pkg=\"" + pkg.get(i) + "\" cl=\"" + cl.get(i) + "\"/>\n");
			}
			final int M = home.size(); 
			for (int i = 0; i < M; ++i) {
				out_file.write("<h pkg=\"" + home.get(i) + "\" id=\"" + ids.get(i) + "\"/>\n");
			}
			final int N = widgets.size(); 
			for (int i = 0; i < N; ++i) {
				Integer[] wids = widgets.get(i);
				out_file.write("<g id=\"" + Integer.toHexString(wids[0]) + "\" h=\"" + Integer.toHexString(wids[1]) + "\" p=\"" + Integer.toHexString(wids[2]) + "\"/>\n");
			}
			out_file.write("</gs>\n");
			out_file.close();
			return true;
		} catch (Exception ex) {
			Log.e("process_monitor_widget", "Failed to save new appwidgets.xml: " + ex);
		}
		return false;
	}

	/**
	 * Reads the format written by saveAppWidgetXml back into the given lists, matching tag names
	 * without regard to case. A "g" entry that fails hex parsing is logged and skipped; any other
	 * error stops reading and leaves the lists holding what was parsed so far.
	 */
	static void loadAppWidgetXml(File appWidgetsFile, ArrayList<String> pkg, ArrayList<String> cl, ArrayList<String> home, ArrayList<String> ids, ArrayList<Integer[]> widgets) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			InputStreamReader isr = new InputStreamReader(new FileInputStream(appWidgetsFile));
			parser.setInput(isr);
			for (int eventType = parser.getEventType(); 
			eventType != XmlPullParser.END_DOCUMENT; 
			eventType = parser.next()) 
			{
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String word = parser.getName();
					if (word != null) {
						if (word.equalsIgnoreCase("p")) {
							pkg.add(parser.getAttributeValue(null, "pkg"));
							cl.add(parser.getAttributeValue(null, "cl"));
						} else if (word.equalsIgnoreCase("h")) {
							home.add(parser.getAttributeValue(null, "pkg"));
							ids.add(parser.getAttributeValue(null, "id"));
						} else if (word.equalsIgnoreCase("g")) {
							try {
								int id = Integer.parseInt(parser.getAttributeValue(null, "id"), 16);
								int h = Integer.parseInt(parser.getAttributeValue(null, "h"), 16);
								int p = Integer.parseInt(parser.getAttributeValue(null, "p"), 16);
								widgets.add(new Integer[]{id, h, p});
							} catch (Exception ex) {
								Log.e("process_monitor_widget", "Failed to parse widget input at line " + parser.getLineNumber());
							}
						}
					}
				}
			}
			isr.close();
		} catch (Exception ex) {
			Log.e("process_monitor_widget", "Failed to load appwidgets.xml: " + ex);
		}
	}
	
	/**
	 * The script uses pm uninstall when isDebugEnabled allows it, otherwise deletes sourceDir,
	 * then recursively removes each path from getAppFiles. UninstallHandler receives the reply,
	 * with the old sourceDir as the message path.
	 */
	public static void runUninstallApp(ApplicationInfo appInfo, Handler override) {
		String[] fileList = getAppFiles(appInfo);
		StringBuilder cmdBuilder = new StringBuilder();
		int N = fileList.length;

		cmdBuilder.append(libraryPathScript);

		appendPMInit(cmdBuilder);

		if (isDebugEnabled(parentActivity)) {
			cmdBuilder.append(pmScript);
			cmdBuilder.append("uninstall " + appInfo.packageName + "\n");
		} else {
			cmdBuilder.append("rm " + appInfo.sourceDir + "\n");
		}
		// For an app on SD, the entry ending in "/pkg.apk" is left for pm rather than removed
		// directly.
		for (int i = 0; i < N; ++i) {
			if (fileList[i].endsWith("/pkg.apk") && isSD(appInfo))
				continue;
			cmdBuilder.append("rm -r "+fileList[i]+"\n");
		}
		
		String cp = pmw_command_runner.installCmdFile(parentActivity, "cp");
		// The packages.list copy is inserted at the very start, and for system apps the read-write
		// remount is inserted ahead of it afterwards. The final order is remount, copy, removals,
		// read-only remount.
		cmdBuilder.insert(0, (cp+" /data/system/"+PACKAGE_LIST+" "+backup_directory+"/"+appInfo.packageName+"/"+PACKAGE_LIST_BACKUP+"\n"));	
		if (isSystem(appInfo)) {
			cmdBuilder.insert(0, "mount -o remount,rw /dev/block/mtdblock3 /system\n");
			cmdBuilder.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		}
		new pmw_command_runner(cmdBuilder.toString(), UninstallHandler, true, new pmw_am_msg(pmw_am_msg.MsgType.OP_UNINSTALL, appInfo, appInfo.sourceDir, override), false, true);
	}
	
    /**
     * Appends the CLASSPATH setup once per script. When pmInitScript is null, it is first built
     * from the pm.jar that installCmdFile provides, and that value is kept for later calls.
     */
    private static void appendPMInit(StringBuilder sb) {
        if (pmInitScript == null) {
            String pmLocation = pmw_command_runner.installCmdFile(parentActivity, "pm.jar");
        	pmInitScript = "base=/system\nexport CLASSPATH=" + pmLocation + "\n";
        }    	
	    sb.append(pmInitScript);
    }
}
