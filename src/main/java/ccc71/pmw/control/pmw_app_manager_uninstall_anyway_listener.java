/*
 * Confirms an uninstall without a backup: a click uninstalls msg.appInfo through runUninstallApp,
 * passing null as the next handler.
 */
package ccc71.pmw.control;

import android.content.DialogInterface;

class pmw_app_manager_uninstall_anyway_listener implements DialogInterface.OnClickListener {
    private final pmw_am_msg msg;

    pmw_app_manager_uninstall_anyway_listener(pmw_am_msg msg) {
        this.msg = msg;
    }

    public void onClick(DialogInterface dialog, int which) {
        pmw_app_manager.runUninstallApp(this.msg.appInfo, null);
    }
}
