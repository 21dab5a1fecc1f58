/*
 * Starts a restore check for each message: the pmw_am_msg goes to a minimum-priority
 * pmw_app_manager_restore_check_thread, after the shared PackageManager is fetched if still unset.
 */
package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;

class pmw_app_manager_restore_handler extends Handler {
    public void handleMessage(Message message) {
        pmw_am_msg msg = (pmw_am_msg) message.obj;
        if (pmw_app_manager.pm == null) {
            pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager();
        }
        Thread thread = new pmw_app_manager_restore_check_thread(msg);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
