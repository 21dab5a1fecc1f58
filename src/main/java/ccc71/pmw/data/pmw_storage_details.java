package ccc71.pmw.data;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * The sizes of the sub-folders of a folder, measured by the bundled du (as root when available, so
 * that root-copied data trees count too).
 */
public class pmw_storage_details {
	public String[] folder_list;
	public long[] folder_usage; // bytes per folder of folder_list

	/**
	 * Fills folder_list and folder_usage; with no handler it does so before returning, otherwise on
	 * a thread, then sends the handler an empty message.
	 */
	public void updateSDFullFromPath(final Context ctx, final String path, final Handler handler) {
		if (handler != null) {
			new Thread() {
				@Override
				public void run() {
					updateSDFullFromPath(ctx, path, null);
					handler.sendEmptyMessage(0);
				}
			}.start();
			return;
		}
		String du = pmw_command_runner.installCmdFile(ctx, "du");
		ArrayList<String> output = new pmw_command_runner(du + " -s '" + path + "'/*", null, pmw_command_runner.root_available, null, false, true).getOutput();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Long> sizes = new ArrayList<Long>();
		for (String line : output) {
			// du -s prints "<KB>\t<path>"
			int tab = line.indexOf('\t');
			if (tab == -1) continue;
			try {
				sizes.add(Long.parseLong(line.substring(0, tab).trim()) * 1024L);
				names.add(line.substring(line.lastIndexOf('/') + 1));
			}
			catch (NumberFormatException e) {}
		}
		long[] usage = new long[sizes.size()];
		for (int i = 0; i < usage.length; ++i)
			usage[i] = sizes.get(i);
		folder_usage = usage;
		folder_list = names.toArray(new String[names.size()]);
	}
}
