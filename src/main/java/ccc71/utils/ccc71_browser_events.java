package ccc71.utils;

import java.io.File;

/**
 * What a ccc71_browse dialog asks of its user: the icon of each entry (null: the parent entry)
 * and the file picked.
 */
public interface ccc71_browser_events {
	int getIcon(File file);

	int getIcon(boolean isDirectory, String path);

	void onSelected(File file);
}
