package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;

import ccc71.pmw.lib.pmw_init;

import java.io.File;

//capture the backup done notification and keep the package's appwidgets.xml entries in a background thread
class pmw_app_manager_backup_intermediate_handler extends Handler {
	public void handleMessage(Message message) {
		// obj holds the handler to notify, the appwidgets path and the request, in that order.
		Object[] objs = (Object[])message.obj;			
		Handler override = (Handler)objs[0];
		String appWidgets = (String)objs[1];
		pmw_am_msg msg = (pmw_am_msg)objs[2];
		
		// Backup success depends only on whether the file at msg.path exists.
		File f = new File(msg.path);
		if (f.exists()) {
			msg.success = true;
		} else {
			msg.success = false;
			// Root commands are re-initialised only when no earlier error was recorded.
			if (msg.message == null) {
				msg.message = "Failed to backup "+msg.pkg_name;
				//failed to backup as copy failed, re-initialise the root commands
				pmw_init.pmw_init_cmds(pmw_app_manager.parentActivity, true);
			}
		}
		
		Thread t = new pmw_app_manager_backup_widgets_thread(appWidgets,msg);
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
		// The handler is notified without waiting for the widget thread, so the saved appwidgets
		// file may not exist yet.
		Message smsg = new Message();
		smsg.what = 0;
		smsg.obj = msg;
		override.sendMessage(smsg);
	}
}
