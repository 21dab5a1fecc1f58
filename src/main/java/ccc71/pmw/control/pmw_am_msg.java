/*
 * Carries one package-management operation: its kind, the target app by ApplicationInfo or package
 * name, and either request details (path, class names, the Handler to pass it on to) or a result
 * (success flag and message).
 */
package ccc71.pmw.control;

import android.content.pm.ApplicationInfo;
import android.os.Handler;

public class pmw_am_msg {
	public enum MsgType {
		  OP_BACKUP, OP_BACKUP_SETTINGS, OP_RESTORE, 
		  OP_RESTORE_SETTINGS, OP_UNINSTALL, OP_FREEZE, 
		  OP_UNFREEZE, OP_MOVE_USER, OP_MOVE_SYSTEM,
		  OP_CLEAR_DATA, OP_MOVE_SD };
	
	public MsgType op_type;
	public boolean success;
	
	public ApplicationInfo appInfo;
	public String pkg_name;
	public String message;
	public String path;
	public boolean reboot;
	public Handler next_handler;
	public String class_names;
	
	/**
	 * ai_ must not be null, because its package name is read here.
	 */
	public pmw_am_msg(MsgType op_type_, ApplicationInfo ai_, String path_, Handler nh_) {
		op_type=op_type_;
		appInfo = ai_;
		pkg_name = ai_.packageName;
		path=path_;
		next_handler = nh_;
	}
	public pmw_am_msg(MsgType op_type_, String pn_, String path_, Handler nh_) {
		op_type=op_type_;
		pkg_name = pn_;
		path=path_;
		next_handler = nh_;
	}
	/**
	 * The package name comes from pn_ rather than ai_, so appInfo and pkg_name are set
	 * independently.
	 */
	public pmw_am_msg(MsgType op_type_, ApplicationInfo ai_, String pn_, String cn_, Handler nh_) {
		op_type=op_type_;
		appInfo = ai_;
		pkg_name = pn_;
		class_names=cn_;
		next_handler = nh_;
	}
	
	public pmw_am_msg(boolean success_, MsgType op_type_, ApplicationInfo ai_, String msg_) {
		success = success_;
		op_type=op_type_;
		appInfo = ai_;
		pkg_name = ai_.packageName;
		message = msg_;
	}

}
