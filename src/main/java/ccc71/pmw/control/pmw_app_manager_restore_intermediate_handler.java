/*
 * Unpacks a four-item Object[] (reply Handler, two widget-file paths, pmw_am_msg) and starts the
 * widget restore on a minimum-priority thread. It then passes msg with what 0 to the reply handler
 * at once, without waiting for that thread.
 */
package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;

class pmw_app_manager_restore_intermediate_handler extends Handler {
    public void handleMessage(Message message) {
        Object[] objs = (Object[]) message.obj;
        Handler override = (Handler) objs[0];
        String appWidgets = (String) objs[1];
        String appWidgetsLocal = (String) objs[2];
        pmw_am_msg msg = (pmw_am_msg) objs[3];
        Thread thread = new pmw_app_manager_restore_widgets_thread(appWidgets, appWidgetsLocal, msg);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Message smsg = new Message();
        smsg.what = 0;
        smsg.obj = msg;
        override.sendMessage(smsg);
    }
}
