package ccc71.pmw.control;

import android.os.Handler;
import android.os.Message;

class pmw_app_manager_restore_intermediate_handler extends Handler {
    pmw_app_manager_restore_intermediate_handler() {
    }

    /**
     * message.obj must be an Object[] of {handler to notify, appwidgets path, local appwidgets
     * path, pmw_am_msg}. The handler gets what=0 right away, before the merge thread finishes.
     */
    public void handleMessage(Message message) {
        Handler override = (Handler) ((Object[])message.obj)[0];
        String appWidgets = (String) ((Object[])message.obj)[1];
        String appWidgetsLocal = (String) ((Object[])message.obj)[2];
        pmw_am_msg msg = (pmw_am_msg) ((Object[])message.obj)[3];
        Thread thread = new pmw_app_manager_restore_widgets_thread(this, appWidgets, appWidgetsLocal, msg);
        thread.setPriority(1);
        thread.start();
        Message smsg = new Message();
        smsg.what = 0;
        smsg.obj = msg;
        override.sendMessage(smsg);
    }
}
