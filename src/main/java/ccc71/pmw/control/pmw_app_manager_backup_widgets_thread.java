/*
 * Reduces a copied appwidgets.xml to the entries hosted by one package and saves the result in
 * that package's backup folder. It loads the file into parallel lists with
 * pmw_app_manager.loadAppWidgetXml and deletes the input. It then drops and renumbers widget rows,
 * and writes the result with saveAppWidgetXml. Any exception is only logged, so the caller is
 * never told whether the widgets were saved.
 */
package ccc71.pmw.control;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

class pmw_app_manager_backup_widgets_thread extends Thread {
	private final String appWidgets;
	private final pmw_am_msg msg;
	
	pmw_app_manager_backup_widgets_thread(String appWidgets, pmw_am_msg msg) {
		this.appWidgets = appWidgets;
		this.msg = msg;
	}
	
	@Override
	public void run() {
		super.run();
		
		try {
			File appWidgetsFile = new File(appWidgets);
			if (appWidgetsFile.exists()) {
				ArrayList<String> pkg = new ArrayList<String>();
				ArrayList<String> cl = new ArrayList<String>();
				ArrayList<String> home = new ArrayList<String>();
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<Integer[]> widgets = new ArrayList<Integer[]>();
				
				Log.i("process_monitor_widget","Parsing appwidgets.xml for package "+msg.pkg_name);
				
				pmw_app_manager.loadAppWidgetXml(appWidgetsFile, pkg, cl, home, ids, widgets);
				
				appWidgetsFile.delete();
				
				// The home list holds host package names, and element 1 of each widget row refers
				// to a host by its position in this list.
				int idx = home.indexOf(msg.pkg_name);
				
				Log.i("process_monitor_widget","Found package name "+msg.pkg_name+" id "+idx);
				
				// If the package hosts no widgets, nothing is written, and the input file has
				// already been deleted.
				if (idx != -1) {
					//remove all entries not related to our package
					for (int i=0;i<widgets.size();i++) {
						Integer[] wids = widgets.get(i);
						if (wids[1] != idx) {
							widgets.remove(i);
							// After a removal the next row has shifted into slot i, so i is
							// stepped back to check that slot again.
							i--;
						} else {
							// Kept rows point to host 0 because home is rebuilt below with this
							// package as its only entry.
							wids[1] = 0;
						}
					}
					
					// The host id is read before the lists are cleared.
					String hidx = ids.get(idx);
					
					//remove all entries and keep only the one for our package
					home.clear();
					ids.clear();
					
					home.add(msg.pkg_name);
					ids.add(hidx);
					
					//back to the pkg and cl
					ArrayList<String> new_pkg = new ArrayList<String>();
					ArrayList<String> new_cl = new ArrayList<String>();
					
					// Element 2 indexes pkg and cl. Rows are renumbered into compact lists,
					// deduplicated by class name. For example, rows with provider indices 5, 2, 5
					// produce new lists [p5, p2] and indices 0, 1, 0.
					for (int i=0, size = widgets.size(); i < size; i++) {
						Integer[] wids = widgets.get(i);
						
						//now fix widget entry
						String pkgName = pkg.get(wids[2].intValue());
						String clsName = cl.get(wids[2].intValue());
						int clIdx = new_cl.indexOf(clsName);
						if (clIdx == -1) {
							new_pkg.add(pkgName);
							new_cl.add(clsName);
							wids[2] = new_cl.size()-1;
						} else {
							wids[2] = clIdx;
						}
					}
					
					Log.i("process_monitor_widget","Saving appwidgets.xml!");
					
					File newAppWidgetsFile = new File(
							pmw_app_manager.backup_directory + "/" + msg.pkg_name+"/"+
							pmw_app_manager.APP_WIDGETS);
					
					pmw_app_manager.saveAppWidgetXml(newAppWidgetsFile, new_pkg, new_cl, home, ids, widgets);
				}
			}
		}  catch (Exception e) {
			Log.e("process_monitor_widget","Failed to backup appwidgets.xml: "+e);
		}
	}
}
