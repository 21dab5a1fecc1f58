/*
 * Shows one package on a view tree built in code: a title line, then either a text of its running
 * processes or one button per component. Each button's tag holds the component's class name, and a
 * click freezes or unfreezes it through pmw_app_manager, which is given updateComponents. That
 * handler relabels all buttons from their current frozen state.
 */
package ccc71.pmw.lib;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;

import java.util.ArrayList;

/**
 * One package (extra ccc71.pmw.packagename): its label, then its running processes from
 * pmw_process_list, or with ccc71.pmw.activities its components, each frozen or unfrozen by a
 * click.
 */
public class pmw_process extends pmw_activity {
	private String pkg;
	private ArrayList<Button> components = new ArrayList<Button>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		pkg = getIntent().getStringExtra("ccc71.pmw.packagename");
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(this);
		sv.addView(ll);
		setContentView(sv);
		PackageManager pm = getPackageManager();
		TextView tv = new TextView(this);
		tv.setText(pkg);
		// If the package is unknown, the title stays the plain package name set just before.
		try {
			tv.setText(pm.getApplicationInfo(pkg, PackageManager.GET_DISABLED_COMPONENTS).loadLabel(pm) + " (" + pkg + ")");
		} catch (Exception e) {
		}
		ll.addView(tv);
		if (!getIntent().getBooleanExtra("ccc71.pmw.activities", false)) {
			pmw_process_list processes = new pmw_process_list(this);
			processes.updateProcessInfoMinimal();
			StringBuilder sb = new StringBuilder();
			// Matches the package's own process and its named ones such as pkg:remote, but not
			// another package that only shares the prefix, such as pkg.extra.
			for (pmw_process_details ppd : processes)
				if (ppd.name.equals(pkg) || ppd.name.startsWith(pkg + ":"))
					sb.append(ppd.name + " - pid " + ppd.pid + "\n");
			tv = new TextView(this);
			tv.setText(sb.length() == 0 ? getString(R.string.text_not_running) : sb.toString().trim());
			ll.addView(tv);
			// The process view has no buttons, so updateComponents is not sent on this path.
			return;
		}
		try {
			// GET_DISABLED_COMPONENTS makes disabled components appear in these arrays as well.
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
			// Activities, services, receivers and providers are taken in that order; a kind the
			// package lacks comes back as a null array and adds no buttons.
			for (ComponentInfo[] cis : new ComponentInfo[][] {pi.activities, pi.services, pi.receivers, pi.providers})
				for (int i = 0; cis != null && i < cis.length; i++) {
					Button b = new Button(this);
					b.setTag(cis[i].name);
					b.setOnClickListener(freezeOnClickListener);
					components.add(b);
					ll.addView(b);
				}
		} catch (Exception e) {
		}
		// The labels are set only after all buttons exist, by the same handler that a freeze or
		// unfreeze is given.
		updateComponents.sendEmptyMessage(0);
	}

	private View.OnClickListener freezeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String name = (String) v.getTag();
			// The current state picks the direction, so each click toggles the component.
			if (pmw_app_manager.isAppFrozen(pmw_process.this, pkg, name))
				pmw_app_manager.unfreezeApp(pmw_process.this, pkg, name, updateComponents);
			else
				pmw_app_manager.freezeApp(pmw_process.this, pkg, name, updateComponents);
		}
	};

	/**
	 * Shows each component's class name and whether it is frozen.
	 */
	private Handler updateComponents = new Handler() {
		public void handleMessage(Message msg) {
			for (Button b : components) {
				String name = (String) b.getTag();
				b.setText(name + (pmw_app_manager.isAppFrozen(pmw_process.this, pkg, name) ? " " + getString(R.string.text_frozen) : ""));
			}
		}
	};
}
