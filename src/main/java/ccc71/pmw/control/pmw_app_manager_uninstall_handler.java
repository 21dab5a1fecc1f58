/*
 * Reports the result of an uninstall, judged by whether the file at msg.path is gone. On success
 * it starts a minimum-priority pmw_app_manager_packages_list_thread to strip the package from the
 * package list. It then either shows a toast or forwards the pmw_am_msg to next_handler with
 * success, message and reboot set. On failure it likewise toasts or forwards, and the list update
 * runs concurrently without being waited for.
 */
package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.lib.R;

import java.io.File;

class pmw_app_manager_uninstall_handler extends Handler {
    public void handleMessage(Message message) {
        pmw_am_msg msg = (pmw_am_msg) message.obj;
        File data_file = new File(msg.path);
        if (!data_file.exists()) {
            Thread thread = new pmw_app_manager_packages_list_thread(msg);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            if (msg.next_handler == null) {
                if (pmw_app_manager.pm == null) {
                    pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager();
                }
                // A package still known to the package manager needs a reboot to disappear
                try {
                    pmw_app_manager.pm.getPackageInfo(msg.pkg_name, 0);
                    Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(R.string.text_uninstall_ok_reboot), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (Exception e) {
                    Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(R.string.text_uninstall_ok), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                msg.success = true;
                msg.message = msg.pkg_name + " uninstalled";
                if (pmw_app_manager.pm == null) {
                    pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager();
                }
                try {
                    pmw_app_manager.pm.getPackageInfo(msg.pkg_name, 0);
                    // When the lookup throws, reboot is left as it was and the empty catch treats
                    // the package as fully removed.
                    msg.reboot = true;
                } catch (Exception e) {
                }
                Message smsg = new Message();
                smsg.obj = msg;
                msg.next_handler.sendMessage(smsg);
            }
        } else {
            // A file that still exists counts as failure, and no list update is started.
            Log.e("process_monitor_widget", "Failed to uninstall app: " + msg.path);
            if (msg.next_handler == null) {
                Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                msg.success = false;
                msg.message = msg.pkg_name + " failed to uninstall";
                Message smsg = new Message();
                smsg.obj = msg;
                msg.next_handler.sendMessage(smsg);
            }
        }
    }
}
