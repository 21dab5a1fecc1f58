package ccc71.pmw.lib;

import android.os.Bundle;
import android.widget.TabHost;

/**
 * The tweak screens, each tab tagged with its tweak id; opens on the tab that the int extra
 * "ccc71.pmw.tweak_id" names, else on the first.
 */
public class pmw_tweaks extends pmw_main {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabHost().setCurrentTabByTag(String.valueOf(getIntent().getIntExtra("ccc71.pmw.tweak_id", 0)));
	}

	@Override protected void createTabs(TabHost tabHost) {
		addTab(tabHost, "0", R.drawable.shortcut_android, R.string.activity_info, ".pmw_info");
		addTab(tabHost, "2", R.drawable.shortcut_cpu, R.string.activity_cpu, ".pmw_cpu");
		addTab(tabHost, "4", R.drawable.shortcut_voltage, R.string.activity_voltage_table, ".pmw_voltage_table");
	}
}
