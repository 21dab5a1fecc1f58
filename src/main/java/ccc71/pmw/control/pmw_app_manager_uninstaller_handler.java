/*
 * Handles the result of the backup taken before an uninstall. After a successful backup it reports
 * success, then runs the uninstall with the same next handler. The report is a toast only when
 * auto backup is enabled and there is no next handler; otherwise the pmw_am_msg is forwarded.
 * After a failed backup it asks the user whether to uninstall anyway when there is no next
 * handler, or forwards the failure and skips the uninstall.
 */
package ccc71.pmw.control;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;

class pmw_app_manager_uninstaller_handler extends Handler {
    public void handleMessage(Message message) {
        pmw_am_msg msg = (pmw_am_msg) message.obj;
        if (msg.success) {
            if (msg.next_handler == null) {
                if (pmw_settings.getAutoBackup(pmw_app_manager.parentActivity)) {
                    Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                msg.success = true;
                msg.message = msg.pkg_name + " backed-up";
                Message smsg = new Message();
                smsg.obj = msg;
                msg.next_handler.sendMessage(smsg);
            }
            // The uninstall starts after the backup result has been queued to next_handler.
            pmw_app_manager.runUninstallApp(msg.appInfo, msg.next_handler);
            return;
        }
        Log.e("process_monitor_widget", "Failed to backup app: " + msg.path);
        if (msg.next_handler == null) {
            // Let the user decide whether to uninstall without a backup
            new AlertDialog.Builder(pmw_app_manager.parentActivity).setMessage(R.string.text_backup_ko_install_anyway).setPositiveButton(android.R.string.yes, new pmw_app_manager_uninstall_anyway_listener(msg)).setNegativeButton(android.R.string.no, null).show();
            return;
        }
        msg.success = false;
        msg.message = msg.pkg_name + ": Failed to backup";
        Message smsg = new Message();
        smsg.obj = msg;
        msg.next_handler.sendMessage(smsg);
    }
}
