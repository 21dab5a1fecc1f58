package ccc71.utils;

import java.io.File;

/**
 * What ccc71_browse asks its caller: the icon of an entry (null is the up-folder entry) and what
 * to do with the chosen file.
 */
public interface ccc71_browser_events {
	public void onSelected(File file);
	public int getIcon(File file);
	public int getIcon(boolean isDirectory, String path);
}
