/*
 * Builds the tab screen: createTabs adds eight tabs in a fixed order through addTab, which makes
 * each tab's intent from the package name and a screen suffix and gets its indicator from
 * ccc71_tabhost. tab_indicators must exist before createTabs runs, and the TabHost is handed to it
 * as listener only once every tab is added.
 */
package ccc71.pmw.lib;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import ccc71.utils.android.ccc71_tabhost;

/**
 * The start: one tab per screen, each opening its screen by intent.
 */
public class pmw_main extends TabActivity {
	private ccc71_tabhost tab_indicators;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pmw_main_popup may already have handed over to another screen.
		if (isFinishing())
			return;

		setContentView(R.layout.pmw_main);
		TabHost tabHost = getTabHost();
		tab_indicators = ccc71_tabhost.newInstance();
		createTabs(tabHost);
		tab_indicators.setListener(tabHost);
	}

	protected void createTabs(TabHost tabHost) {
		addTab(tabHost, "tweaks", R.drawable.tab_tweaks, R.string.activity_tweaks, ".pmw_tweaks");
		// addTab returns the tab's intent so that extras can still be put on it; both app lists
		// open the same screen and differ only by this flag.
		addTab(tabHost, "user", R.drawable.tab_apps, R.string.activity_user_apps, ".pmw_applist").putExtra("user", true);
		addTab(tabHost, "system", R.drawable.tab_system, R.string.activity_system_apps, ".pmw_applist").putExtra("user", false);
		addTab(tabHost, "monitor", R.drawable.tab_monitor, R.string.activity_monitor, ".pmw_monitor");
		addTab(tabHost, "backups", R.drawable.tab_backups, R.string.activity_backups, ".pmw_backuplist");
		addTab(tabHost, "easy", R.drawable.tab_easy_apps, R.string.activity_easy_apps, ".pmw_easy_apps");
		addTab(tabHost, "logcat", R.drawable.shortcut_history, R.string.activity_logcat, ".pmw_logcat");
		addTab(tabHost, "settings", R.drawable.settings, R.string.activity_settings, ".pmw_settings");
	}

	/**
	 * Adds a tab opening getPackageName() + screen; the first tab added is the selected one.
	 */
	protected Intent addTab(TabHost tabHost, String tag, int image_resource, int text_resource, String screen) {
		Intent intent = new Intent();
		// For a package name p and the screen ".pmw_monitor", this names the class p.pmw_monitor.
		intent.setClassName(getPackageName(), getPackageName() + screen);
		// The tabs are counted before this one is added, so only the first call sees zero, and the
		// indicator is created with that flag.
		boolean first = tabHost.getTabWidget().getTabCount() == 0;
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		tab_indicators.setIndicator(this, spec, tab_indicators.createIndicator(this, image_resource, text_resource, first), image_resource, text_resource);
		tabHost.addTab(spec.setContent(intent));
		return intent;
	}
}
