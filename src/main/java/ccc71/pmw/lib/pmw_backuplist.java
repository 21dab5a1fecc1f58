/*
 * Shows the entries of the backup folder as a table and runs restore, delete and share on the rows
 * the user selects. Loading has two background stages. updateAppList lists the folder and builds
 * one placeholder row per entry, with the row id set to that entry's index in apks. updateAppData
 * then reads each backup archive, sorts the valid ones by label, and publishes four UI steps:
 * reorder the rows, add a version line under each row, set the icons, and fill in the sizes. The
 * selection in selected_rows drives the buttons, and restore results come back through two
 * handlers. The paused and needRefresh flags make a load that is cut short by onPause start again
 * on resume.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.control.pmw_am_msg;
import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.control.pmw_app_manager.AppLocation;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_share;
import ccc71.utils.ccc71_utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Backuplist takes care of displaying the list of backups to the user and offering the right operations.
 *
 */
public class pmw_backuplist extends pmw_activity {

	/**
	 * Background of selected rows. Other rows alternate in pairs of children between back_color
	 * and transparent, so deselecting restores the stripe for the row's pair.
	 */
	private static int SELECTED_COLOR = 0x70a0a0ff;
	
	/**
	 * Child positions inside each TableRow: icon, label, then the size text that step 3 of
	 * updateAppData fills.
	 */
	private static int ROW_IMAGE = 0;
	private static int ROW_NAME = 1;
	private static int ROW_USED = 2;
	/**
	 * Byte size used for the zip streams' buffers and for the copy chunk when building the share
	 * archive.
	 */
	private static int BUFFER = 2048;

	/**
	 * Static so other screens can ask for a reload. onResume reloads when it is set, and an
	 * interrupted load also sets it.
	 */
	static boolean needRefresh = false;
	
	/**
	 * Shared by multi-app restore and multi-app delete. refreshView does not reload while it is
	 * showing, and CommandRestoreHandler counts progress on it.
	 */
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Package names of failed restores in the current batch, one per line. It is emptied at the
	 * start of each multi restore and shown in the summary dialog.
	 */
	private static String errorMsg = "";
	/**
	 * OR of the reboot flags from successful restores in the current batch. It selects which
	 * success message is shown.
	 */
	private static boolean needReboot = false;
	/**
	 * Locale-aware comparison used to keep newApps in label order while it is built.
	 */
	private static Collator stringComparator = Collator.getInstance(Locale.getDefault());

	/**
	 * Entries of the backup folder as listed. Each row's id is an index into this array, and
	 * getSelectedAPK resolves selected rows through it.
	 */
	private String[] apks;
	/**
	 * Recorded install path per backup, parallel to apks and filled by updateAppData. An entry
	 * stays null when neither the cache nor info.txt gives one.
	 */
	private String[] destinations;
	private String backup_path;
	private int back_color;
	private int user_color;
	private int system_color;
	private float font_size;
	private Button b_multi;
	private Button b_select;
	private Button b_share;
	/**
	 * Saved in onPause and applied once updateAppData finishes, so a reload keeps the list where
	 * it was.
	 */
	private int scrollPosition = 0;
	/**
	 * Type filter, cycled All, User, System by the select button. It decides which rows are hidden
	 * at load time and when the filter changes.
	 */
	private Selection selectedTypes = Selection.All;
	/**
	 * Holds only TableRows, never their version lines. A click on a version line is mapped back to
	 * the row above it.
	 */
	private ArrayList<View> selected_rows = new ArrayList<View>();
	private View b_restore;
	private View b_delete;
	/**
	 * When false, a row click replaces the selection. When true, a click toggles the clicked row
	 * in and out of the selection.
	 */
	private boolean multi_select = false;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Returns before any view lookup when the activity is already finishing.
    	if (isFinishing()) return;
    	
    	// initHandler calls refreshView when it receives a message, unless the activity is
    	// finishing.
    	pmw_init.initAll(this, initHandler);

        setContentView(R.layout.pmw_backuplist);
        
        b_restore = findViewById(R.id.button_restore);
        b_restore.setOnClickListener(restoreOnClickListener);
        // With the popup setting on, a plain click already opens the restore menu. The long press
        // is added only when the popup is off and root is available.
        if (!pmw_settings.getRestorePopup(this) && pmw_command_runner.root_available) {
        	b_restore.setOnLongClickListener(restoreOnLongClickListener);
        }

        b_delete = findViewById(R.id.button_delete);
        b_delete.setOnClickListener(deleteOnClickListener);

        b_multi = (Button) findViewById(R.id.button_multi);
        b_multi.setOnClickListener(multiOnClickListener);
        b_multi.setOnLongClickListener(multiOnLongClickListener);

        b_select = (Button) findViewById(R.id.button_select);
        b_select.setOnClickListener(selectOnClickListener);

        b_share = (Button) findViewById(R.id.button_share);
        b_share.setOnClickListener(shareOnClickListener);

    	// Without USB debugging, onCreateContextMenu also drops both SD restore entries.
    	if (!pmw_app_manager.isDebugEnabled(this)) {
        	Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging), Toast.LENGTH_SHORT);
        	toast.show();
    	}
        
		//read settings
    	font_size = pmw_settings.getFontSize(this);
		// Colors are read once. Besides painting rows, the user and system colors let the "select
		// all user/system" items tell rows apart by comparing label text color.
		back_color = pmw_settings.getBackColor(pmw_backuplist.this);
		user_color = pmw_settings.getUserColor(pmw_backuplist.this);
		system_color = pmw_settings.getSystemColor(pmw_backuplist.this);
		
		//refresh
	    refreshView();
    }
    
    @Override
	protected void onPause() {
		// Scroll offset is read before super.onPause so onPostExecute of the next load can restore
		// it.
		ScrollView sv = (ScrollView) findViewById(R.id.scroller);
		if (sv != null) scrollPosition = sv.getScrollY();
    	super.onPause();
		// Background loading passes poll this flag and stop at their next check.
		paused = true;
		// A load still running stops at the pause, so the list is loaded again on resume.
		if (!findViewById(R.id.button_sort).isEnabled()) needRefresh = true;
	}

    
    @Override
    protected void onResume() {
    	super.onResume();
    	paused = false;
    	// Other screens set needRefresh after changing apps or backups.
    	if (needRefresh) refreshView();
	}

	/**
	 * Keeps getIntent current when an existing instance receives a new intent.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    }
    
	/**
	 * Clears both flags, then reloads only if no batch progress dialog is showing. Sort, restore,
	 * delete and share are disabled and the selection is dropped, because the rows are about to be
	 * rebuilt. The sort button is enabled again in updateAppData's onPostExecute.
	 */
	private void refreshView() {
		paused = false;
		needRefresh = false;
    	if (mProgressDialog == null || !mProgressDialog.isShowing()) {
    	        findViewById(R.id.button_sort).setEnabled(false);
    	        b_restore.setEnabled(false);
    	        b_delete.setEnabled(false);
    	        b_share.setEnabled(false);
    	        selected_rows.clear();
    			updateAppList();
    	}
	}

	/**
	 * Drops the package cache and the arrays. CommandSingleRestoreHandler checks apks for null
	 * before using it.
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	ppc = null;
    	
    	apks = null;
    	destinations = null;
    	selected_rows.clear();
    	System.gc();
	}
    
    // context menu management
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // N counts every child, so it includes both the TableRows and their version lines.
	    final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
	    int N = table.getChildCount();

		// Restore items map to performRestore(location, settings). The "no settings" items pass
		// false. menu_restore_settings passes AppLocation.None, for which performRestore hands
		// restoreApp a null destination.
		if (item.getItemId() == R.id.menu_restore_auto) {
		    performRestore(AppLocation.Unknown, true);
		
		} else if (item.getItemId() == R.id.menu_restore_user_no_settings) {
		    performRestore(AppLocation.User, false);
		
		} else if (item.getItemId() == R.id.menu_restore_system_no_settings) {
		    performRestore(AppLocation.System, false);
		
		} else if (item.getItemId() == R.id.menu_restore_sd_no_settings) {
		    performRestore(AppLocation.SD, false);
		
		} else if (item.getItemId() == R.id.menu_restore_sd) {
		    performRestore(AppLocation.SD, true);
		
		} else if (item.getItemId() == R.id.menu_restore_user) {
		    performRestore(AppLocation.User, true);
		
		} else if (item.getItemId() == R.id.menu_restore_system) {
		    performRestore(AppLocation.System, true);
		
		} else if (item.getItemId() == R.id.menu_restore_settings) {
		    performRestore(AppLocation.None, true);
		
		} else if (item.getItemId() == R.id.menu_sort_data) {
		    ((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_data);
		    // Rows are about to move, so the selection is cleared. The sort runs off the UI thread
		    // and uses msgHandler for table changes, keyed on the size column, the label column or
		    // install order.
		    selected_rows.clear();		
		    new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {
	            	pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, ROW_USED));
	    	        return null;
	        	}
	            
	    		}.execute();
		    
		} else if (item.getItemId() == R.id.menu_sort_name) {
		    ((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_name);
		    selected_rows.clear();
		    new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {
	            	pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, ROW_NAME));
	    	        return null;
	        	}
	            
	    		}.execute();
	
		} else if (item.getItemId() == R.id.menu_sort_install) {
		    ((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_install);
		    selected_rows.clear();
		    new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {
	            	pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, pmw_applist.SORT_INSTALL));
	    	        return null;
	        	}
	            
	    		}.execute();
	
		} else if (item.getItemId() == R.id.menu_select_all) {
		    // Only visible TableRows are selected. Version lines and rows hidden by the filter are
		    // skipped.
		    selected_rows.clear();
		    for (int i=0; i<N; ++i) {
		    	View v = table.getChildAt(i);
		    	if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
		    		selected_rows.add(v);
		    		v.setBackgroundColor(SELECTED_COLOR);
		    	}
		    }
		
		} else if (item.getItemId() == R.id.menu_select_none) {
		    // Resets every child, version lines included, to its pair stripe. For children 0,1
		    // (i/2)%2 is 0, giving back_color; children 2,3 give 1, transparent; children 4,5 give
		    // back_color again.
		    selected_rows.clear();
		    for (int i=0; i<N; ++i) {
		    	View v = table.getChildAt(i);
		    	if ((i/2)%2 == 0) v.setBackgroundColor(back_color);
				else v.setBackgroundColor(Color.TRANSPARENT);
		    }
		
		} else if (item.getItemId() == R.id.menu_select_all_user) {
		    // Label color was set in step 0 of updateAppData from isSystem. Visible rows whose
		    // color is not the user color are repainted with their stripe instead of being
		    // selected.
		    selected_rows.clear();
		    for (int i=0; i<N; ++i) {
		    	View v = table.getChildAt(i);
		    	if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
		    		TableRow tr = (TableRow) v;
		    		TextView tv = (TextView) tr.getChildAt(ROW_NAME);
		    		ColorStateList csl = tv.getTextColors();
		    		int clr = csl.getDefaultColor();
		    		if (clr == user_color) {
		    			selected_rows.add(tr);
		    			tr.setBackgroundColor(SELECTED_COLOR);
		    		}
		    		else if ((i/2)%2 == 0) tr.setBackgroundColor(back_color);
					else tr.setBackgroundColor(Color.TRANSPARENT);
		    	}
		    }
		
		} else if (item.getItemId() == R.id.menu_select_all_system) {
		    selected_rows.clear();
		    for (int i=0; i<N; ++i) {
		    	View v = table.getChildAt(i);
		    	if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
		    		TableRow tr = (TableRow) v;
		    		TextView tv = (TextView) tr.getChildAt(ROW_NAME);
		    		ColorStateList csl = tv.getTextColors();
		    		int clr = csl.getDefaultColor();
		    		if (clr == system_color) {
		    			selected_rows.add(tr);
		    			tr.setBackgroundColor(SELECTED_COLOR);
		    		}
		    		else if ((i/2)%2 == 0) tr.setBackgroundColor(back_color);
					else tr.setBackgroundColor(Color.TRANSPARENT);
		    	}
		    }
		    
		} else if (item.getItemId() == R.id.menu_select_non_installed) {
		    // Checks the version line right after each visible row.
		    selected_rows.clear();
		    for (int i=0; i<N; ++i) {
		    	View v = table.getChildAt(i);
		    	if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
		    		TableRow tr = (TableRow) v;
		    		View tv = table.getChildAt(i+1);
		    		if (TextView.class.isInstance(tv)) {
			    		// The line's id is versionDiff, the backup version code minus the
			    		// installed one, with the installed code at -1 when the package is
			    		// missing. A backup of code 5 with no install gives 6 and is selected. It
			    		// is also selected when the backup code is higher than the installed one,
			    		// for example 12 over 10 gives 2.
			    		if (tv.getId() > 0) {
			    			selected_rows.add(tr);
			    			tr.setBackgroundColor(SELECTED_COLOR);
			    		}
			    		else if ((i/2)%2 == 0) tr.setBackgroundColor(back_color);
						else tr.setBackgroundColor(Color.TRANSPARENT);
		    		}
		    	}
		    }
		}
		
		//enable buttons depending on whether we have selection or not
		if (selected_rows.size() != 0) {
		    b_delete.setEnabled(true);
		    b_restore.setEnabled(true);
		} else {
		    b_delete.setEnabled(false);
		    b_restore.setEnabled(false);
		}
		// Restore, delete and share follow the selection, so an empty result leaves all three
		// disabled.
		b_share.setEnabled(selected_rows.size() != 0);
	
		// Returns true so the menu selection counts as handled here.
		return true;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The view picks the menu: the multi button gets the selection menu, the restore button
		// gets the restore menu, and any other view (the sort button) gets the sort menu.
		super.onCreateContextMenu(menu,v,menuInfo);
		if (v == b_multi) {
			getMenuInflater().inflate(R.menu.pmw_menu_select_backups, menu);
		} else if (v == b_restore) {
			getMenuInflater().inflate(R.menu.pmw_menu_restore, menu);
			// SD restore entries are removed when USB debugging is off.
			if (!pmw_app_manager.isDebugEnabled(this)) {
				menu.removeItem(R.id.menu_restore_sd);
				menu.removeItem(R.id.menu_restore_sd_no_settings);
			}
			if (!pmw_settings.getRestorePopup(this))
				menu.removeItem(R.id.menu_restore_auto);
		} else {
			getMenuInflater().inflate(R.menu.pmw_menu_sort_apps, menu);
			// Cache, frozen and backed-up sorts are removed from the shared sort menu. Sorting by
			// data size is kept only with root.
			menu.removeItem(R.id.menu_sort_cache);
			menu.removeItem(R.id.menu_sort_frozen);
			menu.removeItem(R.id.menu_sort_backedup);
			if (!pmw_command_runner.root_available) menu.removeItem(R.id.menu_sort_data);
		}
	}

	/**
	 * Created on each updateAppData run. The delete paths use it to drop cached backup data, and
	 * onDestroy sets it to null.
	 */
	private pmw_package_cache ppc;
	private PackageManager pm = null;
	private boolean paused = false;
	/**
	 * Stage one of loading. The background part lists the folder. If the list is null the task is
	 * cancelled, so onPostExecute does not run: the table stays as it was, updateAppData is not
	 * started, and the sort button stays disabled.
	 */
	private void updateAppList() {

		if (pm == null) pm = getPackageManager();
	    findViewById(R.id.button_sort).setEnabled(false);
		
		new AsyncTask<Void, Void, Void>() {
			
			String[] apk_list;
			
            @Override
            protected Void doInBackground(Void... params) {
        		//get backup list
    			backup_path = pmw_settings.getBackupLocation(pmw_backuplist.this);
    			// apks and the task's own apk_list point to the same array, so the rows built
    			// below index the array that later lookups use.
    			apks = new File(backup_path).list();
    			apk_list = apks;
    			if (apks == null)
    				cancel(false);
    	        return null;
        	}
            
    		@Override
    		protected void onPostExecute(Void result) {
    			super.onPostExecute(result);

    			if (isFinishing())
    				return;
    	    
    			TableLayout table = (TableLayout) findViewById(R.id.apps_table);
    			// The table is rebuilt from scratch. Only column 1, the label, may shrink, so the
    			// icon and size stay at full width.
    			table.removeAllViews();
    			table.setColumnShrinkable(0, false);
    			table.setColumnShrinkable(2, false);
    			table.setColumnShrinkable(3, false);
    			table.setColumnShrinkable(1, true);

    			// Icon cell size in pixels is (font_size + 6) times display density. For example,
    			// font 14 at density 2 gives 40 px.
    			int size = (int) ((font_size+6)*getResources().getDisplayMetrics().density);

    			if (apk_list != null) {
    				int N = apk_list.length;
    				// Sized like apk_list, so every row id is also a valid index here.
    				// updateAppData fills it.
    				destinations = new String[N];
    				// Building stops when the activity pauses. In that case the second pass is not
    				// started, and the list is loaded again on resume.
    				for (int i=0; i<N && !paused; ++i) {
    					String apk_name = apk_list[i];
    					TableRow new_row = new TableRow(pmw_backuplist.this);
    					// The row id is the entry's index in apk_list. getSelectedAPK,
    					// getSelectedDestination, the filter thread and step 3 all read it back
    					// that way.
    					new_row.setId(i);

    					ImageView img = new ImageView(pmw_backuplist.this);
    					img.setImageResource(R.drawable.loading);
    					img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    					// Placeholder image until step 2 sets the real icon.
    					new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT));

    					TextView new_txt = new TextView(pmw_backuplist.this);
    					new_txt.setPadding(4, 2, 4, 2);
    					new_txt.setTextSize(font_size+2);
    					// The label starts as the folder entry name. Step 0 replaces it with the
    					// resolved label.
    					new_txt.setText(apk_name);
    					new_row.addView(new_txt, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

    					TextView new_txt1 = new TextView(pmw_backuplist.this);
    					new_txt1.setPadding(4, 2, 4, 2);
    					new_txt1.setTextSize(font_size - 2);
    					// Empty size cell. Step 3 writes the folder size here.
    					new_row.addView(new_txt1, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    					new_row.setOnClickListener(rowOnClickListener);
    					table.addView(new_row);
    					
    					// Entries without <name>/<name>.apk are hidden now and removed in step 0.
    					if (!new File(backup_path+"/"+apk_name+"/"+apk_name+".apk").exists())
    						new_row.setVisibility(View.GONE);
    				}
    				if (!paused) updateAppData();
    				else needRefresh = true;
    			}
    		}
    		
    		}.execute();
		
	}
    
	/**
	 * Stage two of loading. The background part turns each valid entry into an AppData kept in
	 * label order, then computes versions, icons and folder sizes. After each part it publishes a
	 * step, 0 to 3, which the UI thread applies to the table. Any check that sees paused or a
	 * finishing activity cancels the task, so onPostExecute is skipped.
	 */
	private void updateAppData() {

		// These three collections are filled in the background and read by onProgressUpdate. Each
		// step is published only after the data it needs is complete.
		final pmw_storage_details storage_information = new pmw_storage_details();
		final ArrayList<Integer> removeRows = new ArrayList<Integer>();
		final ArrayList<AppData> newApps = new ArrayList<AppData>();
		
		new AsyncTask<Void, Integer, Void>() {

			String[] apk_list;
			// Taken when the task is created, so this run fills the destinations array that
			// existed at that time.
			String[] destination_list = destinations;
			
			@Override
            protected Void doInBackground(Void... params) {
				
        		//get PackageManager if needed
        		if (pm == null) pm = getPackageManager();
        		// Published to ppc so the delete handlers use the same cache that this load fills.
        		pmw_package_cache packageCache = new pmw_package_cache(pmw_backuplist.this, pm);
        		ppc = packageCache;
        		
        		apk_list = apks;
        		// paused is set in onPause. Any pass that sees it gives up without touching the
        		// table, and onResume then loads the list again.
        		if (paused || apk_list == null || destination_list == null) {
        			cancel(false);
        			return null;
        		}
        		
        		//create entries for app info
    			int N = apk_list.length;
    			for (int i=0; i<N; ++i) {
    				
					if (paused) {
						cancel(false);
						return null;
					}
    				
        			String apk_name = apk_list[i];
        			
        			// The media marker file gets no entry, and its placeholder row is queued for
        			// removal.
        			if (apk_name.equals(".nomedia")) {
        				// Adding at the front keeps removeRows in descending order. With invalid
        				// indices 2 then 5 it holds [5, 2], so removing child 5 first leaves child
        				// 2 where it was.
        				removeRows.add(0, i);
        				continue;
        			}

        			// No archive means the entry is dropped from the table and its cached backup
        			// data is deleted.
        			if (!new File(backup_path+"/"+apk_name+"/"+apk_name+".apk").exists()) {
        				removeRows.add(0, i); //remove them from the backup list
        				packageCache.deleteBackupData(apk_name);
        				continue;
        			}
        			
        			//get package info
        			PackageInfo pi = null;
        			try {
        				// Any parse exception is swallowed, and the null result is handled as an
        				// invalid backup just below.
        				pi = pm.getPackageArchiveInfo(backup_path+"/"+apk_name+"/"+apk_name+".apk", 0);
        			}
        			catch(Exception ex) {}
        			
        			if (pi == null || pi.applicationInfo == null) {
        				
        				removeRows.add(0, i); //remove them from the backup list
        				packageCache.deleteBackupData(apk_name);
        				continue;
        			}

        			final AppData ad = new AppData();
        			
					// Pointing the application info at the archive lets the package manager load
					// the label and icon from it rather than from an installed copy.
					if (ccc71_sdk.isMinSDKVersion(8)) {
	        			pi.applicationInfo.sourceDir = backup_path+"/"+apk_name+"/"+apk_name+".apk";
	        			pi.applicationInfo.publicSourceDir = backup_path+"/"+apk_name+"/"+apk_name+".apk";
					}

					//get backup data
       				pmw_backup_data bd = packageCache.getBackupData(apk_name);
        			// Label and destination come from the cached backup data first. The label then
        			// falls back to the cache's name for the entry.
        			String label = null;
            		String destination = null;
                	if (bd != null) {
                		label = bd.name;
                		destination = bd.destination;
                	}
                	
                	// When either value is still missing, the label is taken from the archive and
                	// info.txt is read: its first line is a label and its second a destination.
                	if (label == null)
                		label = packageCache.getName(apk_name);
                	
                	if (label == null || destination == null) {
                		
                		// This assignment replaces any cached label, so the first line of info.txt
                		// is used only when the archive's label is null. Read errors leave
                		// destination as it was.
                		label = (String) pm.getApplicationLabel(pi.applicationInfo);
                		//read destination (and label if missing) from info.txt
            			  try {
            				  BufferedReader br = new BufferedReader(new FileReader(backup_path+"/"+apk_name+"/"+"info.txt"), 128);
            				  if (label == null)
            					  label = br.readLine();
            				  else br.readLine();
            				  destination = br.readLine();
            				  br.close();
                		}
            			  catch (Exception bex) {}
                	}
            		
        			// Last fallback is the folder entry name.
        			if (label == null)
        				label = apk_name;
        			
        			// The resolved label and destination are written into bd. It reaches the cache
        			// in the version pass only when its version name or code needs updating.
        			if (bd == null)
        				bd = new pmw_backup_data();
        			bd.name = label;
        			bd.destination = destination;
        			
        			// i is the entry's index in apk_list, which is the row id, so destinations
        			// stays aligned with the rows.
        			destination_list[i] = destination;
                	
                	final String app_name = label;
              		ad.name = app_name;
           			ad.pi = pi;
           			ad.pbd = bd;
           			// The position this row will have after step 0 removes every invalid row,
           			// because valid rows keep their relative order. For [a, .nomedia, b], a gets 0
           			// and b gets 1; once child 1 is removed, b's row sits at child 1.
           			ad.initialRowId = newApps.size();
           			
           			// A missing destination counts as the user folder for classification only. The
           			// destination array keeps the null.
           			ad.destination = destination == null ? pmw_app_manager.USER_APP_FOLDER : destination;
           			ad.isSystem = ad.destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER) || ad.destination.startsWith(pmw_app_manager.VENDOR_APP_FOLDER);
           			ad.isSD = ad.destination.startsWith(pmw_app_manager.SD_APP_FOLDER);
           			// Hidden when the current filter excludes its type. Step 0 applies this flag.
           			ad.hide =
           	    		(selectedTypes == Selection.System && !ad.isSystem) ||
           	    		(selectedTypes == Selection.User && ad.isSystem);
           			
					//insert sorted by name
					int M = newApps.size();
					// Insertion keeps newApps sorted by label. The new entry goes before the first
					// label that compares greater, so equal labels keep their arrival order.
					boolean inserted = false;
					for (int j=0; j<M; ++j) {
						if (stringComparator.compare(newApps.get(j).name, app_name) > 0) {
							inserted = true;
							newApps.add(j, ad);
							break;
						}
					}
					if (!inserted)
						newApps.add(ad);
        		}
				// Step 0 needs only the complete, sorted list of rows to keep.
				publishProgress(0);
        		
        		//create string resources
    	        final String notA = getString(R.string.text_n_a);
    	        final String notB = getString(R.string.text_no_backup);

    			//create entries for version name information
    			int M = newApps.size();
    			for (int i=0; i<M; ++i) {
    				
					if (paused || isFinishing()) {
						cancel(false);
						return null;
					}

    				AppData ad = newApps.get(i);
    				if (ad.pi == null) continue;

    				// The archive's package name, not the folder entry name. It is the key for
    				// setBackupData and for the installed-package lookup.
    				String apk_name = ad.pi.packageName;
    				ad.backupVersion = ad.pi != null ? (ad.pi.versionName != null ? ad.pi.versionName : notA) : notB;
    				final int backupVersionCode = ad.pi != null? ad.pi.versionCode : 0;
    				
    				// The cache is written only when the stored version name or code differs from
    				// the archive's.
    				if (ad != null && ad.pbd != null && (ad.pbd.version == null || !ad.pbd.version.equals(ad.backupVersion) || ad.pbd.code != backupVersionCode)) {
            				ad.pbd.version = ad.backupVersion;
            				ad.pbd.code = backupVersionCode;
            				packageCache.setBackupData(apk_name, ad.pbd);
            			}

    				String currentVersion = notA;
    				// Stays -1 when getPackageInfo throws, for example when the package is not
    				// installed.
    				int currentVersionCode = -1;
    				try {
						PackageInfo current_pi = pm.getPackageInfo(apk_name, 0);
						currentVersion = current_pi.versionName;
						currentVersionCode = current_pi.versionCode;
					} catch (Exception ex) {}
    				
    				if (currentVersion == null) currentVersion = notA;
   	    	 		ad.version = currentVersion;
   	    	 		// Backup code minus installed code. 10 against 10 gives 0 (green), 9 against
   	    	 		// 10 gives -1 (red), and 10 with nothing installed gives 11 (yellow).
   	    	 		ad.versionDiff  = (backupVersionCode - currentVersionCode);
    			}
				publishProgress(1);

        		//retrieve all app icons
    			for (int i=0; i<M; ++i) {
    	 			
					if (paused || isFinishing()) {
						cancel(false);
						return null;
					}

    	 			final AppData ad = newApps.get(i);
    	 			// Step 0 may not have given the app its table row yet (it runs on the UI thread).
    	 			ad.icon = packageCache.getIcon(ad.pi.applicationInfo);
    			}
    			publishProgress(2);

    			//finally update storage data
    			storage_information.updateSDFullFromPath(pmw_backuplist.this, backup_path, null);
    			// Step 3 reads folder_list and folder_usage from storage_information, which the
    			// call above fills for backup_path.
    			publishProgress(3);
    			
            	return null;
            }
            
    		@Override
    		protected void onProgressUpdate(Integer... values) {
    			
    			super.onProgressUpdate(values);
    			
    			// Nothing touches the table once the activity is paused or finishing. Later steps
    			// still arrive but return here too.
    			if (isFinishing() || paused) return;
    			
    			TableLayout table = (TableLayout) findViewById(R.id.apps_table);
    			
    			int M = newApps.size();
    			
    			
    			// Steps arrive in publish order. Steps 1 to 3 rely on step 0 having set ad.tr.
    			switch (values[0]) {
    			
    			case 0:
        			//remove invalid backups from the table
        			int N = removeRows.size();
        			// removeRows is in descending order, so each removal leaves the smaller
        			// indices still pointing at their rows. The bounds check skips indices beyond
        			// the current child count.
        			int TN = table.getChildCount();
        			for (int j=0; j<N; ++j) {
        				int vidx = removeRows.get(j);
        				if (vidx >= 0 && vidx < TN) table.removeViewAt(removeRows.get(j));
        			}

        			//attach table rows to app entries
        			for (int j=0; j<M; ++j) {
        				
        				AppData ad = newApps.get(j);
        				// After the removals, only valid rows remain and there are no version
        				// lines yet, so initialRowId is the row's child index.
        				View v = table.getChildAt(ad.initialRowId);
        				TableRow tr = TableRow.class.isInstance(v) ? ((TableRow) v) : null;
            			ad.tr = tr;
        			}
        			
        			//remove all rows from the table
        			table.removeAllViews();

        			//put back all rows in sorted order
        			for (int j=0; j<M; ++j) {

        				// All rows were detached above and are re-added here in newApps order,
        				// which is label order. Entries without a row are skipped.
        				final AppData ad = newApps.get(j);
        				if (ad.tr == null) continue;
        				
        				table.addView(ad.tr);
        				
					    // Text color marks system or user apps, and the select menu items compare
					    // against this color.
					    final TextView tv = TextView.class.isInstance(ad.tr.getChildAt(ROW_NAME)) ? ((TextView) ad.tr.getChildAt(ROW_NAME)) : null;
					    if (tv != null && ad.tr.getChildAt(ROW_NAME) != null) {
					    	
					    	if (ad.name != null && !ad.name.trim().equals(""))
				    			tv.setText(ad.name);
					    	if (ad.isSystem)
					    		tv.setTextColor(system_color);
					    	else
					    		tv.setTextColor(user_color);
						}
					    
					    // Applies the type filter computed in the background.
					    if (ad.hide) ad.tr.setVisibility(View.GONE);
        			}
    			
    				break;
    				
    			// Inserts each version line directly after its row, so the table becomes row/line
    			// pairs. The striping, row clicks, delete and CommandSingleRestoreHandler all
    			// depend on this pair layout.
    			case 1:
        			String currentV = getString(R.string.text_current_version);
        			String backupV = getString(R.string.text_backup_version);
        			
    				//put version name information
    				for (int i=0; i<M; ++i) {
    					AppData ad = newApps.get(i);
    					final TableRow tr = ad.tr;
    					if (tr == null) continue;
    					
    					TextView new_txt = new TextView(pmw_backuplist.this);
    					new_txt.setPadding(2, 2, 2, 2);
    					new_txt.setTextSize(font_size-2);
    					new_txt.setText(currentV+" "+ad.version+" - "+backupV+" "+ad.backupVersion);
    					// Green when the versions match, red when the backup is older than the
    					// installed app, and yellow when it is newer or the app is not installed.
    					if (ad.versionDiff == 0)
    						new_txt.setTextColor(Color.GREEN);
    					else if (ad.versionDiff < 0)
    						new_txt.setTextColor(Color.RED);
    					else
    						new_txt.setTextColor(Color.YELLOW);
    					
    					new_txt.setOnClickListener(rowOnClickListener);
    					// The id carries versionDiff for the "select non-installed" menu item.
    					new_txt.setId(ad.versionDiff);
    					// The index is looked up per row because every earlier insertion shifts
    					// the rows below it.
    					table.addView(new_txt, table.indexOfChild(tr)+1);
    					if (tr.getVisibility() == View.GONE) new_txt.setVisibility(View.GONE);
        			}

    				//set odd/even colors
    				for (int i=0; i<M; ++i) {
    					AppData ad = newApps.get(i);
    					if (ad.tr != null) {
    						int idx = table.indexOfChild(ad.tr);
    						// idx >> 1 is the pair number, and even pairs get back_color on both
    						// children. Row at idx 0 is pair 0, painted; idx 2 is pair 1, left
    						// transparent; idx 4 is pair 2, painted.
    						if ((idx >> 1) % 2 == 0) {
    							ad.tr.setBackgroundColor(back_color);
    							table.getChildAt(idx+1).setBackgroundColor(back_color);
    						}
    					}
    				}
    				
    				break;
    				
    			// Replaces the placeholder image. Without an icon the image turns INVISIBLE, so it
    			// still takes up its cell.
    			case 2:
        			//set app icons
        			for (int i=0; i<M; ++i) {
        				
        				AppData ad = newApps.get(i);
        				if (ad.tr == null) continue;
        				ImageView iv = (ImageView) ad.tr.getChildAt(ROW_IMAGE);
        				if (ad.icon != null) iv.setImageDrawable(ad.icon);
        				else iv.setVisibility(View.INVISIBLE);
        			}
        			
        			break;
        			
    			case 3:
        			
        			//set final size information
        			if (storage_information == null || storage_information.folder_list == null) break;
        			
        			// Each row is matched to a folder by comparing its entry name with every
        			// folder_list name.
        			int folderSize = storage_information.folder_list.length;
        			for (int j=0; j<M; ++j) {
    	    	 		
        				TableRow tr = newApps.get(j).tr;
    					if (tr == null) continue;

    					int row_id = tr.getId();
    	        		// Folders are matched by the backup directory name, and row_id is the row's
    	        		// index into apk_list.
    	        		String apk_name = apk_list[row_id];
    	    	 		
    	        		for (int i=0; i<folderSize; ++i) {
    	        			
    	        			if (apk_name.equals(storage_information.folder_list[i]) && i < storage_information.folder_usage.length) {
    	        				
    	        				TextView tv = TextView.class.isInstance(tr.getChildAt(ROW_USED)) ? ((TextView) tr.getChildAt(ROW_USED)) : null;
    							if (tv != null) {
    						        // Bytes to KB, for example 5,242,880 bytes gives 5120. The
    						        // view id also holds this KB value.
    						        final int size = (int) (storage_information.folder_usage[i]/1024L);
    								tv.setText(ccc71_utils.getAdvancedMb(size)); tv.setGravity(Gravity.RIGHT); tv.setId(size);
    							}
    	    	 			}
    	    	 		}
        			}
        			
        			break;
        			
    			default:
    				break;
    			}
    			
    		}

    		// Runs only when the task was not cancelled. It is where the sort button gets enabled
    		// again and gets its listener.
    		@Override
    		protected void onPostExecute(Void result) {
    			super.onPostExecute(result);
    			Button b = (Button) findViewById(R.id.button_sort);
    			b.setEnabled(true);
    			b.setOnClickListener(sortOnClickListener);
    			
    			//restore scroll position
    			if (scrollPosition != 0) {
    				ScrollView sv = (ScrollView) findViewById(R.id.scroller);
    				if (sv != null) sv.scrollTo(0, scrollPosition);
    			}
    		}
        	
        	
    	}.execute();
	}
	
	//low level restore
	private void performRestore(final AppLocation dest, final boolean settings) {
		// Other app screens are flagged for refresh before the restore starts. The user or system
		// list flag follows the target location.
		final int N = selected_rows.size();
		pmw_easy_apps.needRefresh = true;
		pmw_event_apps.needRefresh = true;
		if (dest == AppLocation.SD || dest == AppLocation.User)
			pmw_applist.needUserRefresh = true;
		else if (dest == AppLocation.System)
			pmw_applist.needSystemRefresh = true;
	    if (N != 1) {
	    	
	    	// Names and destinations are copied on the UI thread, because the worker thread must
	    	// not depend on selected_rows while the UI changes it.
	    	final ArrayList<String> selectedAPKs = new ArrayList<String>();
	    	final ArrayList<String> selectedDestinations = new ArrayList<String>();
	    	for (int i=0; i<N; ++i) {
	    		selectedAPKs.add(getSelectedAPK(selected_rows.get(i)));
	    		selectedDestinations.add(getSelectedDestination(selected_rows.get(i)));
	    	}
	    	
	    	mProgressDialog = new ProgressDialog(this);
	    	mProgressDialog.setOwnerActivity(this);		
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.title_restore_apps);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIcon(R.drawable.restore);
			mProgressDialog.setMessage(getString(R.string.text_preparing));
			mProgressDialog.setProgress(0);
			// The maximum is the batch size. CommandRestoreHandler closes the dialog when progress
			// reaches it, so each restoreApp call must send it one message.
			mProgressDialog.setMax(N);
			mProgressDialog.show();
			// Batch state is reset here, and CommandRestoreHandler accumulates into it.
			needReboot = false;
			
			TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
			// Long package names are cut in the middle over two lines.
			if (mTV != null) { mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE); mTV.setLines(2); }
			
			errorMsg = "";
    		
			Thread t = new Thread() {

				@Override
				public void run() {

					super.run();
					
					for (int i=0; i<N; ++i) {
						
						final String selected_apk = selectedAPKs.get(i);
						final String selected_destination = selectedDestinations.get(i);
						// A settings-only restore chooses its refresh flag per app from the
						// recorded destination.
						if (dest == AppLocation.None) {
							if (selected_destination != null && selected_destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER)) 
								pmw_applist.needSystemRefresh = true;
							else
								pmw_applist.needUserRefresh = true;
						}
		    	 		// Apps are restored one after another on this low-priority thread.
		    	 		// Settings-only restores pass a null destination.
		    	 		pmw_app_manager.restoreApp(pmw_backuplist.this, selected_apk, dest==AppLocation.None?null:selected_destination, dest, settings, CommandRestoreHandler);
	    	 		}
				
					// Runs after the loop, on the UI thread through msgHandler, and clears the
					// selection.
					msgHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mProgressDialog.setMessage(selectedAPKs.get(0));

		        	 		//remove selection after restore
					    	final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
						    int M = table.getChildCount();
						    for (int i=0; i<M; ++i) {
						    	View v = table.getChildAt(i);
						    	if (selected_rows.contains(v)) {
						    		selected_rows.remove(v);
						            // Deselected rows get a plain transparent background, whatever
						            // their stripe.
						            v.setBackgroundColor(Color.TRANSPARENT);
						    	}
						    }
						    selected_rows.clear();
						    b_restore.setEnabled(false);
						    b_delete.setEnabled(false);
						    b_share.setEnabled(false);
						}
					});
						
					
				}
				
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
	    	
		} else {

			// Single-app restore reports through CommandSingleRestoreHandler and uses no progress
			// dialog.
			final String selected_apk = getSelectedAPK(selected_rows.get(0));
			Log.w("process_monitor_widget","Selected apk ("+selected_rows.get(0).getId()+") "+selected_apk);
			String selected_destination = getSelectedDestination(selected_rows.get(0));
			// Only for choosing the refresh flag, a missing destination counts as the system
			// folder.
			if (selected_destination == null) selected_destination = pmw_app_manager.SYSTEM_APP_FOLDER;

			if (dest == AppLocation.None) {
				if (selected_destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER))
					pmw_applist.needSystemRefresh = true;
				else pmw_applist.needUserRefresh = true;
			} else if (dest == AppLocation.User || dest == AppLocation.SD)
				pmw_applist.needUserRefresh = true;
			else if (dest == AppLocation.System)
				pmw_applist.needSystemRefresh = true;

			// The restore itself gets the recorded destination, which may be null (no apk install).
			final String destination = getSelectedDestination(selected_rows.get(0));
			Thread t = new Thread() {

				@Override
				public void run() {

					super.run();

		 	 		// Runs off the UI thread. Settings-only restores pass a null destination here
		 	 		// as well.
		 	 		pmw_app_manager.restoreApp(pmw_backuplist.this, selected_apk, dest==AppLocation.None?null:destination, dest, settings, CommandSingleRestoreHandler);
				
				}
				
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
	    	
		}
	}
	
	//recursive delete dir method
	private static boolean deleteDir(File dir) {
	    // Depth-first: children are deleted before their folder. The first failure returns false
	    // and leaves the rest in place.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; ++i) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) return false;
	        }
	    }
	    // Deletes the file, or the folder once it is empty.
	    return dir.delete();
	}

	/**
	 * Maps a row's id back to its folder entry name, or null when the id falls outside apks.
	 */
	private String getSelectedAPK(View view) {
		int idx = view.getId();
	    return idx >= 0 && idx < apks.length ? apks[idx] : null;
	}

	/**
	 * The bound uses apks.length because destinations is built with the same length.
	 */
	private String getSelectedDestination(View view) {
		int idx = view.getId();
	    return idx >= 0 && idx < apks.length ? destinations[idx] : null;
	}

	/**
	 * Shows the on or off icon and text for the current multi-select mode.
	 */
	private void updateMultiSelect() {
		if (multi_select) {
			b_multi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.multi_on, 0, 0);
			b_multi.setText(R.string.button_multi_on);		
		} else {
			b_multi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.multi_off, 0, 0);
			b_multi.setText(R.string.button_multi_off);		
		}
	}
	
	/**
	 * Type filter values, cycled by selectOnClickListener.
	 */
	@SuppressWarnings("unused")
	private enum Selection {All, User, System};
	
	/** Intialize handler */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reloads the list when a message arrives and the activity is still active.
			if (isFinishing()) return;
        	refreshView();
		}
	};
	
	/** Posts UI updates to the main thread */
	private Handler msgHandler = new Handler();
	
	/**
	 * With the popup setting, a click opens the restore menu. Otherwise root users get an
	 * automatic restore of the selection, and without root the system installer opens for the
	 * first selected backup's apk through a file URI.
	 */
	protected View.OnClickListener restoreOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	if (pmw_settings.getRestorePopup(pmw_backuplist.this)) {
		    	registerForContextMenu(v);
	    		openContextMenu(v);
	    	} else {
	    		if (pmw_command_runner.root_available) {
	    			performRestore(AppLocation.Unknown, true);
	    		}
	    		else {
		    		final String apk_name = getSelectedAPK(selected_rows.get(0));
	    			String apk_path = pmw_settings.getBackupLocation(pmw_backuplist.this)+"/"+apk_name+"/"+apk_name+".apk";
	    			Log.w("process_monitor_widget","Trying to launch installer for "+apk_path);
	    		    Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setDataAndType(Uri.parse("file://"+apk_path), "application/vnd.android.package-archive");
	    		    startActivity(intent);
	    		}
	    	}
			
		}
	};
	
	/**
	 * Called once per single-app restore. On success it finds the row whose folder entry equals
	 * the restored package name and turns its version line green. It shows the backup archive's
	 * version as both current and backup, or n/a for both when the archive gives none.
	 */
	private Handler CommandSingleRestoreHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			final pmw_am_msg data = (pmw_am_msg) msg.obj;

			// apks is checked because onDestroy sets it to null.
			if (data.success && apks != null) {
				if (data.path != null)
					Log.w("process_monitor_widget","Restored app to "+data.path);
				else Log.w("process_monitor_widget","Restored app " + data.pkg_name + " settings");
    		
                final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
                int N = table.getChildCount();
                // Steps by two through the row/line pairs, so i is always a TableRow position and
                // i + 1 its version line.
                for (int i=0; i<N; i+=2) {
                	View tableRow = table.getChildAt(i);
                	TableRow tr = TableRow.class.isInstance(tableRow) ? (TableRow) tableRow : null;
                	if (tr == null) continue;
                	// Skips ids outside apks before indexing into it.
                	if (tr.getId() >= apks.length) continue;
                	if (!apks[tr.getId()].equals(data.pkg_name)) continue;
				    View tableText = table.getChildAt(i+1);
                	TextView txt = TextView.class.isInstance(tableText) ? (TextView) tableText : null;
                	
					if (txt != null) {
						String currentV = getString(R.string.text_current_version);
						String backupV = getString(R.string.text_backup_version);
            			PackageInfo backup_pi = null;
                		if (pm == null) pm = getPackageManager();
            			// Re-reads the archive to get the version that was just restored.
            			backup_pi = pm.getPackageArchiveInfo(backup_path+"/"+data.pkg_name+"/"+data.pkg_name+".apk", 0);
	    	    		txt.setTextColor(Color.GREEN);
            			if (backup_pi != null && backup_pi.versionName != null) {
	            			txt.setText(currentV+" "+backup_pi.versionName+" - "+backupV+" "+backup_pi.versionName);
            			}
            			else {
    	    				String notA = getString(R.string.text_n_a);
	            			txt.setText(currentV+" "+notA+" - "+backupV+" "+notA);
            			}
					}
                	
                	break;
                }
                
            } else {
            	
				Log.e("process_monitor_widget","Failed to restore of app to "+data.path);
			    
			}
			
			// The restore's message is shown whether it succeeded or failed.
			Toast toast = Toast.makeText(pmw_backuplist.this, data.message, Toast.LENGTH_SHORT);
			toast.show();
			
		};
	};
	
	/**
	 * Receives one message per app in a multi restore. It records failures or reboot needs and
	 * advances the shared progress dialog. When progress equals the maximum and the dialog still
	 * shows, it closes the dialog, shows a success or partial-failure summary, and reloads the
	 * list through the dialog's owner activity.
	 */
	private Handler CommandRestoreHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			//count handled apks + handle errors
			final pmw_am_msg data = (pmw_am_msg) msg.obj;

			// Failed packages are listed, and only successful ones can ask for a reboot.
			if (!data.success)
				errorMsg += data.pkg_name+"\r\n";
			else
				needReboot |= data.reboot;
			
			//update progress dialog
			synchronized(mProgressDialog) {
				mProgressDialog.incrementProgressBy(1);
				mProgressDialog.setMessage(data.pkg_name);
				int N = mProgressDialog.getMax();
				int progress = mProgressDialog.getProgress();
				// Closing happens only once progress equals the batch size. Summary errors are
				// swallowed, so the reload through the owner activity still runs.
				if (N == progress && mProgressDialog.isShowing()) { //close progress dialog
					try {
						mProgressDialog.dismiss();
						try {
							if (errorMsg.length() == 0)
									new AlertDialog.Builder(mProgressDialog.getContext()).setMessage(needReboot?R.string.text_all_succeeded_reboot:R.string.text_all_succeeded).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
							else new AlertDialog.Builder(mProgressDialog.getContext()).setTitle(R.string.text_partially_failed).setMessage(errorMsg).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
						}
						catch (Exception e) {}
						((pmw_backuplist) mProgressDialog.getOwnerActivity()).updateAppList();
					}
					catch (Exception ex) {
    					Log.e("process_monitor_widget","Failed to close progress dialog");
					}
				}
			}
		}
	};
	
	/**
	 * Confirms, then deletes the selected backups. Several rows go through a progress dialog and a
	 * background task. A single row is removed from the table at once, while its folder is deleted
	 * on a background thread.
	 */
	protected View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			
    		String s = getString(R.string.text_delete_backup_confirm);
    		new AlertDialog.Builder(pmw_backuplist.this)
    		.setMessage(s)
    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
		    	    final int N = selected_rows.size();
		    	    
		    	    // Only the easy-apps screen is flagged here, unlike restore.
		    	    pmw_easy_apps.needRefresh = true;
				    
		    	    if (N != 1) {
		    	    	
		    	    	// Rows and names are copied first, because the task reads them while
		    	    	// selected_rows may change.
		    	    	final ArrayList<View> selectedRows = new ArrayList<View>();
		    	    	final ArrayList<String> selectedAPKs = new ArrayList<String>();
		    	    	for (int i=0; i<N; ++i) {
		    	    		View row = selected_rows.get(i);
		    	    		selectedRows.add(row);
		    	    		selectedAPKs.add(getSelectedAPK(row));
		    	    	}
		    	    	
		    	    	mProgressDialog = new ProgressDialog(pmw_backuplist.this);
		    	    	mProgressDialog.setOwnerActivity(pmw_backuplist.this);
		    			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    			mProgressDialog.setTitle(R.string.title_backup_delete);
		    			mProgressDialog.setCancelable(false);
		    			mProgressDialog.setIcon(R.drawable.clear);
		    			mProgressDialog.setMessage(getString(R.string.text_preparing));
		    			mProgressDialog.setProgress(0);
		    			mProgressDialog.setMax(N);
		    			mProgressDialog.show();
		    			
						TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
						if (mTV != null) { mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE); mTV.setLines(2); }

						new AsyncTask<Void, Integer, Void>() {

				            @Override
				            protected Void doInBackground(Void... params) {
				            	// Each folder is deleted and its cache entry dropped in the
				            	// background. The index is published so the UI can remove that
				            	// row.
				            	for (int i=0; i<N; ++i) {
				    		    	final String apk = selectedAPKs.get(i);
					    			File f = new File(backup_path+"/"+apk);
				        	 		deleteDir(f);
				        	 		ppc.deleteBackupData(apk);
				        	 		publishProgress(i);
				    	 		}
				    	        return null;
				        	}
				            
				    		@Override
				    		protected void onProgressUpdate(Integer... progress) {
				    			super.onProgressUpdate(progress);
								if (isFinishing()) return;
			        			// Progress carries the index into the copied lists, which keeps
			        			// working after earlier rows have left the table.
			        			View row = selectedRows.get(progress[0]);
								final String apk = selectedAPKs.get(progress[0]);
					            final TableLayout table = (TableLayout) row.getParent();
					            int idx = table.indexOfChild(row);
					            if (idx >= 0 && idx < table.getChildCount()) {
					            	try {
					            		table.removeView(row);
					    	            // Removing the row moves its version line to the row's old
					    	            // index, and that line is removed next.
					    	            if (TextView.class.isInstance(table.getChildAt(idx)))
					    	            	table.removeViewAt(idx);
					            	}
					            	catch (Exception ex) {}
					            }
								mProgressDialog.setMessage(apk);
								// Progress shows the index of the last finished app.
								mProgressDialog.setProgress(progress[0]);
				    		}

				    		@Override
				    		protected void onPostExecute(Void result) {
				    			super.onPostExecute(result);
				    			// Clears the selection and closes the dialog once every folder has
				    			// been handled.
				    			selected_rows.clear();
				    			try {
				    				mProgressDialog.dismiss();
				    		        b_restore.setEnabled(false);
				    		        b_delete.setEnabled(false);
				    		        b_share.setEnabled(false);
				    			}
				    			catch (Exception ex) {}
				    		}
				        	
				        	
				    	}.execute();
		        	
				    
		    	} else {
			    	
					View row = selected_rows.get(0);
			    	final String apk = getSelectedAPK(row);
					Log.w("process_monitor_widget","Selected apk "+row.getId()+" = "+apk);
					final File f = new File(backup_path+"/"+apk);
					
					//remove from package cache
					ppc.deleteBackupData(apk);
					
					// The cache entry was dropped just above on the UI thread. The folder is
					// deleted on a low-priority thread, and the table is updated without waiting
					// for it.
					Thread t = new Thread() {

						@Override
						public void run() {

							super.run();

		    		 		deleteDir(f);
						
						}
						
					};
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
			
				    //remove them from the table
		            TableLayout table = (TableLayout) row.getParent();
		            int idx = table.indexOfChild(row);
		            // After the row goes, its version line slides into idx.
		            table.removeView(row);
		            table.removeViewAt(idx);
			    			
			    	selected_rows.clear();
				        
			        b_restore.setEnabled(false);
			        b_delete.setEnabled(false);
			        b_share.setEnabled(false);
			        
		    	}
			}
			})
    		.setNegativeButton(android.R.string.no, null).show();
		}
	};
	
	/**
	 * Lite builds refuse multi-select. Otherwise the mode flips and the button is updated.
	 */
	protected View.OnClickListener multiOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
	    	if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
				Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			multi_select = !multi_select;
			updateMultiSelect();
		}
	};

	/**
	 * Opens the restore menu, unless this is the lite build.
	 */
	private View.OnLongClickListener restoreOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
	    	if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
				Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
			} else {
		    	registerForContextMenu(v);
				openContextMenu(v);
			}
			return true;
		}
	};
	
	/**
	 * Opens the selection menu, unless this is the lite build.
	 */
	private View.OnLongClickListener multiOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
	    	if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
				Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
			} else {
		    	registerForContextMenu(v);
				openContextMenu(v);
			}
			return true;
		}

	};
	
	/**
	 * Cycles the type filter All, User, System and back to All. It clears the selection, then
	 * reclassifies every row on a background thread and posts the visibility changes to the UI
	 * thread.
	 */
	private View.OnClickListener selectOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
				Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			// Each step also changes the button's icon and text to name the new filter.
			switch (selectedTypes) {
	
				case All:
					selectedTypes = Selection.User;
			        b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_blue, 0, 0);
			        b_select.setText(R.string.button_select_user);		
					break;
					
				case User:
					selectedTypes = Selection.System;
			        b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_red, 0, 0);
			        b_select.setText(R.string.button_select_system);		
					break;
					
				case System:
					selectedTypes = Selection.All;
			        b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_gold, 0, 0);
			        b_select.setText(R.string.button_select_all);		
					break;
					
				default:
					break;
			}
			
			//reset previous selection when changing filter
			selected_rows.clear();
	        // A selection made under the old filter may include rows that are about to be hidden.
	        b_restore.setEnabled(false);
	        b_delete.setEnabled(false);
	        b_share.setEnabled(false);
			

			// Classification uses the destinations array as it stands when the click happens.
			final String[] destination_list = destinations;
			Thread t = new Thread(){
				
				public void run() {
					super.run();

					final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
				    int N = table.getChildCount();
				    for (int i=0; i<N; ++i) {
				    	
				    	final View v = table.getChildAt(i);
				    	if (!TableRow.class.isInstance(v)) continue;
				    	
				    	// The row id indexes destinations, like every other lookup by row id.
				    	int idx = v.getId();
					    // Here a row counts as system only when its recorded destination starts
					    // with the system folder. A null destination counts as user.
					    final boolean isSystem =
					    		destination_list[idx] != null && destination_list[idx].startsWith(pmw_app_manager.SYSTEM_APP_FOLDER);
					    	final boolean hide =
					    		(selectedTypes == Selection.System && !isSystem) ||
					    		(selectedTypes == Selection.User && isSystem);
					    	
					    	msgHandler.post(new Runnable() {

								@Override
								public void run() {
									// Striping is not restored, so every row ends up transparent.
									v.setBackgroundColor(Color.TRANSPARENT);
									if (hide) v.setVisibility(View.GONE);
									else v.setVisibility(View.VISIBLE);
									
									// The row's version line, when present, follows the row's
									// visibility.
									int idx = table.indexOfChild(v);
									if (idx < table.getChildCount()) {
										View tv = table.getChildAt(idx+1);
										if (TextView.class.isInstance(tv)) {
											if (hide) tv.setVisibility(View.GONE);
										    else tv.setVisibility(View.VISIBLE);
										}
									}
								}
							});
				    	
				    }
					
				}
			};
			
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			
		}
	};

	/**
	 * Offers the share choices, then builds either a text of market links or a zip of backup files
	 * in the background and passes the result to ccc71_share.
	 */
	private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	// Without root only two choices are offered, and the dialog index is mapped onto the
	    	// full array below.
	    	String[] shares = getResources().getStringArray(R.array.array_share);
			if (!pmw_command_runner.root_available) {
				String backupOnly = getString(R.string.text_app_alone);
				String linkOnly = getString(R.string.text_market_link);
				shares = new String[] { backupOnly, linkOnly };
			}
			new AlertDialog.Builder(pmw_backuplist.this).setItems(shares, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					// Without root the list is {app alone, market link}: entries 1 and 3 of array_share.
					final int which = pmw_command_runner.root_available ? item : item * 2 + 1;

					// Outcome per choice: 1 zips apk and info.txt, 2 zips the data files, 3 builds
					// links, and any other value (0) zips all three.
					new AsyncTask<Void, Void, Void>() {

						Uri uri = null;
						String text = null;
						ProgressDialog pd;

						@Override
						protected Void doInBackground(Void... params) {

							int N = selected_rows.size();
							ZipOutputStream out = null;
							BufferedInputStream origin = null;

							// Links need no files, and uri stays null.
							if (which == 3) {
								text = getString(R.string.text_share_using);
								for (int i=0; i<N; ++i) {
									View row = selected_rows.get(i);
									final String apk = getSelectedAPK(row);
									Log.w("process_monitor_widget","Selected apk "+row.getId()+" = "+apk);
									text += "\nmarket://details?id="+apk;
								}
								return null;
							}
							
							// Any exception leaves text null, which onPostExecute reports as a
							// failure.
							try {
								ArrayList<String> filesToZip = new ArrayList<String>();
								for (int i=0; i<N; ++i) {
									View row = selected_rows.get(i);
									final String apk = getSelectedAPK(row);
									switch (which) {
									case 1: //apk and info only
										filesToZip.add(backup_path+"/"+apk+"/"+apk+".apk");
										filesToZip.add(backup_path+"/"+apk+"/"+"info.txt");
										break;
										
									// Without a break, this case falls into case 2 and adds the
									// data files after the apk and info.
									default: //apk and info, then falls through to add the data
										filesToZip.add(backup_path+"/"+apk+"/"+apk+".apk");
										filesToZip.add(backup_path+"/"+apk+"/"+"info.txt");
										
									// Data files are collected from <name>/<name> under the backup
									// folder.
									case 2: //data
										ArrayList<String> filesToFindUnder = new ArrayList<String>();
										filesToFindUnder.add(backup_path+"/"+apk+"/"+apk);
										// Breadth-first walk over a growing list: each directory's
										// children are appended and visited later in the same
										// loop.
										for (int j=0; j<filesToFindUnder.size(); ++j) {
											File fstate = new File(filesToFindUnder.get(j));
											if (fstate.isDirectory()) {
												String[] new_files = fstate.list();
												if (new_files != null) {
													int K = new_files.length;
													for (int k=0; k<K; ++k) filesToFindUnder.add(fstate.getAbsolutePath()+"/"+new_files[k]);
												}
											}
										}
										
										// Only existing plain files go into the zip. Directories
										// serve only to reach their contents.
										int J = filesToFindUnder.size();
										for (int j=0; j<J; ++j) {
											File f = new File(filesToFindUnder.get(j));
											if (!f.isDirectory() && f.exists())
												filesToZip.add(f.getAbsolutePath());
										}
										
										break;
									}
								}

					            //compress the selected apps from the file list
								int pathl = backup_path.length()+1;
					            // Entry names are relative to the backup folder. With backup_path
					            // "/sdcard/bk", pathl is 11, so "/sdcard/bk/a/a.apk" is stored as
					            // "a/a.apk". The output file in the backup folder is overwritten
					            // on each share.
					            File output_file = new File(backup_path+"/st_share.sts");
					            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output_file), BUFFER));
					            byte data[] = new byte[BUFFER];
					            int M = filesToZip.size();
					            for(int i=0; i<M; ++i) {
					            	String file = filesToZip.get(i);
			                    	Log.d("process_monitor_widget","Compressing file "+file);
					                FileInputStream fi = new FileInputStream(file);
					                origin = new BufferedInputStream(fi, BUFFER);
					                // Each file is copied in BUFFER-sized chunks into its own
					                // entry.
					                ZipEntry entry = new ZipEntry(file.substring(pathl));
					                out.putNextEntry(entry);
					                int count;
					                while ((count = origin.read(data, 0, BUFFER)) != -1)
					                    out.write(data, 0, count);
					                out.closeEntry();
				                	origin.close();
					            }
				    	      
					            out.close();
				           	  
					            uri = Uri.fromFile(output_file);
					            text = getString(R.string.text_share_using);
				    		} catch (Exception ex) {
							    	Log.e("process_monitor_widget","Failed to prepare ZIP file", ex);
							    	try {
							    		if (origin != null) origin.close();
							    		if (out != null) out.close();
							    	} catch (Exception ex2) {}
				    		}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							// The spinner from onPreExecute is closed whatever the outcome.
							try {
								pd.dismiss();
							} catch (Exception e) {
							}

							// text is set only once the zip or the links are ready.
							ccc71_share sharing = new ccc71_share();
							// text is null only when building the zip failed.
							if (text != null)
								sharing.shareData(pmw_backuplist.this, uri, text);
							else
								Toast.makeText(pmw_backuplist.this, getString(R.string.text_failed), Toast.LENGTH_SHORT).show();
						}

						@Override
						protected void onPreExecute() {
							// Spinner shown on the UI thread while files are gathered and zipped.
							pd = new ProgressDialog(pmw_backuplist.this);
							pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.setMessage(getString(R.string.text_analyzing_prepare));
							pd.setCancelable(false);
							pd.show();
							super.onPreExecute();
						}
					}.execute();

				}
			}).show();

		}
	};
	/**
	 * Opens the sort menu, unless this is the lite build.
	 */
	private View.OnClickListener sortOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
				Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			registerForContextMenu(v);
			openContextMenu(v);
		}
	};
	
	//handle app rows selection
	private View.OnClickListener rowOnClickListener = new View.OnClickListener() {

		// Handles clicks on both rows and version lines, always working on the TableRow and its
		// child index.
		@Override
		public void onClick(View cv) {
			
		    final TableLayout table = (TableLayout) cv.getParent();
		    int idx = table.indexOfChild(cv);
		    // A click on a version line is moved to the row above it.
		    if (TextView.class.isInstance(cv)) {
		    	cv = table.getChildAt(idx-1);
		    	--idx;
		    }
			
			if (multi_select) {
		    	//toggle selection on click without deselecting previous selection
		    	if (selected_rows.contains(cv)) {
		    		selected_rows.remove(cv);
		            // Removing a row from the selection restores its pair stripe from the child
		            // index.
		            if ((idx/2)%2 == 0) cv.setBackgroundColor(back_color);
					else cv.setBackgroundColor(Color.TRANSPARENT);
		    	}
		    	else {
		    		selected_rows.add(cv);
		            cv.setBackgroundColor(SELECTED_COLOR);
		    	}
				
			} else {
		    	// only one row at the same time
		    	int N = selected_rows.size();
		    	for (int i=0; i<N; ++i) {
		    		final View v = selected_rows.get(i);
		    		// Each old selection uses its current index, because sorting or deleting may
		    		// have moved it.
		    		if ((table.indexOfChild(v)/2)%2 == 0) v.setBackgroundColor(back_color);
	    			else v.setBackgroundColor(Color.TRANSPARENT);
		    	}
		    	selected_rows.clear();
		    	selected_rows.add(cv);
		        cv.setBackgroundColor(SELECTED_COLOR);
		    }

			// The button update is posted to the UI thread and follows the selection.
			msgHandler.post(new Runnable() {
				
				@Override
				public void run() {
					//enable or disable menu buttons, accordingly
				    if (selected_rows.size() != 0) {
				        b_delete.setEnabled(true);
				        b_restore.setEnabled(true);
				        b_share.setEnabled(true);
				    } else {
				        b_restore.setEnabled(false);
				        b_delete.setEnabled(false);
				        b_share.setEnabled(false);
				    }
				}
			});
		    
		}
	};
	
	/**
	 * One valid backup. It is built in updateAppData's background part and read by its UI steps,
	 * and tr links it to its table row.
	 */
	private class AppData {
    	String name;
    	public String version;
    	public boolean isSystem;
    	public boolean hide;
    	public Drawable icon;
    	public pmw_backup_data pbd;
      	public PackageInfo pi;
      	public String backupVersion;
      	/**
      	 * Backup version code minus installed code, which is -1 when the package is not installed.
      	 */
      	public int versionDiff;
      	public TableRow tr;
		/**
		 * The child index of this entry's row once step 0 removes invalid rows. Step 0 uses it to
		 * find the row.
		 */
		public int initialRowId;
		public boolean isSD;
      	String destination;
	}
}
