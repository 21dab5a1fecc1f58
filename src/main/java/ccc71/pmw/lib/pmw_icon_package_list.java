/*
 * Lists installed icon packages, whose ids start with ccc71.pmw.icons., and lets the user choose
 * which ones are active. The active set is kept as one space-separated string of package ids in
 * pmw_settings. On each resume, a background task loads that string, drops stale ids and saves the
 * result, then fills three index-aligned lists with each package's icon, label and id.
 * onPostExecute rebuilds two tables from those lists, and each row's view id is its index into
 * them. The click listeners use that id to find the package, add it to or remove it from the
 * string, and save it again.
 */
package ccc71.pmw.lib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class pmw_icon_package_list extends pmw_activity {
	/**
	 * The row touched last, kept so its highlight can be cleared when another row is touched.
	 */
	private View selected_row;
	/**
	 * These three lists are filled together and read by the same index, which is also the view id
	 * of each row built from them.
	 */
	private ArrayList<Drawable> package_icons = new ArrayList<Drawable>();
	private ArrayList<String> package_names = new ArrayList<String>();
	private ArrayList<String> package_ids = new ArrayList<String>();
	/**
	 * Space-separated ids of active packages, for example two ids joined by one space; loaded in
	 * the background task and then edited in place by the click listeners.
	 */
	private String activated_list;
	private TableLayout installed_table;
	private TableLayout activated_table;

	/** Called when the activity is first created. */
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override protected void onResume() {
        super.onResume();

        // The layout and both tables are rebuilt on every resume, so returning from a config
        // screen or the market shows the packages installed at that moment.
        setContentView(R.layout.pmw_icon_package_list);
        
        final PackageManager pm = getPackageManager();

        new AsyncTask<Void, Void, Void>() {
			boolean found = false;
        	@Override protected Void doInBackground(Void... params) {
		        activated_list = pmw_settings.getNotificationPackages(pmw_icon_package_list.this);
		        if( activated_list == null )
		        	activated_list = "";
		        // Flags of 0 ask for basic package info only; labels and icons are fetched per
		        // package further down.
		        List<PackageInfo> package_list = pm.getInstalledPackages(0);
		        
		        //Drop activated packages that are not icon packages or no longer installed
 		        if( activated_list.length() != 0 ) {
			        boolean modified = false;
			        String[] activated_pkgs = activated_list.split(" ");
					for(String pkg : activated_pkgs) {
						if (!pkg.startsWith("ccc71.pmw.icons")) {
							// Removes the whole id, space-bounded, so an id that is the prefix of
							// another leaves that one whole.
							activated_list = (" " + activated_list + " ").replace(" " + pkg + " ", " ").trim();
							modified = true;
						} else {
							try {
								// Used only as an existence check: a NameNotFoundException means
								// the id is no longer installed, so it is removed from the string.
								pm.getPackageGids(pkg);
							} catch (PackageManager.NameNotFoundException e) {
								activated_list = (" " + activated_list + " ").replace(" " + pkg + " ", " ").trim();
								modified = true;
							}
						}
					}
					// Saves only when something was dropped, so an unchanged list causes no write.
					if( modified )
						pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
		        }
		        
		        //Populate package list
		     	package_icons.clear();
		    	package_names.clear();
		    	package_ids.clear();
		        for (PackageInfo pi : package_list) {
		       		if (!pi.packageName.startsWith("ccc71.pmw.icons."))
		       			continue;
		        	try {
		        		// The three adds must stay together so the lists stay index-aligned; the
		        		// lookups that may throw come first.
		        		ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);
		        		Drawable icon = pm.getApplicationIcon(pi.packageName);
		        		package_names.add((String)pm.getApplicationLabel(ai));
						package_icons.add(icon);
						package_ids.add(pi.packageName);
						found = true;
					} catch (Exception e) {}
		        }
		        
		        // With no icon package installed there is nothing to choose, so the market search
		        // is opened and the activity closes.
		        if( !found ) {
		        	try {
		   				Intent market_intent = new Intent( Intent.ACTION_VIEW );
		   				market_intent.setData( Uri.parse("market://search?q=ccc71.pmw.icons") );
		   				market_intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		   				startActivity(market_intent);
		   			} catch( Exception ex ) { // market not available, show a toast on the UI thread
		   				runOnUiThread(new Runnable() { public void run() {
		   					Toast.makeText(pmw_icon_package_list.this,
		   						getString(R.string.text_requires_market), Toast.LENGTH_SHORT).show();
		   				}});
		   			} 
		        	// Cancelling makes AsyncTask skip onPostExecute, so no tables are built for an
		        	// activity that is closing.
		        	cancel(false);
					finish();
		        }
		        
		        return null;
        	}
    		
    		@Override protected void onPostExecute(Void result) {
    			super.onPostExecute(result);
    			
    			installed_table = (TableLayout)findViewById(R.id.package_list);
    			// The first two children of each table come from the layout and are kept; only
    			// rows added by an earlier pass are removed.
    			while( installed_table.getChildCount() > 2 )
    				installed_table.removeViewAt(2);
    			activated_table = (TableLayout)findViewById(R.id.package_activated);
    			while( activated_table.getChildCount() > 2 )
    				activated_table.removeViewAt(2);
    			
    			int count = package_ids.size();
    			for(int i = 0;i < count;i++) {
	       			View v = createRow(pm, i, false);
	       			
	       			installed_table.addView(v);
	       			
	       			// Matches an id followed by a space or at the end of the string; for example,
	       			// in "x y" x matches through "x " and y matches through endsWith.
	       			if( activated_list.contains(package_ids.get(i)+" ") || activated_list.endsWith(package_ids.get(i)) ) {
	       				v = createRow(pm, i, true);
	       				activated_table.addView(v);
	       			}
    			}

    			// The More button and the installed-packages heading both open the market search
    			// for icon packages.
    			findViewById(R.id.button_more).setOnClickListener(rowOnMoreListener);
    			findViewById(R.id.text_installed_packages).setOnClickListener(rowOnMoreListener);
    		}
    		
        }.execute();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		package_icons.clear();
    	package_names.clear();
    	package_ids.clear();
    }
    
    /**
     * Builds one row with an icon and a label for index i. An active row removes the package on
     * click and gets a settings icon when the package has a ccc71.pmw.icons.pmw_preferences
     * activity. An inactive row adds the package on click.
     */
    private View createRow(PackageManager pm, int i, boolean active) {
   		TableRow new_row = new TableRow(this);
   		
   		//Icon
		ImageView iv = new ImageView(this);
		iv.setImageDrawable(package_icons.get(i));
		new_row.addView(iv);
		
   		//Text
    	TextView new_txt = new TextView(this);
    	new_txt.setPadding(2, 2, 2, 2);
    	new_txt.setTextSize(18f);
    	new_txt.setText(package_names.get(i));
    	new_txt.setGravity(Gravity.CENTER_VERTICAL);
    	new_row.addView(new_txt);
    
    	// The index is stored as the view id so the listeners can map a row back to the three
    	// lists.
    	new_row.setId(i);
    	if( active ) {
    		new_row.setOnClickListener(rowOnRemoveListener);
    		new_row.setOnTouchListener(rowOnTouchListener);
    		//Add a config button
    		ActivityInfo activityInfo = null;
    		try {
				ComponentName cn = new ComponentName(package_ids.get(i), "ccc71.pmw.icons.pmw_preferences");
				activityInfo = pm.getActivityInfo(cn, 0);
			} catch (PackageManager.NameNotFoundException e) {
				//Ignore, no config list
			}
    		if( activityInfo != null ) {
    			ImageView configIcon = new ImageView(this);
    			// Same index as its row, read by onConfigClickListener to find the package.
    			configIcon.setId(i);
    			configIcon.setImageResource(R.drawable.settings);
    			configIcon.setOnClickListener(onConfigClickListener);
    			new_row.addView(configIcon, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
    			              TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            }
    	} else {
    		new_row.setOnClickListener(rowOnClickListener);
    		new_row.setOnTouchListener(rowOnTouchListener);
    	}
    	
    	return new_row;
    }
	
	/**
	 * Highlights the touched row in translucent white and clears the previous highlight; returning
	 * false lets the row's click listener still run.
	 */
	private View.OnTouchListener rowOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if( selected_row != null && selected_row != view )
				selected_row.setBackgroundColor(Color.TRANSPARENT);
			selected_row = view;
			selected_row.setBackgroundColor(0x40ffffff);
			return false;
		}
	};
	
	private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();
			// Clears the touch highlight, since this row stays in the installed table.
			view.setBackgroundColor(Color.TRANSPARENT);
			String selected = package_ids.get(view.getId());
			// Padding with spaces matches whole ids only, so a package that is already active is
			// not added twice.
			if( !(" " + activated_list + " ").contains(" " + selected + " ") ) {
				PackageManager pm = getPackageManager();
				View v = createRow(pm, id, true);
				activated_table.addView(v);
				activated_list = activated_list + " " + selected;
				// Trimming covers the empty-list case: "" becomes " x" and then "x".
				activated_list = activated_list.trim().replace("  ", " ");
				Log.i("process_monitor_widget","Added package:"+selected+" = "+activated_list);
				pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
			}
		}
	};
	
	private View.OnClickListener rowOnRemoveListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Removes only this row from the active table; the installed table still lists the
			// package, so it can be added again.
			activated_table.removeView(view); //Assumes views have the right ID
			String selected = package_ids.get(view.getId());
			// Space padding removes the whole id: with the list "a b" and b selected, " a b "
			// becomes " a " and then "a".
			activated_list = (" " + activated_list + " ").replace(" " + selected + " ", " ").trim();
			Log.i("process_monitor_widget","Removed package:"+selected+" = "+activated_list);
			pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
		}
	};
	
	/**
	 * Repeats the preferences-activity lookup at click time; if the package or activity is gone,
	 * or the launch throws, it only writes a log line.
	 */
	private View.OnClickListener onConfigClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				int id = view.getId();
				String package_name = package_ids.get(id);
				ActivityInfo activityInfo = null;
				try {
					PackageManager pm = pmw_icon_package_list.this.getPackageManager();
					ComponentName cn = new ComponentName(package_name, "ccc71.pmw.icons.pmw_preferences");
					activityInfo = pm.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException e) {
					//Ignore, no config list
				}
				
				if (activityInfo != null ) {
					Intent conf = new Intent();
					conf.setClassName(activityInfo.packageName, activityInfo.name);
					startActivity(conf);
				} else {
					Log.e("process_monitor_widget", "Cannot launch configuration for icon package");
				}
			}
			catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to launch configuration for icon package", e);
			}
		}};

	/**
	 * Opens the market search for icon packages; if no market app can handle it, only a log line
	 * is written.
	 */
	private View.OnClickListener rowOnMoreListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
   				Intent market_intent = new Intent( Intent.ACTION_VIEW );
   				market_intent.setData( Uri.parse("market://search?q=ccc71.pmw.icons") );
   				market_intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
   				startActivity(market_intent);
   			} catch( Exception ex ) {
   				Log.e("process_monitor_widget","Failed to view application market apps: "+ex.getMessage());
   			} 
		}
	};
}
