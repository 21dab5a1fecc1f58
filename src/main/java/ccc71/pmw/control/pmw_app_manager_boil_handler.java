/*
 * Runs on the handler thread after an attempt to unfreeze a package or enable some of its
 * components. It checks isAppFrozen, shows a toast and passes the same pmw_am_msg on to
 * msg.next_handler. When a whole package (class_names null) is still frozen, it hands the work to
 * pmw_app_manager_packages_xml_task, and that task does the reporting instead.
 */
package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ccc71.pmw.lib.R;

class pmw_app_manager_boil_handler extends Handler { 
	public void handleMessage(Message message) {
		pmw_am_msg msg = (pmw_am_msg)message.obj;
		
		//check we were able to enable the package
		if (!pmw_app_manager.isAppFrozen(pmw_app_manager.parentActivity, msg.pkg_name, msg.class_names)) {
			//package is enabled
			msg.success = true;
			// A null class_names selects the whole-package text, otherwise the component text.
			Toast toast = Toast.makeText
			(pmw_app_manager.parentActivity, 
					pmw_app_manager.parentActivity.getString(msg.class_names == null ? R.string.text_boiled_ok : R.string.text_startup_enable_ok), Toast.LENGTH_SHORT);
			toast.show();
	
			// next_handler is optional. When present, it gets msg as obj with what left at 0,
			// whatever the outcome.
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			} 
		} else if (msg.class_names == null) {
			//still frozen, edit packages.xml directly
			new pmw_app_manager_packages_xml_task(msg).execute();							
		} else {
			//enabling component failed, abort
			msg.success = false;
			Toast toast = Toast.makeText
			(pmw_app_manager.parentActivity, 
					pmw_app_manager.parentActivity.getString(msg.class_names == null ? R.string.text_boiled_ko : R.string.text_startup_enable_ko), Toast.LENGTH_SHORT);
			toast.show();
	
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			} 
		}
	}
}
