/*
 * Removes an uninstalled package's entry from the system package list. It filters a backed-up copy
 * of the list, line by line, into a new file in the package's backup folder. It then has
 * pmw_command_runner copy that file over /data/system and delete both working files. Paths and
 * names come from the given pmw_am_msg and from pmw_app_manager's static fields, and any exception
 * is only logged, so no result reaches the caller.
 */
package ccc71.pmw.control;

import android.util.Log;

import ccc71.pmw.data.pmw_command_runner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

class pmw_app_manager_packages_list_thread extends Thread {
    private final pmw_am_msg msg;

    pmw_app_manager_packages_list_thread(pmw_am_msg msg) {
        super();
        this.msg = msg;
    }

    public void run() {
        super.run();
        try {
            String cmd;
            // Rewrite the package list without the uninstalled package, then copy it back into /data/system
            BufferedReader in_file = new BufferedReader(new FileReader(pmw_app_manager.backup_directory + "/" + this.msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST_BACKUP), 8096);
            BufferedWriter out_file = new BufferedWriter(new FileWriter(pmw_app_manager.backup_directory + "/" + this.msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST), 8096);
            while (true) {
                String buffer = in_file.readLine();
                if (buffer == null) {
                    break;
                } else if (buffer.startsWith(this.msg.appInfo.packageName + " ")) {
                    Log.w("process_monitor_widget", "Removing line: " + buffer);
                } else {
                    // readLine strips line ends, so each kept line gets \n added back.
                    out_file.write(buffer + "\n");
                }
            }
            in_file.close();
            out_file.close();
            cmd = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp") + " " + shellQuote(pmw_app_manager.backup_directory + "/" + this.msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST) + " " + shellQuote("/data/system/" + pmw_app_manager.PACKAGE_LIST) + "\n" + "rm " + shellQuote(pmw_app_manager.backup_directory + "/" + this.msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST) + " " + shellQuote(pmw_app_manager.backup_directory + "/" + this.msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST_BACKUP);
            new pmw_command_runner(cmd, null, true, null, false, true);
        } catch (Exception e) {
            Log.e("process_monitor_widget", "Failed to update /data/system/" + pmw_app_manager.PACKAGE_LIST + " : " + e);
        }
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each ' into '\'' for the shell, so a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
