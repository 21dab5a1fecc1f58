/*
 * Decides the outcome of an app or settings restore once the install has been triggered. It polls
 * the package manager for the package and sets the success flag, reboot flag and message on the
 * shared pmw_am_msg. It then either forwards that message to its next_handler or logs it and shows
 * it as a toast. A chown of the app's data folder to the installed uid is queued only when the
 * package is found, and the commands go to pmw_command_runner last, after the result has been
 * reported.
 */
package ccc71.pmw.control;

import android.content.pm.ApplicationInfo;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;

import java.io.File;

class pmw_app_manager_restore_check_thread extends Thread {
    private final pmw_am_msg msg;

    pmw_app_manager_restore_check_thread(pmw_am_msg msg) {
        super();
        this.msg = msg;
    }

    public void run() {
        super.run();
        String backup_loc = pmw_app_manager.backup_directory + "/" + this.msg.pkg_name;
        File libFiles = new File(backup_loc + "/" + this.msg.pkg_name + "/lib");
        // True only when the backup's lib folder exists and lists at least one entry; it only
        // changes which message is chosen when the package is not found.
        boolean hasLibraries;
        String[] files = libFiles.list();
        if (!libFiles.exists() || files == null || files.length == 0) {
            hasLibraries = false;
        } else {
            hasLibraries = true;
        }
        ApplicationInfo ai = null;
        // With cnt at 20 the body runs at most 21 times, because cnt-- > 0 is checked after each
        // pass; each failed lookup sleeps 100 ms, so the wait is about 2.1 s plus lookup time.
        int cnt = 20;
        Log.d("process_monitor_widget", "Waiting for app " + this.msg.pkg_name + " to be installed");
        // Poll the package manager until the app shows up or the retries run out
        do {
            try {
                ai = pmw_app_manager.pm.getApplicationInfo(this.msg.pkg_name, 0);
                Log.d("process_monitor_widget", "App installed, restoring settings...");
            } catch (Exception e) {
                SystemClock.sleep(100);
            }
            if (ai != null) {
                break;
            }
        } while (cnt-- > 0);
        StringBuilder cmdBuilder = new StringBuilder();
        if (ai != null) {
            this.msg.success = true;
            if (this.msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
                this.msg.message = this.msg.pkg_name + " restored successfully";
            } else {
                this.msg.message = this.msg.pkg_name + " settings restored successfully";
            }
            // A uid of 0 adds no chown and leaves cmdBuilder empty.
            if (ai.uid != 0) {
                cmdBuilder.append("chown -R " + String.valueOf(ai.uid) + " " + shellQuote("/data/data/" + this.msg.pkg_name) + "\n");
            }
        } else if (this.msg.path != null) {
            if (new File(this.msg.path).exists()) {
                this.msg.success = true;
                this.msg.reboot = true;
                if (this.msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
                    if (hasLibraries) {
                        this.msg.message = this.msg.pkg_name + " restored, reboot and restore settings";
                    } else {
                        this.msg.message = this.msg.pkg_name + " restored, might require a reboot";
                    }
                } else if (hasLibraries) {
                    this.msg.success = false;
                    this.msg.message = this.msg.pkg_name + " settings failed to restore, reboot and try again";
                } else {
                    this.msg.message = this.msg.pkg_name + " restored, might require a reboot";
                }
            } else {
                this.msg.success = false;
                if (this.msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
                    this.msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ko);
                } else {
                    this.msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ko_install);
                }
            }
        } else {
            this.msg.success = false;
            if (this.msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
                this.msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ko);
            } else {
                this.msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ko);
            }
        }
        if (this.msg.next_handler != null) {
            Message smsg = new Message();
            smsg.obj = this.msg;
            this.msg.next_handler.sendMessage(smsg);
        } else {
            if (this.msg.success) {
                Log.w("process_monitor_widget", "Restored app app to " + this.msg.path);
            } else {
                Log.e("process_monitor_widget", "Failed to restore of app to " + this.msg.path);
            }
            // This worker has no looper: the toast is shown from the UI thread.
            pmw_app_manager.parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(pmw_app_manager.parentActivity, msg.message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        // Runs even when cmdBuilder is empty, as it is whenever the package was not found.
        new pmw_command_runner(cmdBuilder.toString(), null, true, null, false, true);
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
