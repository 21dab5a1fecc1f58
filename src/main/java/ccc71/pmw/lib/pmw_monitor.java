/*
 * Lists the running app processes each time the screen resumes: updateProcessList refills
 * pmw_process_list from the ActivityManager, loads each entry's label and icon, and rebuilds the
 * rows. A row's click ends that package through ccc71_killer and then rebuilds the list, so the
 * list shows what is left.
 */
package ccc71.pmw.lib;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.android.ccc71_killer;

/**
 * The task manager: the running processes with icon, name and pid; tapping one ends its package.
 */
public class pmw_monitor extends pmw_activity {
	private pmw_process_list process_list;

	@Override protected int getShortcutName() {
		return R.string.activity_monitor;
	}

	@Override protected int getShortcutIcon() {
		return R.drawable.tab_monitor;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( isFinishing() )
			return;

		setContentView(R.layout.pmw_monitor);
		process_list = new pmw_process_list(this);
	}

	@Override protected void onResume() {
		super.onResume();
		// process_list is still null when onCreate returned early on the shortcut path, so nothing
		// is loaded then.
		if (process_list != null)
			updateProcessList();
	}

	private void updateProcessList() {
		process_list.updateProcessInfoMinimal();
		LinearLayout table = (LinearLayout)findViewById(R.id.process_table);
		// Rows are not reused; the table is emptied and filled again on each refresh.
		table.removeAllViews();
		for (final pmw_process_details ppd : process_list) {
			// Label and icon are loaded per row here; if the package lookup fails, the row keeps
			// the process name and shows no icon.
			process_list.updateProcessInfoFull(ppd);
			View row = getLayoutInflater().inflate(R.layout.pmw_monitor_row, table, false);
			((ImageView)row.findViewById(R.id.process_icon)).setImageDrawable(ppd.drawable);
			((TextView)row.findViewById(R.id.process_name)).setText(ppd.friendly_name);
			((TextView)row.findViewById(R.id.process_pid)).setText(ppd.pid);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A process named "package:name" belongs to that package.
					ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
					ccc71_killer.newInstance(am).kill_process(ppd.name.split(":")[0]);
					updateProcessList();
				}
			});
			table.addView(row);
		}
	}
}
