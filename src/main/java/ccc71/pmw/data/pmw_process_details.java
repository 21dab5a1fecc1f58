package ccc71.pmw.data;

import android.graphics.drawable.Drawable;

/**
 * One running process: its command line (an app's process name), pid, and, once loaded, its
 * app's label and icon.
 */
public class pmw_process_details {
	public String name;
	public String friendly_name;
	public int int_pid;
	public String pid;
	public Drawable drawable;

	pmw_process_details(int pid, String name) {
		this.int_pid = pid;
		this.pid = String.valueOf(pid);
		this.name = name;
		this.friendly_name = name;
	}
}
