/*
 * Merges one package's backed-up home-screen widgets into the system widget list.
 * pmw_app_manager.loadAppWidgetXml parses both the system list and the backed-up list into
 * parallel arrays. Each backed-up widget is remapped onto the system arrays with a newly allocated
 * widget id, the result is saved with saveAppWidgetXml, and pmw_command_runner copies it to
 * APP_WIDGETS_SOURCE. New ids come from the widget service held in AppWidgetHost's sService field,
 * reached by reflection. Nothing happens unless both files exist and the backup names exactly one
 * host, and any exception is only logged.
 */
package ccc71.pmw.control;

import android.appwidget.AppWidgetHost;
import android.util.Log;

import ccc71.pmw.data.pmw_command_runner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

class pmw_app_manager_restore_widgets_thread extends Thread {
    private final String appWidgetsPath;
    private final String appWidgetsLocalPath;
    private final pmw_am_msg msg;

    pmw_app_manager_restore_widgets_thread(String appWidgetsPath, String appWidgetsLocalPath, pmw_am_msg msg) {
        super();
        this.appWidgetsPath = appWidgetsPath;
        this.appWidgetsLocalPath = appWidgetsLocalPath;
        this.msg = msg;
    }

    public void run() {
        String cp;
        super.run();
        try {
            File appWidgetsFile = new File(this.appWidgetsPath);
            File appWidgetsLocalFile = new File(this.appWidgetsLocalPath);
            if (appWidgetsFile.exists() && appWidgetsLocalFile.exists()) {
                ArrayList<String> pkg = new ArrayList<String>();
                ArrayList<String> cl = new ArrayList<String>();
                ArrayList<String> home = new ArrayList<String>();
                ArrayList<String> ids = new ArrayList<String>();
                ArrayList<Integer[]> widgets = new ArrayList<Integer[]>();
                Log.i("process_monitor_widget", "Parsing appwidgets.xml for package " + this.msg.pkg_name);
                pmw_app_manager.loadAppWidgetXml(appWidgetsFile, pkg, cl, home, ids, widgets);
                // The parsed file is removed here; saveAppWidgetXml later writes the merged list
                // at the same path before it is copied and removed.
                appWidgetsFile.delete();
                ArrayList<String> new_pkg = new ArrayList<String>();
                ArrayList<String> new_cl = new ArrayList<String>();
                ArrayList<String> new_home = new ArrayList<String>();
                ArrayList<String> new_ids = new ArrayList<String>();
                ArrayList<Integer[]> new_widgets = new ArrayList<Integer[]>();
                Log.i("process_monitor_widget", "Loading appwidgets.xml of package " + this.msg.pkg_name);
                pmw_app_manager.loadAppWidgetXml(appWidgetsLocalFile, new_pkg, new_cl, new_home, new_ids, new_widgets);
                // Reuses the system entry for this package's host when one exists; otherwise the
                // host is appended with the backed-up id, so hidx always indexes home.
                if (new_home.size() == 1 && new_ids.size() == 1) {
                    int hidx = home.indexOf(this.msg.pkg_name);
                    if (hidx == -1) {
                        hidx = home.size();
                        home.add(this.msg.pkg_name);
                        ids.add(new_ids.get(0));
                    }
                    // A non-numeric id throws NumberFormatException, which the outer catch logs
                    // before any list is saved.
                    int pkg_id = Integer.parseInt(new_ids.get(0));
                    // Reach the hidden widget service through the host to allocate new widget ids
                    AppWidgetHost awh = new AppWidgetHost(pmw_app_manager.parentActivity, pkg_id);
                    Log.i("process_monitor_widget", "Got AppWidgetHost: " + awh);
                    Field service = awh.getClass().getDeclaredField("sService");
                    Log.i("process_monitor_widget", "Got AppWidgetHost sService field: " + service);
                    service.setAccessible(true);
                    Object serviceObj = service.get(awh);
                    Log.i("process_monitor_widget", "Got AppWidgetHost sService object: " + serviceObj);
                    Method allocateMethod = null;
                    // getMethods lists public methods only, and the first one named
                    // allocateAppWidgetId is taken whatever its parameters; invoke below passes
                    // the package name and the host id.
                    for (Method m : serviceObj.getClass().getMethods()) {
                        if (m.getName().equals("allocateAppWidgetId")) {
                            allocateMethod = m;
                            break;
                        }
                    }
                    allocateMethod.setAccessible(true);
                    // Merge the restored widgets into the system list: [0] widget id, [1] host index, [2] provider index
                    int i = 0;
                    int count = new_widgets.size();
                    while (i < count) {
                        Integer[] wids = new_widgets.get(i);
                        // Providers are matched by class name alone. With system cl [A, B] and a
                        // widget whose new_cl entry is B, wids[2] becomes 1, while a new class C
                        // is appended and gets index 2.
                        String newpkg = new_pkg.get(wids[2]);
                        String newcl = new_cl.get(wids[2]);
                        int pkgIdx = cl.indexOf(newcl);
                        if (pkgIdx != -1) {
                            wids[2] = pkgIdx;
                        } else {
                            wids[2] = pkg.size();
                            pkg.add(newpkg);
                            cl.add(newcl);
                        }
                        wids[1] = hidx;
                        try {
                            // The backed-up widget id is replaced; the Integer[] from new_widgets
                            // is changed in place and then added to widgets.
                            wids[0] = (Integer) allocateMethod.invoke(serviceObj, this.msg.pkg_name, pkg_id);
                            Log.i("process_monitor_widget", "Created new Widget ID: " + wids[0]);
                        } catch (InvocationTargetException ite) {
                            Log.i("process_monitor_widget", "invocation target exception: " + ite.getTargetException());
                            // Unwraps the service's own exception so the outer catch logs the real
                            // cause.
                            throw ((Exception) ite.getTargetException());
                        }
                        widgets.add(wids);
                        i++;
                    }
                    pmw_app_manager.saveAppWidgetXml(appWidgetsFile, pkg, cl, home, ids, widgets);
                    cp = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp");
                    // The saved file is copied over the system path and then removed.
                    new pmw_command_runner(cp + " " + shellQuote(appWidgetsFile.getAbsolutePath()) + " " + shellQuote(pmw_app_manager.APP_WIDGETS_SOURCE) + "\nrm " + shellQuote(appWidgetsFile.getAbsolutePath()) + "\n", null, true, null, false, true);
                }
            }
        } catch (Exception e) {
            Log.e("process_monitor_widget", "Failed to update appwidgets.xml: " + e);
        }
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
