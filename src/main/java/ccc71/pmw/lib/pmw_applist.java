/*
 * Lists installed user or system apps, chosen by the intent's "user" extra, and runs actions on
 * one or several selected ones. updateAppList builds one TableRow per app. updateAppData then
 * sorts the rows by label on a worker thread, inserts a version line after each row, sets icons
 * and frozen state, and starts du, whose output CommandUpdateSizeHandler turns into sizes. From
 * then on the table holds row and version-line pairs, and each row id is the app's index in ais,
 * which selection, sorting and the result handlers rely on. Batches share the static progress
 * dialog and result lists with their completion handler. Pausing stops loading and drops ais.
 */
package ccc71.pmw.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.control.pmw_am_msg;
import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class pmw_applist extends pmw_activity {
	/**
	 * Background for selected rows. Deselecting restores either the settings back colour or
	 * transparency, depending on the parity of the row pair.
	 */
	private static int SELECTED_COLOR = 0x70A0A0FF;
	/**
	 * Child indices inside an app TableRow: icon, label, code-size cell and data-size cell.
	 * getRows also accepts them as sort keys.
	 */
	private static int ROW_IMAGE = 0;
	private static int ROW_NAME = 1;
	private static int ROW_USED_BIN = 2;
	private static int ROW_USED_CACHE = 3;
	/**
	 * Sort keys for getRows are negative so they never collide with the child indices 0 to 3 that
	 * are used as column keys.
	 */
	private static int SORT_FROZEN = -1;
	private static int SORT_BACKUP = -2;
	static int SORT_INSTALL = -3;

	/**
	 * Static flags that make onResume reload the system or user list even when the installed
	 * package set looks unchanged. Both are cleared after a rebuild.
	 */
	static boolean needSystemRefresh = true;
	static boolean needUserRefresh = true;
	
	/**
	 * Installed apps of the current mode, in table-build order. Each app row's id is an index into
	 * this list, so removing an entry must also renumber every row after it.
	 */
	private List<ApplicationInfo> ais = null;
	/**
	 * The single selected row, or null when none or several are selected. enableButtons and the
	 * row click listener keep it in step with selected_rows.
	 */
	private View selected_row = null;
	/**
	 * Every highlighted app row, in click order. Batch operations read app indices from the ids of
	 * these rows.
	 */
	private ArrayList<View> selected_rows = new ArrayList<View>();
	/**
	 * Static batch bookkeeping shared between the worker threads that dispatch operations and the
	 * completion handlers: what was dispatched, what has replied, and whether each reply
	 * succeeded, index-aligned with processedAppList.
	 */
	private static ArrayList<ApplicationInfo> selectedAppList = null;
	private static ArrayList<ApplicationInfo> processedAppList = null;
	private static ArrayList<Boolean> processedResultList = null;
	/**
	 * Progress dialog of the running batch. It is static so onResume can see that one is still
	 * showing and skip reloading the list.
	 */
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Created together with the activity, so its posts run on the UI thread. Worker threads use it
	 * whenever they touch views.
	 */
	private Handler msgHandler = new Handler();
	/**
	 * Package the single-app buttons act on. Batch threads overwrite it with each app while
	 * dispatching.
	 */
	public ApplicationInfo selected_ai = null;
	private PackageManager pm = null;
	private View b_settings;
	private View b_open;
	private View b_details;
	private View b_uninstall;
	private View b_open_log;
	private Button b_freeze;
	private View b_backup;
	private View b_move;
	/**
	 * Kind of operation last dispatched. CommandSingleHandler reads it to tell a failed backup
	 * that was part of an uninstall from a plain backup.
	 */
	private pmw_am_msg.MsgType operation_type;
	
	/**
	 * Bitmap currently shown on the open button, kept so it can be recycled when replaced or on
	 * destroy.
	 */
	private Bitmap old_open_bitmap = null;
	/**
	 * True for the user-app list, false for the system-app list. It is read from the intent on
	 * every resume.
	 */
	private boolean user = true;
	/**
	 * Set in onPause. Every loading loop and UI post checks it, then stops and drops ais so that
	 * the next resume reloads.
	 */
	private boolean paused = false;
	/**
	 * Cache of labels, icons and backup data, created fresh by each updateAppData run. The
	 * handlers return early while it is null.
	 */
	private pmw_package_cache ppc;
	private Button b_multi;
	private View b_clear;
	/**
	 * When true, row clicks toggle membership in selected_rows instead of replacing the selection.
	 */
	private boolean multi_select = false;
	
	/**
	 * Scroll offset saved in onPause and reapplied once updateAppData has filled the table.
	 */
	private int scrollPosition;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Initialization is skipped when the activity is already finishing. pmw_init reports back
		// through initHandler, which adjusts button visibility to root availability.
		if (!isFinishing()) {
			pmw_init.initAll(this, initHandler);

			// Only a hint at this point; freezeOnClickListener refuses to freeze later while
			// debugging is off.
			if (!pmw_app_manager.isDebugEnabled(this)) {
				Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging), Toast.LENGTH_SHORT);
				toast.show();
			}
			
			this.scrollPosition = 0;
						
			// Must be set before onResume's background task calls countSameAppList and before
			// updateAppList reads the package list.
			this.pm = getPackageManager();
		}
    }
	
	protected void onPause() {
		// Remembers the scroll offset before the view may be rebuilt on resume. The scroller does
		// not exist until prepareView has run, hence the null check.
		ScrollView sv = (ScrollView)findViewById(R.id.scroller);
		if (sv != null)
			this.scrollPosition = sv.getScrollY();
		super.onPause();
		// Stops in-flight loading loops and posts; they null ais so the list is rebuilt on the
		// next resume.
		this.paused = true;		
	}
    
    protected void onResume() {
    	super.onResume();
    	
    	paused = false;
    	
		// The mode can differ between resumes because the intent is read again each time.
		user = getIntent().getBooleanExtra("user", true);
		
		// While a batch progress dialog is showing, the list is left alone so that rows and ids
		// stay valid for the completion handlers.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Read once into a local because other threads may replace or null ais.
					List<ApplicationInfo> current_ais = ais;

	            	// The current table is kept only when ais is non-empty, no refresh was
	            	// requested for this mode, and the installed set matches ais entry for entry.
	            	// Cancelling means onPostExecute never runs, so nothing is rebuilt.
	            	if (current_ais != null &&
	            		current_ais.size() != 0 &&
	            		!((user && needUserRefresh) || (!user && needSystemRefresh)) &&
		            	countSameAppList() == current_ais.size()) {
	            		this.cancel(false);
	            	}
	            	return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (!isFinishing()) {
						needUserRefresh = false;
						needSystemRefresh = false;
						// prepareView calls setContentView and rebinds the b_* fields, so the
						// buttons must be disabled after it, never before.
						prepareView();

						b_open.setEnabled(false);
						b_open_log.setEnabled(false);
						b_backup.setEnabled(false);
						b_settings.setEnabled(false);
						b_uninstall.setEnabled(false);
						b_clear.setEnabled(false);
						b_move.setEnabled(false);
						b_freeze.setEnabled(false);
						b_details.setEnabled(false);
						
						updateMultiSelect();
						
						// Starts the two-stage load. The sort button stays disabled until
						// updateAppData finishes.
						updateAppList();
					}
				}
			}.execute();
		}
    }
    
	@Override
	protected void onDestroy() {
		// Releases the open-button bitmap before teardown. The static lists and dialog are nulled
		// so they stop referring to this activity's data after it is gone.
		if (old_open_bitmap != null) {
			old_open_bitmap.recycle();
			old_open_bitmap = null;
		}
		super.onDestroy();
		
		ppc = null;		
		selectedAppList = null;
		processedAppList = null;
		processedResultList = null;
		mProgressDialog = null;
		selected_row = null;
		selected_rows.clear();
		ais = null;
		
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
    	// Only screens that are not extra large switch the button bar: horizontal in landscape,
    	// vertical in portrait. prepareView applies the same rule.
    	if (ccc71_levels.newInstance().isXlargeScreen(this) == false) {
        	View v = findViewById(R.id.buttons_layout);
    		if (LinearLayout.class.isInstance(v)) {
    			LinearLayout ll = (LinearLayout) v;
    			if (ll != null) {
    				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    					ll.setOrientation(LinearLayout.HORIZONTAL);
    				} else {
    					ll.setOrientation(LinearLayout.VERTICAL);
    				}
    			}
    		}
    	}
	}
	
	/**
	 * Locale-aware comparison used for every name ordering: the tie-breaks in getRows and the
	 * insertion sort in updateAppData.
	 */
	private static Collator stringComparator = Collator.getInstance(Locale.getDefault());
	
	/**
	 * Computes a display order without touching the table. It returns pair indices (child index /
	 * 2) ordered by the key. Each branch is a selection sort that repeatedly picks the best pair
	 * not yet taken, so the work grows with the square of the row count. Names sort ascending.
	 * SORT_BACKUP orders version-line ids ascending and SORT_INSTALL descending, both breaking
	 * ties by name. SORT_FROZEN puts label id 1 before -1. Any other key is a child index whose
	 * ids are sorted largest first.
	 */
	static ArrayList<Integer> getRows(TableLayout table, int row_num) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// N counts every child, app rows and version lines alike, so the loops step by 2 to visit
		// app rows only.
		int i, j, M, N = table.getChildCount();
		String value, max;
		int versionDiff;
		int versionDiffMax;
		// Any cast or lookup failure is logged, and the positions collected up to that point are
		// returned.
		try {		
			if (row_num == ROW_NAME) {
				for (i = 0; i < N; i += 2) {
					max = null;
					int pos = 0;
					// Each inner pass picks the smallest remaining name. A null max lets the first
					// unused row win.
					for (j = 0; j < N; j += 2) {
						if (positions.contains(j / 2))
							continue;
						TableRow row = (TableRow) table.getChildAt(j);
						value = (String) ((TextView) row.getChildAt(ROW_NAME)).getText();
						if (max == null || stringComparator.compare(value, max) < 0) {
							max = value;
							pos = j;
						}
					}
					positions.add(pos / 2);
				}
				return positions;
			} else if (row_num == SORT_BACKUP) {
				for (i = 0; i < N; i += 2) {
					versionDiffMax = Integer.MAX_VALUE;
					max = "\u00FF";
					int pos = 0;
					for (j = 0; j < N; j += 2) {
						if (positions.contains(j / 2))
							continue;
						TableRow row = (TableRow) table.getChildAt(j);
						View tv = table.getChildAt(j + 1);
						// The version line's id holds the backup code minus the installed code,
						// set in updateAppData. The smallest difference comes first, so ids -5, 0
						// and -1 order as -5, -1, 0.
						versionDiff = tv.getId();
						value = (String) ((TextView) row.getChildAt(ROW_NAME)).getText();
						if (versionDiff < versionDiffMax || (versionDiff == versionDiffMax && stringComparator.compare(value, max) < 0)) {
							versionDiffMax = versionDiff;
							max = value;
							pos = j;
						}
					}
					positions.add(pos / 2);
				}
			} else if (row_num == SORT_INSTALL) {				
				for (i = 0; i < N; i += 2) {
					versionDiffMax = Integer.MIN_VALUE;
					max = "\u00FF";
					int pos = 0;
					for (j = 0; j < N; j += 2) {
						if (positions.contains(j / 2))
							continue;
						TableRow row = (TableRow) table.getChildAt(j);
						View tv = table.getChildAt(j + 1);
						versionDiff = tv.getId();
						value = (String) ((TextView) row.getChildAt(ROW_NAME)).getText();
						// Reverse of the backup order: larger backup-minus-installed differences
						// come first, and equal differences are ordered by name.
						if (versionDiff > versionDiffMax || (versionDiff == versionDiffMax && stringComparator.compare(value, max) < 0)) {
							versionDiffMax = versionDiff;
							max = value;
							pos = j;
						}
					}
					positions.add(pos / 2);
				}
			} else if (row_num == SORT_FROZEN) {				
				for (i = 0; i < N; i += 2) {
					max = "\u00FF";
					// Label ids are 1 for frozen apps and -1 otherwise, both set after loading.
					// Starting below both lets any row qualify, and frozen apps come first.
					int maxval = -2;
					int pos = 0;
					for (j = 0; j < N; j += 2) {
						if (positions.contains(j / 2))
							continue;
						TableRow row = (TableRow) table.getChildAt(j);
						int val = row.getChildAt(ROW_NAME).getId();
						value = (String) ((TextView) row.getChildAt(ROW_NAME)).getText();
						if (val > maxval || (val == maxval && stringComparator.compare(value, max) < 0)) {
							maxval = val;
							max = value;
							pos = j;
						}
					}
					positions.add(pos / 2);
			    }
			} else { 
				// The key is a child index. That child's id is collected for each pair, for
				// example the summed sizes that CommandUpdateSizeHandler stores on the size cells.
				ArrayList<Integer> values = new ArrayList<Integer>();
				
				for (j = 0; j < N; j += 2) {
					TableRow row = (TableRow) table.getChildAt(j);
					int id = row.getChildAt(row_num).getId(); 
					values.add(id);
				}
				
				// max to min sorted
				M = values.size();
				// Rows never sized keep View.NO_ID and sort after every measured row. For example,
				// ids 300, -1 and 1200 give positions 2, 0, 1.
				for (i = 0; i < M; i++) {
					int val = Integer.MIN_VALUE;
					int pos = 0;
					for (j = 0; j < M; j++) {
						if (positions.contains(j))
							continue;
						int current = values.get(j);
						if (current > val) {
							pos = j;
							val = current;
						}
					}
					positions.add(pos);
				}
				
				return positions;
			}
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Error sorting rows", e);
		}
		return positions;
	}
	
	/**
	 * Applies an order from getRows. A low-priority thread snapshots the children and builds the
	 * new sequence, then the table is cleared and refilled on the UI thread through msgHandler.
	 * Each position p moves children 2p and 2p+1 together, so an app row keeps its version line.
	 * An empty position list leaves the table unchanged.
	 */
	static void sortRows(final Handler msgHandler, final TableLayout table, final ArrayList<Integer> positions) {
		if (positions.size() != 0) {
			Thread t = new Thread() {
				public void run() {
					super.run();

					int N = table.getChildCount();					
					ArrayList<View> rows = new ArrayList<View>();
					for (int i = 0; i < N; i++) {
						rows.add(table.getChildAt(i));
					}
					
					// Each position addresses a row and its version line
					final ArrayList<View> sorted = new ArrayList<View>();
					int M = positions.size();
					for (int i = 0; i < M; i++) {
						int pos = positions.get(i) * 2;
						// The bounds checks skip indices beyond the child count taken a moment
						// earlier.
						if (pos < N)
							sorted.add(rows.get(pos));
						if (pos + 1 < N)
							sorted.add(rows.get(pos + 1));
					}
					
					msgHandler.post(new Runnable() {
						public void run() {
							// Views are only detached and re-added, so row ids, listeners and the
							// references in selected_rows stay valid.
							table.removeAllViews();
							for (View row : sorted) {
								table.addView(row);
							}
						}
					});
				}				
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Handles the menus built in onCreateContextMenu. Move entries call performMove and then
	 * return the base class result. Sort entries relabel the sort button and reorder the table in
	 * the background. Select entries change selected_rows and row highlighting. Backup entries and
	 * unknown items go to the base class; every other handled entry returns true.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    final TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
	    final int N = table.getChildCount();
	    if (item.getItemId() == R.id.menu_backup_all ||
	    		item.getItemId() == R.id.menu_backup_app ||
	    		item.getItemId() == R.id.menu_backup_settings) {
	    	return super.onContextItemSelected(item);
	    } else if (item.getItemId() == R.id.menu_move_sd) {
			performMove(pmw_app_manager.AppLocation.SD);
			return super.onContextItemSelected(item);
	    } else if (item.getItemId() == R.id.menu_move_system) {
			performMove(pmw_app_manager.AppLocation.System);
			return super.onContextItemSelected(item);
	    } else if (item.getItemId() == R.id.menu_move_user) {
			performMove(pmw_app_manager.AppLocation.User);
			return super.onContextItemSelected(item);
	    } else if (item.getItemId() == R.id.menu_sort_data) {
			final Button b = (Button) findViewById(R.id.button_sort);
			b.setText(R.string.button_sort_data);
			// Sorting drops the selection and disables actions because the positions of the rows
			// are about to change.
			selected_rows.clear();
	    	enableButtons(false, false);	    	
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
			    	sortRows(msgHandler, table, getRows(table, ROW_USED_BIN));
			    	return null;
				}
	    		
	    	}.execute();

	    } else if (item.getItemId() == R.id.menu_sort_cache) {
			final Button b = (Button) findViewById(R.id.button_sort);
			b.setText(R.string.button_sort_cache);
			selected_rows.clear();
	    	enableButtons(false, false);
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
		    		sortRows(msgHandler, table, getRows(table, ROW_USED_CACHE));
		    		return null;
				}
	    	}.execute();
	    } else if (item.getItemId() == R.id.menu_sort_name) {
			final Button b = (Button) findViewById(R.id.button_sort);
			b.setText(R.string.button_sort_name);
			selected_rows.clear();
	    	enableButtons(false, false);
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
		    		sortRows(msgHandler, table, getRows(table, ROW_NAME));
		    		return null;
				}
	    	}.execute();
	    } else if (item.getItemId() == R.id.menu_sort_frozen) {
			final Button b = (Button) findViewById(R.id.button_sort);
			b.setText(R.string.button_sort_frozen);
			selected_rows.clear();
	    	enableButtons(false, false);
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
		    		sortRows(msgHandler, table, getRows(table, SORT_FROZEN));
		    		return null;
				}
	    	}.execute();
	    } else if (item.getItemId() == R.id.menu_sort_backedup) {
			final Button b = (Button) findViewById(R.id.button_sort);
			b.setText(R.string.button_sort_backedup);
			selected_rows.clear();
	    	enableButtons(false, false);
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
		    		sortRows(msgHandler, table, getRows(table, SORT_BACKUP));
		    		return null;
				}
	    	}.execute();
	    } else if (item.getItemId() == R.id.menu_select_all) {
	    	// Every TableRow with more than one child is an app row. Version lines are plain
	    	// TextViews, so they fail the TableRow check.
	    	selected_rows.clear();
	    	for (int i = 0; i < N; i++) {
	    		View row = table.getChildAt(i);
	    		if (TableRow.class.isInstance(row)) {
	    			TableRow tr = (TableRow) row;
	    			if (tr != null) {
	    				if (tr.getChildCount() > 1) {
			    			selected_rows.add(tr);
			    			tr.setBackgroundColor(SELECTED_COLOR);
	    				}
	    			}
	    		}
	    	}
	    	enableButtons(selected_rows.size() == 1, selected_rows.size() > 0);
	    } else if (item.getItemId() == R.id.menu_select_none) {
	    	selected_rows.clear();
	    	for (int i = 0; i < N; i++) {
	    		View v = table.getChildAt(i);
    			v.setBackgroundColor(Color.TRANSPARENT);
	    	}
	    	enableButtons(false, false);
	    } else if (item.getItemId() == R.id.menu_select_non_backuped_up) {
	    	// Selects apps whose version-line id is negative. That means the backup's version code
	    	// is below the installed one, or there is no backup, in which case the id is -1 minus
	    	// the installed code. The other app rows lose their highlight.
	    	selected_rows.clear();
	    	for (int i = 0; i < N; i++) {
	    		View row = table.getChildAt(i);
	    		if (TableRow.class.isInstance(row)) {
	    			// The version line directly follows its app row.
	    			View tv = table.getChildAt(i + 1);
	    			TableRow tr = (TableRow) row;
	    			if (tr != null) {
	    				if (tr.getChildCount() > 1) {
			    			if (tv.getId() < 0) {
				    			selected_rows.add(tr);
				    			tr.setBackgroundColor(SELECTED_COLOR);
			    			} else {
			    				tr.setBackgroundColor(Color.TRANSPARENT);
			    			}
	    				}
	    			}
	    		}
	    	}
	    	enableButtons(selected_rows.size() == 1, selected_rows.size() > 0);
	    } else return super.onContextItemSelected(item);
	    return true;
	}
    
	/**
	 * Inflates a different menu depending on the view that opened it: the multi button gets
	 * selection entries, the move button gets move targets, and any other view, the sort button,
	 * gets sort entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == b_multi) {
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.pmw_menu_select_apps, menu);
		} else if (v == b_move) {
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.pmw_menu_move, menu);
			// With one app selected, the move menu hides the location the app is already in:
			// system apps lose the system entry, SD apps the SD entry, and the rest the user
			// entry.
			if (selected_ai != null) {
				if (pmw_app_manager.isSystem(selected_ai)) {
					menu.removeItem(R.id.menu_move_system);
				} else if (pmw_app_manager.isSD(selected_ai)) {
					menu.removeItem(R.id.menu_move_sd);
				} else {
					menu.removeItem(R.id.menu_move_user);
				}
			} else if (!user) {
				menu.removeItem(R.id.menu_move_system);
			}
		} else {
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.pmw_menu_sort_apps, menu);
			menu.removeItem(R.id.menu_sort_install);
			
			// Size sorts need the du figures, which are only gathered with root.
			if (!pmw_command_runner.root_available) {
				menu.removeItem(R.id.menu_sort_cache);
				menu.removeItem(R.id.menu_sort_data);
			}
		}
	}

	/**
	 * Inflates the layout and rebinds every button field and listener. It must run before anything
	 * touches the b_* fields, since each call replaces the previous views. Without root, root-only
	 * actions are hidden, and in the system list multi-select, uninstall and backup are hidden as
	 * well.
	 */
	private void prepareView() {
    	setContentView(R.layout.pmw_applist);

		b_open = findViewById(R.id.button_open);
		b_settings = findViewById(R.id.button_settings);
		b_uninstall = findViewById(R.id.button_uninstall);
		b_clear = findViewById(R.id.button_clear_data);
		b_open_log = findViewById(R.id.button_open_log);
		b_details = findViewById(R.id.button_details);
		b_multi = (Button) findViewById(R.id.button_multi);
		b_backup = findViewById(R.id.button_backup);
		b_move = findViewById(R.id.button_move);
		b_freeze = (Button) findViewById(R.id.button_freeze);

		b_open.setOnClickListener(openOnClickListener);
		b_settings.setOnClickListener(settingsOnClickListener);
		b_uninstall.setOnClickListener(uninstallOnClickListener);
		b_clear.setOnClickListener(clearOnClickListener);
		b_open_log.setOnClickListener(openLogOnClickListener);
		b_details.setOnClickListener(detailsOnClickListener);
		b_multi.setOnClickListener(multiOnClickListener);
		b_multi.setOnLongClickListener(multiOnLongClickListener);
		b_backup.setOnClickListener(backupOnClickListener);
		b_move.setOnClickListener(moveOnClickListener);
		b_freeze.setOnClickListener(freezeOnClickListener);
		b_freeze.setOnLongClickListener(freezeOnLongClickListener);

		if (!pmw_command_runner.root_available) {
			b_freeze.setVisibility(View.GONE);
			if (!user)
				b_multi.setVisibility(View.GONE);
			b_move.setVisibility(View.GONE);
			if (!user)
				b_uninstall.setVisibility(View.GONE);
			b_clear.setVisibility(View.GONE);
			if (!user)
				b_backup.setVisibility(View.GONE);
		}

		// Applies the current orientation at creation, because onConfigurationChanged only runs on
		// later changes.
		if (ccc71_levels.newInstance().isXlargeScreen(this) == false) {
	    	View v = findViewById(R.id.buttons_layout);
			if (LinearLayout.class.isInstance(v)) {
				LinearLayout ll = (LinearLayout) v;
				if (ll != null) {
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						ll.setOrientation(LinearLayout.HORIZONTAL);
					} else {
						ll.setOrientation(LinearLayout.VERTICAL);
					}
				}
			}
		}

		// The old selection referred to views of the replaced layout.
		selected_rows.clear();
	}

	/**
	 * Checks whether ais still matches the installed apps of the current mode. It walks a fresh
	 * package list, skips the other mode's apps, and compares each remaining app to the ais entry
	 * at the same position by uid and package name. It returns the number matched, -1 at the first
	 * mismatch or when the fresh list has more apps, and 0 when ais is null. For example, with
	 * three apps in ais, one new app gives -1 and losing the last app gives 2.
	 */
	private int countSameAppList() {
		int cnt = 0;
		List<ApplicationInfo> tmp_ais = this.pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
		List<ApplicationInfo> actual_ais = this.ais;
		if (actual_ais != null) {
			int N = tmp_ais.size();
			for (int index = 0; index < N; index++) {
				ApplicationInfo tmp_ai = tmp_ais.get(index);
				boolean isSystem = pmw_app_manager.isSystem(tmp_ai);
				// Uses the same mode filter as updateAppList, so both sides are compared in the
				// same order.
				if ((isSystem && user) || (!isSystem && !user)) {
					continue;
				}
				if (actual_ais == null || actual_ais.size() <= cnt)
					return -1;
				ApplicationInfo ai = actual_ais.get(cnt);
				if (tmp_ai.uid != ai.uid || !tmp_ai.packageName.equals(ai.packageName)) {
					return -1;
				}
				cnt += 1;
			}
			return cnt;
		}
		return 0;
	}
	
	/**
	 * First loading stage. The package list is read in the background. Then, on the UI thread, the
	 * other mode's apps are removed from ais and one TableRow per remaining app is created with a
	 * loading icon, the package name and two empty size cells. It ends by starting updateAppData,
	 * or by dropping ais if the activity paused in the meantime.
	 */
	private void updateAppList() {
		Button b = (Button) findViewById(R.id.button_sort);
		b.setEnabled(false);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ais = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
				return null;
			};
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
		    	
				if (isFinishing())
					return;
				
				float font_size = pmw_settings.getFontSize(pmw_applist.this);
		    	 
		        // Icon column width in pixels, derived from the font setting. For example, font 12
		        // at density 1.5 gives (6 + 12) * 1.5 = 27.
		        int size = (int)((6+font_size)*getResources().getDisplayMetrics().density);
		    	
	    		int system_color =pmw_settings.getSystemColor(pmw_applist.this);
	    		int user_color = pmw_settings.getUserColor(pmw_applist.this);
				 
				TableLayout table = (TableLayout) findViewById(R.id.apps_table);
				table.removeAllViews();
				table.setColumnShrinkable(ROW_IMAGE, false);
				table.setColumnShrinkable(ROW_USED_BIN, false);
				table.setColumnShrinkable(ROW_NAME, true);
		    	
				int N = ais.size();
				for (int i = 0; i < N; i++) {
					// Pausing mid-build leaves ais only partly filtered, which is why it is nulled
					// below so that nothing uses it.
					if (paused == true) break;
					
					ApplicationInfo ai = ais.get(i);
					
					boolean isSystem = pmw_app_manager.isSystem(ai);
					boolean isSD = pmw_app_manager.isSD(ai);
					
					// Removing in place and stepping i back keeps i equal to the app's index in
					// the filtered ais, and that index becomes the row id.
					if ((isSystem && user) || (!isSystem && !user)) {
						ais.remove(ai);
						i -= 1;
						N -= 1;
						continue;
					}
					
					TableRow new_row = new TableRow(pmw_applist.this);
					new_row.setId(i); // Set row id for row to index conversion
					
					ImageView img = new ImageView(pmw_applist.this);
					img.setImageResource(R.drawable.loading);
					img.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			new_row.addView(img, new TableRow.LayoutParams(size, TableRow.LayoutParams.MATCH_PARENT));
					    	
					TextView new_txt = new TextView(pmw_applist.this);
					new_txt.setPadding(4, 2, 4, 2);
					new_txt.setTextSize(2 + font_size);
					new_txt.setText(ai.packageName);
					if (isSystem) {
						new_txt.setTextColor(system_color);
					} else {
						new_txt.setTextColor(user_color);
						if (isSD) {
							new_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sd, 0);
						}
					}
			    	
		    		// Weight 1 lets the name column take the remaining width. It is also the only
		    		// shrinkable column.
		    		new_row.addView(new_txt, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
				    	
			    	// Code-size cell (ROW_USED_BIN), filled in by CommandUpdateSizeHandler.
			    	TextView new_txt1 = new TextView(pmw_applist.this);
			    	new_txt1.setPadding(4, 2, 4, 2);
			    	new_txt1.setTextSize(font_size-2);
			    	new_txt1.setMaxLines(1);
			    	new_row.addView(new_txt1, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			    					    	
			    	// Data-size cell (ROW_USED_CACHE), filled in by du or set to zero when the
			    	// data directory is absent.
			    	new_txt = new TextView(pmw_applist.this);
			    	new_txt.setPadding(4, 2, 4, 2);
			    	new_txt.setTextSize(font_size-2);
			    	new_txt.setMaxLines(1);
			    	new_row.addView(new_txt, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			    	
			    	new_row.setOnClickListener(rowOnClickListener); 
			    	
			    	table.addView(new_row);
				}
				
				if (ais != null) {
					TextView tv = (TextView)findViewById(R.id.text_apps_total);
		    		if (tv != null) {
		    			tv.setText("Totals: " + ais.size());
		    		}
				}
				if (paused == true) {
					ais = null;
				} else {
					updateAppData();
				}
			}
		}.execute();
	}
	
	/**
	 * Second loading stage, run on a low-priority thread over the rows that updateAppList created;
	 * at this point child index still equals the ais index. It queues du paths for each row and
	 * orders the rows by label with an insertion sort. It then posts three UI updates in turn:
	 * reordered rows with labels, version lines, and icons with frozen state. Finally it starts du
	 * and enables sorting. Each phase stops and drops ais when paused.
	 */
	private void updateAppData() {
		final List<ApplicationInfo> appList = ais;
		if (appList == null)
			return;
		
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();

				// Returns the du command path used for the size query at the end of this run.
				final String duCmd = pmw_command_runner.installCmdFile(pmw_applist.this, "du");
				
				final int back_color = pmw_settings.getBackColor(pmw_applist.this);

				final List<TableRow> new_list = new ArrayList<TableRow>();
				final List<String> new_names = new ArrayList<String>();
				final List<ApplicationInfo> new_ais = new ArrayList<ApplicationInfo>();
				final ArrayList<TextView> new_sizes = new ArrayList<TextView>();
				final ArrayList<TextView> lost_sizes = new ArrayList<TextView>();
				StringBuilder du_args = new StringBuilder();
				
    			// A new cache is created for each load. The field is set so handlers can update
    			// backup data, while the local keeps this run on its own instance.
    			pmw_applist.this.ppc = new pmw_package_cache(pmw_applist.this, pm);
				final pmw_package_cache ppc = pmw_applist.this.ppc;
								
				final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
				if (table == null)
					return;

				int N = appList.size();
				int i = 0;
				while (i < N) {
					if (paused == true) {
						ais = null;
						return;
					}
					
					final ApplicationInfo ai = appList.get(i);
					// Before any reordering, child i is the row for appList index i.
					final TableRow tr = (TableRow) table.getChildAt(i);
					try {
						if (tr != null) {
						    TextView tv = (TextView)tr.getChildAt(ROW_USED_BIN);
				            TextView tv1 = (TextView)tr.getChildAt(ROW_USED_CACHE);
				            // Each existing path is appended in quotes and its target cell
				            // recorded, so new_sizes lines up one-to-one with du's output lines.
				            // The code-size cell can appear up to three times, and
				            // CommandUpdateSizeHandler adds those lines together.
				            if (pmw_command_runner.root_available) {
				            	if (new File(ai.sourceDir).exists()) {
				            		du_args.append(" ");
				            		du_args.append("'").append(ai.sourceDir).append("'");
				            		new_sizes.add(tv);
				            	}
				            	// Builds the odex path next to the package by replacing the last
				            	// four characters. For example, /system/app/Foo.apk gives
				            	// /system/app/Foo.odex.
				            	String odex_file = ai.sourceDir.substring(0, ai.sourceDir.length() - 4) + ".odex";
				            	if (new File(odex_file).exists()) {
				            		du_args.append(" ");
				            		du_args.append("'").append(odex_file).append("'");
				            		new_sizes.add(tv);
				            	}
				            	String dex_file = "/data/dalvik-cache/" + ai.sourceDir.replaceAll("/", "@").substring(1) + "@classes.dex";
				            	if (new File(dex_file).exists()) {
				            		du_args.append(" ");
				            		du_args.append("'").append(dex_file).append("'");
				            		new_sizes.add(tv);
				            	}
				            	String data_dir = "/data/data/" + ai.packageName;
				            	if (new File(data_dir).exists()) {
				            		du_args.append(" ");
				            		du_args.append("'").append(data_dir).append("'");
				            		new_sizes.add(tv1);
				            	} else {
				            		lost_sizes.add(tv1);
				            	}
					    	}
				            
			            	// Insertion sort: the label goes before the first stored name that
			            	// compares greater, so equal labels keep their load order. The three
			            	// lists stay index-aligned.
			            	String label = ppc.getName(ai);
			                boolean inserted = false;
			                int M = new_names.size();
			                for (int k = 0; k < M; k++) {
		                    	if (stringComparator.compare(new_names.get(k), label) <= 0) {
		                    		continue;
		                    	}
		                    	inserted = true;
							    new_names.add(k, label);
							    new_list.add(k, tr);
							    new_ais.add(k, ai);
							    break;
							}
			                if (!inserted) {
							    new_names.add(label);
							    new_list.add(tr);
							    new_ais.add(ai);
			                }
						}
					} catch (Exception e) {
					}
					i += 1;
				}

				// First UI pass: rows are re-added in label order with alternating background, and
				// the package name is replaced by the label unless the label is blank.
				msgHandler.post(new Runnable() {
					public void run() {
						if (paused == true) {
							ais = null;
							return;
						}

						table.removeAllViews();
						int N = new_list.size();
						for (int i = 0; i < N; i++) {
							if (paused == true) break;
							
							TableRow tr = new_list.get(i);
							table.removeView(tr);
							table.addView(tr);	
							// Row i in sorted order is shaded when i is even. The version lines
							// added later copy this parity.
							if (i % 2 == 0) {
								tr.setBackgroundColor(back_color);
							}
							String label = new_names.get(i);
							View v = tr.getChildAt(ROW_NAME);
						    if (TextView.class.isInstance(v)) {
						    	TextView tv = (TextView) v;
				            	if (label != null && !label.trim().equals("")) {
				                	tv.setText(label); 
				            	}
						    }
						}
						N = lost_sizes.size();
						for (int i = 0; i < N; i++) {
							TextView tv = lost_sizes.get(i);
							tv.setText(ccc71_utils.getAdvancedMb(0));
						}
					}
				});
				
				// Settings and strings for the version phase are read once on this thread.
				final float font_size = pmw_settings.getFontSize(pmw_applist.this);
				final String backup_path = pmw_settings.getBackupLocation(pmw_applist.this);
				final String notA = getString(R.string.text_n_a);
				final String notB = getString(R.string.text_no_backup);
				final String currentV = getString(R.string.text_current_version);
				final String backupV = getString(R.string.text_backup_version);
				
				final ArrayList<Object[]> data = new ArrayList<Object[]>();
				N = new_ais.size();
				for (i = 0; i < N; i++) {
					if (paused == true) {
						ais = null;
						return;
					}

					ApplicationInfo ai = new_ais.get(i);
					TableRow tr = new_list.get(i); 
					if (tr != null && ai != null) {
				        // If the package has vanished, the installed version stays unknown, shown
				        // as n/a with code 0.
				        String found_version = null;
			            int found_code = 0;
			            try {
			                PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
			                found_version = pi.versionName;
			                found_code = pi.versionCode;
			            } catch (PackageManager.NameNotFoundException infe) {
			            }
			            
			            String backup_version;
		                int backup_code;

		                // Backup info comes from the cache when present. Otherwise the archive at
		                // backup location/package/package.apk is read, and the result, including
		                // the no-backup case, is cached.
		                pmw_backup_data bd = ppc.getBackupData(ai.packageName);
			            if (bd != null) {
		                	if (bd.version != null) {
		                		backup_version = bd.version;
		                	} else {
		                		backup_version = notA;
		                	}
				            backup_code = bd.code;
				        } else {
				            String found_backup_path = backup_path + "/" + ai.packageName + "/" + ai.packageName + ".apk";
		                    PackageInfo pi = null;
				            if (new File(found_backup_path).exists()) {
				                pi = pm.getPackageArchiveInfo(found_backup_path, 0);
				            }
				            if (pi != null) {
				            	if (pi.versionName != null) {
				            		backup_version = pi.versionName;
				            	} else {
				            		backup_version = notA;
				            	}
				            } else {
				            	backup_version = notB;
				            }
				            if (pi != null) {
			                	backup_code = pi.versionCode;
			                } else {
			                	// -1 marks a missing backup, which makes versionDiff negative for
			                	// any installed code of 0 or more.
			                	backup_code = -1;
			                }
				            bd = new pmw_backup_data();
                            bd.code = backup_code;
                            bd.name = new_names.get(i);
                            bd.version = backup_version;
                            bd.destination = null;
                            ppc.setBackupData(ai.packageName, bd);
				        }
		                // The sign encodes the backup state for colouring and sorting. 0 means the
		                // same version (green), negative means an older or missing backup
		                // (yellow), and positive means a newer backup (red). For example,
		                // installed 12 and backup 10 give -2.
		                int versionDiff = backup_code - found_code;

                        // Child index where this app's version line goes, right after its row.
                        // Lines are inserted in ascending order: for rows r0, r1, r2 the lines
                        // land at 1, 3 and 5, each insert shifting the later rows down by one.
                        int pos = i * 2 + 1;
                        data.add(new Object[] {found_version != null ? found_version : notA, backup_version, versionDiff, pos});
					}
				}
				
				// Second UI pass. It inserts the version lines in ascending position order, which
				// the index arithmetic above depends on, and caps the count at the table's current
				// child count.
				msgHandler.post(new Runnable() {
		            	public void run() {
		            	if (paused == true) {
		            		ais = null;
		            		return;
		            	}

		            	int N;
		            	if (table.getChildCount() > data.size()) {
		            		N = data.size();
		            	} else {
		            		N = table.getChildCount();
		            	}
		            	for (int i = 0; i < N; i++) {
		            		Object[] objs = data.get(i);
			            	String version = (String) objs[0];
			            	String backup_version = (String) objs[1];
			            	int versionDiff = (Integer) objs[2];
			            	int pos = ((Integer) objs[3]).intValue();
		            		
			        		TextView new_txt = new TextView(pmw_applist.this);
			        		new_txt.setPadding(2, 2, 2, 2);
	    					new_txt.setTextSize(font_size-2);
	    					new_txt.setHorizontallyScrolling(true);
			        		new_txt.setText(currentV + " " +
			        				version + " - " +
			        				backupV + " " +
							        backup_version
							        );
			        		// The id carries versionDiff, so getRows, the select menu and
			        		// uninstall can read the backup state straight from the view.
			        		new_txt.setId(versionDiff);
			            	// (pos - 1) / 2 is the app's row index, so the version line shares its
			            	// row's shading.
			            	if (((pos - 1) / 2) % 2 == 0) {
			            		new_txt.setBackgroundColor(back_color);
			            	}
			        		if (versionDiff == 0) {
					        	new_txt.setTextColor(Color.GREEN);
					        } else if (versionDiff < 0) {
					        	new_txt.setTextColor(Color.YELLOW);
					        } else {
					        	new_txt.setTextColor(Color.RED);
					        }
	                    	// rowOnClickListener routes clicks on a version line to the row above
	                    	// it.
	                    	new_txt.setOnClickListener(rowOnClickListener);
	
		            		if (pos <= table.getChildCount()) {
		            			table.addView(new_txt, pos);
		            		}
		            	}
		            }
		         }
		        );				
				
		    	// Third pass: icons and frozen state are gathered off the UI thread and applied in
		    	// a single post.
		    	final ArrayList<Object[]> data2 = new ArrayList<Object[]>();
		    	N = new_ais.size();
				for (i = 0; i < N; i++) {
					if (paused == true) {
						ais = null;
						return;
					}

					ApplicationInfo ai = new_ais.get(i);
					TableRow tr = new_list.get(i);
					if (tr != null && ai != null) {
					    try {
	                        TextView tv = (TextView) tr.getChildAt(ROW_NAME);
	                        ImageView iv = (ImageView) tr.getChildAt(ROW_IMAGE);
	                        
	                        Drawable d = ppc.getIcon(ai);
	                        
	                        boolean frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, ai.packageName, null);
	                        
	                        data2.add(new Object[] {tv, iv, d, frozen});
	                    } catch (Exception e) {								    	
			            }
					}						        
				}
				
				final String frozenText = getString(R.string.text_frozen);
				msgHandler.post(new Runnable() {
	            	public void run() {
            		if (paused == true) {
        				ais = null;
        				return;
        			}
        			int N = 0;
        			if (table.getChildCount() > data2.size()) {
        				N = data2.size();
        			} else {
        				N = table.getChildCount();
        			}
        			for (int i = 0; i < N; i++) {
        				Object[] objs = data2.get(i);
        				TextView tv = (TextView) objs[0];
        				ImageView iv = (ImageView) objs[1];
        				Drawable d = (Drawable) objs[2];
        				boolean frozen = (Boolean) objs[3];
        				// A label id of 1 or -1 records the frozen state for SORT_FROZEN. Frozen
        				// labels also turn red and get the frozen marker, which
        				// CommandFreezeHandler edits later.
        				if (frozen) {
            				tv.setTextColor(Color.RED);
        					tv.setText(tv.getText() + " " + frozenText);
        					tv.setId(1);
        				} else {
        					tv.setId(-1);
        				}
        				iv.setImageDrawable(d);
        			}
            	}
            	});

				// du only runs when root added paths. total_size restarts so the handler's running
				// total covers this run alone.
				if (du_args.length() != 0) {
					total_size=0;
					// new_sizes travels with the command and comes back as the message object,
					// where it is matched to the output lines by index.
					new pmw_command_runner(
							duCmd + " -s " + du_args.toString(),
							CommandUpdateSizeHandler,
							true,
							new_sizes,
							true,
							true);
		    	}
				
				// Last post: sorting becomes possible only now that sizes, versions and frozen ids
				// are in place, and the saved scroll offset is restored.
				msgHandler.post(new Runnable() {
					public void run() {
						Button b = (Button) findViewById(R.id.button_sort);
						b.setEnabled(true);
						b.setOnClickListener(sortOnClickListener);

						if (pmw_applist.this.scrollPosition != 0) {
							ScrollView sv = (ScrollView)findViewById(R.id.scroller);
							if (sv != null)
								sv.scrollTo(0, pmw_applist.this.scrollPosition);
						}
					}
				});
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
    }
	
	/**
	 * Turns a click on an app row or its version line into a selection change, resolves
	 * selected_ai from the row id and refreshes the action buttons. In single mode the previous
	 * selection is unhighlighted and replaced. In multi mode the row is toggled, and selected_row
	 * is set only when exactly one row remains. For a resolved app, the icon, launch intent and
	 * frozen state are fetched in the background before the buttons are enabled.
	 */
	private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
	        if (view == null)
	        	return;
        	TableLayout tl = (TableLayout) view.getParent();
	        if (tl == null)
	        	return;
	        // A version line is a TextView child, and its app row is the child just before it.
	        int idx = tl.indexOfChild(view);
	        if (TextView.class.isInstance(view)) {
	        	view = tl.getChildAt(idx - 1);
	        }
	        if (!multi_select) {
	        	int N = selected_rows.size();
	        	for (int i = 0; i < N; i++) {
	        		View v = selected_rows.get(i);
	        		int vidx = tl.indexOfChild(v);
	        		// Restores the pair's shading: even pair indices get the settings back colour
	        		// and odd ones stay transparent. For example, child 5 belongs to pair 2, so it
	        		// is shaded.
	        		if ((vidx / 2) % 2 == 0) {
	        			int back_color = pmw_settings.getBackColor(pmw_applist.this);
	        			v.setBackgroundColor(back_color);
	        		} else {
	        			v.setBackgroundColor(Color.TRANSPARENT);
	        		}
	        	}
	        	selected_rows.clear();
	        	selected_rows.add(view);
	            selected_row = view;
	            view.setBackgroundColor(SELECTED_COLOR);
	        } else {
	        	if (selected_rows.contains(view)) {
	        		selected_rows.remove(view);
	        		if ((idx / 2) % 2 == 0) {
	        			int back_color = pmw_settings.getBackColor(pmw_applist.this);
	        			view.setBackgroundColor(back_color);
	        		} else {
	        			view.setBackgroundColor(Color.TRANSPARENT);
	        		}
	        	} else {
	        		selected_rows.add(view);
	        		view.setBackgroundColor(SELECTED_COLOR);
	        	}
	        	if (selected_rows.size() == 1) {
	        		selected_row = selected_rows.get(0);
	        	} else {
	        		selected_row = null;
	        	}
	        }
            if (selected_row != null) {
                // The row id is the app's index in ais. An id out of range leaves no app selected.
                int row_idx = selected_row.getId();
                if (ais != null && row_idx >= 0 && row_idx < ais.size()) {
                    selected_ai = ais.get(row_idx);
                } else {
	                selected_ai = null;
                }
            } else {
            	selected_ai = null;
            }            
			final ApplicationInfo ai = selected_ai;
	        if (ai != null) {
		        new AsyncTask<Void, Void, Void>() {
					private Intent app_intent;
					private Bitmap open_bitmap;
					private boolean frozen;
					
					@Override
					protected Void doInBackground(Void... params) {
						Drawable icon = pm.getApplicationIcon(ai);
				        Rect origBounds = icon.copyBounds();
				        // The icon edge is 25 times the density squared, for example 100 pixels at
				        // density 2. The drawable's bounds are restored after drawing.
				        int size = (int) (25 * getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density);
				        open_bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				        Canvas canvas = new Canvas(open_bitmap);
				        icon.setBounds(0, 0, size, size);
				        icon.draw(canvas);
				        icon.setBounds(origBounds);

				        app_intent = pm.getLaunchIntentForPackage(ai.packageName);
				        frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, ai.packageName, null);
				        
				        return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// enableButtons also re-reads selected_ai from the first entry of
						// selected_rows and disables freezing when the app is this package itself.
						enableButtons(true, true);

						((Button) b_open).setCompoundDrawablesWithIntrinsicBounds(null,
							new BitmapDrawable(open_bitmap), null, null);
				        // The previous open-button bitmap is recycled once it is replaced.
				        // onDestroy recycles the last one.
				        if (old_open_bitmap != null)
				        	old_open_bitmap.recycle();
				        old_open_bitmap = open_bitmap;
				
					    // Open and log both need a launch intent.
					    if (app_intent == null) {
					        b_open.setEnabled(false);
					        b_open_log.setEnabled(false);
					    } else {
					    	b_open.setEnabled(true);
					    	b_open_log.setEnabled(true);
					    }

					    if (frozen) {
					    	b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
	        				b_freeze.setText(R.string.button_unfreeze);
					    } else {
					    	b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
	        				b_freeze.setText(R.string.button_freeze);
					    }
					}					
				}.execute();
	        } else {
	        	msgHandler.post(new Runnable() {
					public void run() {
						// With no single app, only selection-wide actions are enabled, and only
						// when more than one row is selected.
						enableButtons(false, selected_rows.size() > 1);
					}
				});
	        }
        }
    };
	
    
    /**
     * Launches the selected app. Any failure to start it is only logged.
     */
    protected OnClickListener openOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selected_ai != null) {
            	try {
			        Intent intent = pm.getLaunchIntentForPackage(selected_ai.packageName);
	                startActivity(intent);
            	} catch (Exception e) {
            		Log.e("process_monitor_widget", "Could not launch package " + selected_ai.packageName);
            	}
            }
        }
    };

    /**
     * Asks for confirmation, then clears data. A single selection clears selected_ai on a
     * background thread and shows no result. Several selections are resolved to apps from their
     * row ids and cleared as one batch, tracked by the progress dialog and
     * CommandClearDataHandler.
     */
    protected OnClickListener clearOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Captured before the dialog, so the branch depends on the selection at the moment the
            // button was pressed.
            final int N = selected_rows.size();
            new AlertDialog.Builder(pmw_applist.this)
            	.setMessage(R.string.text_clear_data_confirm)
            	.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (N == 1) {
							Thread t = new Thread() {
								public void run() {
									super.run();
									pmw_app_manager.clearData(pmw_applist.this, selected_ai);
								}
							};
							t.setPriority(Thread.MIN_PRIORITY);
							t.start();
						} else {
							ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
							for (int i = 0; i < N; i++) {
								int idx = selected_rows.get(i).getId();
								if (idx >= 0 && idx < ais.size()) {
									selectedAIs.add(ais.get(idx));
								}
							}
							
							final int M = selectedAIs.size();
							mProgressDialog = new ProgressDialog(pmw_applist.this);
							mProgressDialog.setOwnerActivity(pmw_applist.this);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setTitle(R.string.title_clear_apps_data);
							mProgressDialog.setMessage(getString(R.string.text_preparing));
							mProgressDialog.setCancelable(false);
							mProgressDialog.setIcon(R.drawable.clear);
							// Progress is counted against N, the number of selected rows.
							mProgressDialog.setMax(N);
							mProgressDialog.setProgress(0);
							mProgressDialog.show();
							TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message) ;
							if (mTV != null) {
								mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
								mTV.setLines(2);
							}

							Thread t = new Thread() {
								public void run() {
									super.run();
									// The lists are recreated before dispatching so this batch's
									// replies land in fresh lists. The static fields are what the
									// handler reads.
									selectedAppList = new ArrayList<ApplicationInfo>();
									processedAppList = new ArrayList<ApplicationInfo>();
									processedResultList = new ArrayList<Boolean>();
									
									for (int i = 0; i < M; i++) {
										selected_ai = selectedAIs.get(i);
										selectedAppList.add(selected_ai);
										pmw_app_manager.clearData(pmw_applist.this, selected_ai, CommandClearDataHandler);
									}
									// After dispatching, the dialog shows the first package, the
									// selection is unhighlighted and forgotten, and actions stay
									// disabled until a new row is clicked.
									msgHandler.post(new Runnable() {										
										public void run() {	    									
											mProgressDialog.setMessage(selectedAppList.get(0).packageName);
											TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
									    	int N = table.getChildCount();
											for (int i = 0; i < N; i++) {
									    		View v = table.getChildAt(i);
									    		if (selected_rows.contains(v)) {
									    			selected_rows.remove(v);
									    			v.setBackgroundColor(Color.TRANSPARENT);
									    		}
									    	}
							    			selected_rows.clear();
							    			enableButtons(false, false);
										}
									});
								}
							};
							t.setPriority(Thread.MIN_PRIORITY);
							t.start();
						}
					}
            	})
            	.setNegativeButton(android.R.string.no, null).show();
        }
    };

    /**
     * Collects one reply per cleared app on the UI thread. It records success and advances the
     * dialog. Once every dispatched app has replied, it lists the failed package names or reports
     * that all succeeded. Until then, the message names the next app awaiting a reply, taken from
     * selectedAppList at the processed count; for example, with 3 dispatched and 1 replied it
     * shows the second app.
     */
    private Handler CommandClearDataHandler = new Handler() {
        public void handleMessage(Message message) {
            final pmw_am_msg msg = (pmw_am_msg)message.obj;
            if (msg.success) {
                processedResultList.add(true);
            } else {
                processedResultList.add(false);
            }
            processedAppList.add(msg.appInfo);
            mProgressDialog.setMessage(msg.pkg_name);
            mProgressDialog.setProgress(processedAppList.size());
            if (selectedAppList.size() == processedAppList.size()) {
                StringBuilder results = new StringBuilder();
                int N = processedAppList.size();
                for (int i = 0; i < N; i++) {
                    if (!processedResultList.get(i))
                    	results.append(
                    			processedAppList.get(i).packageName + "\r\n");
                }
                // The dialog is dismissed before the summary, but its context is still used to
                // build the alert.
                mProgressDialog.dismiss();
                try {
                	if (results.length() == 0) {
                		new AlertDialog.Builder(mProgressDialog.getContext())
                			.setMessage(R.string.text_all_succeeded)
                			.setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();                		                		
                	} else {
                		new AlertDialog.Builder(mProgressDialog.getContext())
                			.setTitle(R.string.text_partially_failed)
                			.setMessage(results)
                			.setIcon(R.drawable.clear)
                			.setNeutralButton(android.R.string.ok, null).show();
                	}
                } catch (Exception ex1) {
                }
            	
            } else {
            	mProgressDialog.setMessage(selectedAppList.get(processedAppList.size()).packageName);
            }
        }
    };
    
    /**
     * Marks the easy-apps and backup-list screens for refresh, then backs up. A single selection
     * reports to CommandSingleHandler. Several selections form a batch whose replies reach
     * ProgressCompletionHandler, with the dialog maximum equal to the number of selected rows.
     */
    protected OnClickListener backupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
        	final int N = selected_rows.size();

        	pmw_easy_apps.needRefresh = true;
        	pmw_backuplist.needRefresh = true;
        	
			if (N == 1) {
				Thread t = new Thread() {
					public void run() {
						super.run();
						// operation_type is set before the call so that a failure reply is treated
						// as a plain backup failure.
						operation_type = pmw_am_msg.MsgType.OP_BACKUP;
						pmw_app_manager.backupApp(pmw_applist.this, selected_ai, CommandSingleHandler, false);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			} else {
				ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
				for (int i = 0; i < N; i++) {
					int idx = selected_rows.get(i).getId();
					if (idx >= 0 && idx < ais.size()) {
						selectedAIs.add(ais.get(idx));
					}
				}
				
		        final int M = selectedAIs.size();
				mProgressDialog = new ProgressDialog(pmw_applist.this);
				mProgressDialog.setOwnerActivity(pmw_applist.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        mProgressDialog.setTitle(R.string.title_backup_apps);
		        mProgressDialog.setMessage(getString(R.string.text_preparing));;
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.setIcon(R.drawable.backup);
		        mProgressDialog.setMax(N);
		        mProgressDialog.setProgress(0);
				mProgressDialog.show();
				TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message) ;
				if (mTV != null) {
					mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					mTV.setLines(2);
				}
				
				Thread t = new Thread() {
					public void run() {
						super.run();
						selectedAppList = new ArrayList<ApplicationInfo>();
				        processedAppList = new ArrayList<ApplicationInfo>();
				        processedResultList = new ArrayList<Boolean>();
				        operation_type = pmw_am_msg.MsgType.OP_BACKUP;
				        for (int i = 0; i < M; i++) {
				        	// selected_ai ends up as the last dispatched app.
				        	selected_ai = selectedAIs.get(i);
				        	selectedAppList.add(selected_ai);
					        pmw_app_manager.backupApp(pmw_applist.this, selected_ai, ProgressCompletionHandler, false);
				        }
				        msgHandler.post(new Runnable() {	
									public void run() {	    									
										mProgressDialog.setMessage(selectedAppList.get(0).packageName);
										TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
								    	int N = table.getChildCount();
										for (int i = 0; i < N; i++) {
								    		View v = table.getChildAt(i);
								    		if (selected_rows.contains(v)) {
								    			selected_rows.remove(v);
								    			v.setBackgroundColor(Color.TRANSPARENT);
								    		}
								    	}
							    		selected_rows.clear();
							    		enableButtons(false, false);
									}
								});
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
        }
    };
    
    /**
     * Starts the selected app, then polls the running processes for one named like the package, up
     * to 10 times 500 ms apart, about five seconds in total. When found, it opens the pmw_logcat
     * activity of this package with that process id. If the app never appears, nothing happens.
     */
    protected OnClickListener openLogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
        	if (selected_ai != null) {
				try {
					Intent intent = pm.getLaunchIntentForPackage(selected_ai.packageName);
		            startActivity(intent);
				} catch (Exception e) {
					Log.e("process_monitor_widget", "Could not launch package " + selected_ai.packageName);
					return;
				}
        	}
        	
        	
    		// Created on the UI thread so that the posted start runs there.
    		final Handler startLog = new Handler();
    		final ApplicationInfo ai = selected_ai;
			Thread t = new Thread() {
				public void run() {
					super.run();
				
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					
					int ct = 10;
					while (ct-- > 0) {
						List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
						final int N = procInfos.size();
						for (int i = 0; i < N; i++) {
							final RunningAppProcessInfo rapi = procInfos.get(i);
							if (rapi.processName.equals(ai.packageName)) {
								startLog.post(new Runnable() {
									public void run() {
						               	try {
									        Intent intent = new Intent();
				        		    		intent.setClassName(getPackageName(), getPackageName() + ".pmw_logcat");
									        intent.putExtra("ccc71.pmw.pid", String.valueOf(rapi.pid));
						            	    startActivity(intent);
						               	} catch (Exception e) {
						                   	Log.e("process_monitor_widget", "Failed to start log activity: " + e.getMessage());
						               	}
									}
								});
								return;
							}
						}
						SystemClock.sleep(500);
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
        }
    };
    
    /**
     * Without root, hands the selected package to the system uninstall screen. With root, it asks
     * for confirmation listing the packages, then uninstalls. The last argument to uninstallApp is
     * true when the version-line id is 0 or less and auto-backup is on; forcing the id to 1 makes
     * it false. A single app reports to CommandSingleHandler, and several form a batch on
     * ProgressCompletionHandler.
     */
    protected OnClickListener uninstallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
        	final int N = selected_rows.size();
        	
    		if (!pmw_command_runner.root_available) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + selected_ai.packageName));
                startActivity(intent);
    		} else {
    			final TableLayout table =  (TableLayout) findViewById(R.id.apps_table);

                // The same confirmation text serves one or several apps, worded for the current
                // list mode.
                int resid = user ? R.string.text_uninstall_multiple_confirm : R.string.text_system_uninstall_multiple_confirm; 

                String message = getString(resid);
                if (N == 1) {
                	final int index = selected_rows.get(0).getId();
                	View v = table.getChildAt(table.indexOfChild(selected_rows.get(0)) + 1);
                	// The version line after the row holds versionDiff; 0 is assumed when it is
                	// missing.
                	int version = TextView.class.isInstance(v) ? v.getId() : 0;
                	if (!pmw_settings.getAutoBackup(pmw_applist.this)) {
                		version = 1; // so that we don't backup
                	}
                	final int versionDiff = version;

                	selected_ai = ais.get(index);
                	message += "\n    " + selected_ai.packageName;
                    
                	new AlertDialog.Builder(pmw_applist.this)
	                	.setMessage(message)
	                	.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
	                		public void onClick(DialogInterface dialog, int which) {
			                	pmw_easy_apps.needRefresh = true;
			                	pmw_backuplist.needRefresh = true;
			                	pmw_event_apps.needRefresh = true;

	                			Thread t = new Thread() {
									public void run() {
										super.run();
										operation_type = pmw_am_msg.MsgType.OP_UNINSTALL;
										pmw_app_manager.uninstallApp(pmw_applist.this, selected_ai, CommandSingleHandler, versionDiff <= 0);
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
	                		}
	                	})
	                	.setNegativeButton(android.R.string.no, null).show();
                } else {
                	final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
                	final ArrayList<Integer> selectedVersions = new ArrayList<Integer>();
                	for (int i = 0; i < N; i++) {
                		int idx = selected_rows.get(i).getId();
                		if (idx >= 0 && idx < ais.size()) {
		                	ApplicationInfo ai = ais.get(idx);
                			selectedAIs.add(ai);
		                    message += "\n    " + ai.packageName;
		                    View v = table.getChildAt(table.indexOfChild(selected_rows.get(i)) + 1);
		                    if (TextView.class.isInstance(v)) {
		                    	selectedVersions.add(v.getId());
		                    } else {
		                    	selectedVersions.add(0);
		                    }
		                }
                		
                	}
                	final int M = selectedAIs.size();
                	
                    new AlertDialog.Builder(pmw_applist.this)
	                	.setMessage(message)
	                	.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pmw_easy_apps.needRefresh = true;
								pmw_event_apps.needRefresh = true;	
								pmw_backuplist.needRefresh = true;
								
								mProgressDialog = new ProgressDialog(pmw_applist.this);
								mProgressDialog.setOwnerActivity(pmw_applist.this);
								mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						        mProgressDialog.setTitle(R.string.title_uninstall_apps);
						        mProgressDialog.setMessage(getString(R.string.text_preparing));;
						        mProgressDialog.setCancelable(false);
						        mProgressDialog.setIcon(R.drawable.exclude_active);
						        // The maximum is twice the selected row count, so the batch
						        // completes only after that many replies reach
						        // ProgressCompletionHandler.
						        mProgressDialog.setMax(N * 2);
						        mProgressDialog.setProgress(0);
								mProgressDialog.show();
								TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message) ;
								if (mTV != null) {
									mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
									mTV.setLines(2);
								}
										
				            	Thread t = new Thread() {
									public void run() {
						                selectedAppList = new ArrayList<ApplicationInfo>();
						                processedAppList = new ArrayList<ApplicationInfo>();
						                processedResultList = new ArrayList<Boolean>();
										operation_type = pmw_am_msg.MsgType.OP_UNINSTALL;
										// The reboot need is accumulated across this batch's
										// replies and read in the summary.
										needReboot = false;
						                for (int i = 0; i < M; i++) {
						                	int versionDiff;
						                	if (pmw_settings.getAutoBackup(pmw_applist.this)) {
						                		versionDiff = selectedVersions.get(i);
						                	} else {
						                		versionDiff = 1; // so that we don't backup
						                	}
						                	selected_ai = selectedAIs.get(i);
						                	selectedAppList.add(selected_ai);	                	
			                  				pmw_app_manager.uninstallApp(pmw_applist.this, selected_ai, ProgressCompletionHandler, versionDiff <= 0);
						                }
						                msgHandler.post(new Runnable() {
											public void run() {
												mProgressDialog.setMessage(selectedAppList.get(0).packageName);
												TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
										    	int N = table.getChildCount();
												for (int i = 0; i < N; i++) {
										    		View v = table.getChildAt(i);
										    		if (selected_rows.contains(v)) {
										    			selected_rows.remove(v);
										    			v.setBackgroundColor(Color.TRANSPARENT);
										    		}
										    	}
								    			selected_rows.clear();
								    			enableButtons(false, false);
											}
										});
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
							}
	                	})
	                	.setNegativeButton(android.R.string.no, null).show();
                }
            }
        }
    };
    
    /**
     * Handles replies to single-app operations on the UI thread, ignoring them once the list or
     * cache is gone or the activity is finishing. Backup results refresh the cache and the version
     * line, or offer to uninstall anyway when the backup was part of an uninstall. Move and
     * restore results either update the row in place or drop it when the app has left this list.
     * Uninstall results are reported, and the app's row is removed.
     */
    private Handler CommandSingleHandler = new Handler() {
        public void handleMessage(Message message) {
        	if (ais == null)
        		return;
        	if (ppc == null)
        		return;
        	if (isFinishing())
        		return;
            final pmw_am_msg msg = (pmw_am_msg)message.obj;
            if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP) {
            	if (msg.success) {
	            	if (pmw_settings.getAutoBackup(pmw_applist.this)) {
	                	Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
		                toast.show();
	            	}
            		ppc.updateBackupData(msg.appInfo);
            		
            		// Finds the row by its id, which is the app's index in ais. Only even children
            		// are app rows.
            		int idx = ais.indexOf(msg.appInfo);
            		TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
                	int N = table.getChildCount();
	        		for (int i = 0; i < N; i += 2) {
	        			TableRow v = (TableRow) table.getChildAt(i);
	        			if (v != null) {
	                		int aidx = v.getId();
	                		if (aidx == idx) {
	                			View tableObj = table.getChildAt(i+1);	
	                			if (TextView.class.isInstance(tableObj)) {
	                    			try {
			                			TextView tv = (TextView) tableObj;
			                			// A fresh backup equals the installed version, so both
			                			// halves of the line show the installed version name.
			                			tv.setTextColor(Color.GREEN);
			                            PackageInfo pi = pm.getPackageInfo(msg.pkg_name, 0);
			                            String currentV = getString(R.string.text_current_version);
			                            String backupV = getString(R.string.text_backup_version);
			                            if (pi != null && pi.versionName != null) {
		                    				tv.setText(currentV + " " +
		                                           pi.versionName + " - " +
		                                           backupV + " " +
		                                           pi.versionName);
			                            } else {
			                            	String notA = getString(R.string.text_n_a);
		                    				tv.setText(currentV + " "+
		                                           notA + " - " +
		                                           backupV+ " " +
		                                           notA);
			                            }
	                    			} catch (NameNotFoundException nfe) {
	                    			}
	                			}
	                			break;
	                		}
                		}
                	}
            	} else {
            		if (operation_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
            			try {
	                        new AlertDialog.Builder(pmw_applist.this)
	                           .setMessage(R.string.text_backup_ko_install_anyway)
	                           .setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) {
		                        			operation_type = pmw_am_msg.MsgType.OP_UNINSTALL;
		                        			// The false argument uninstalls without a backup this
		                        			// time.
		                        			pmw_app_manager.uninstallApp(pmw_applist.this, msg.appInfo, CommandSingleHandler, false);
		                                }
		                            }).setNegativeButton(android.R.string.no, null).show();
            			} catch (Exception ex) {
                            Toast.makeText(pmw_applist.this, getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT).show();            				
            			}
            		} else {
                    	Toast.makeText(pmw_applist.this, getString(R.string.text_backup_ko), Toast.LENGTH_SHORT).show();
            		}
            	}
            } else if (msg.op_type == pmw_am_msg.MsgType.OP_RESTORE || // Callback from restore
            		msg.op_type == pmw_am_msg.MsgType.OP_MOVE_SYSTEM ||
            		msg.op_type == pmw_am_msg.MsgType.OP_MOVE_SD ||
            		msg.op_type == pmw_am_msg.MsgType.OP_MOVE_USER) {
            	if (msg.success) {
            		Toast.makeText(pmw_applist.this, getString(R.string.text_move_ok), Toast.LENGTH_SHORT).show();
            		// In the user list, an app moved to SD or internal storage stays listed, so
            		// its ApplicationInfo is re-read and the SD marker updated. A move to system,
            		// or any move in the system list, removes the app instead.
            		if (user && msg.op_type != pmw_am_msg.MsgType.OP_MOVE_SYSTEM) {
	            		int idx = ais.indexOf(msg.appInfo);
	                    try {
	            			if (msg.appInfo == selected_ai) {
	            				// The selected app's entry is replaced too, so later actions see
	            				// the new location.
	            				selected_ai = pm.getApplicationInfo(msg.appInfo.packageName, 0);
	            				ais.set(idx, selected_ai);
		            		} else {
		            			ais.set(idx, pm.getApplicationInfo(msg.appInfo.packageName, 0));
		            		}
	                    } catch (Exception e) {
	                    }
		    		
	        			TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
	                	int N = table.getChildCount();
		        		for (int i = 0; i < N; i += 2) {
		        			TableRow v = (TableRow) table.getChildAt(i);
		        			if (v != null && v.getId() == idx) {
	                    		TextView tv = (TextView) v.getChildAt(ROW_NAME);
	                    		if (msg.op_type == pmw_am_msg.MsgType.OP_MOVE_USER) {
	                    			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                    		} else {
		            				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sd, 0);
	                    		}
	                    		break;
		        			}
		        		}
	            	} else {
	            		int idx = ais.indexOf(msg.appInfo);
	            		TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
	                	int N = table.getChildCount();
		        		for (int i = 0; i < N; i += 2) {
		        			TableRow v = (TableRow) table.getChildAt(i);
		        			if (v != null) {
		                		int aidx = v.getId();
		                		// Removes the row and its version line at i, then steps back so
		                		// the next row, now at i, is visited.
		                		if (aidx == idx) {
		                			selected_rows.remove(v);
		                    		table.removeViewAt(i);
		                    		table.removeViewAt(i);
		                    		i -= 2;
		                		}
		                		// Rows after the removed app shift down by one to match ais after
		                		// the remove below. For example, removing idx 2 of 5 turns ids 3
		                		// and 4 into 2 and 3.
		                		if (idx >= 0 && aidx >= idx) {
		                			v.setId(aidx - 1);
		                		}
	                		}
		        		}
		        		ais.remove(msg.appInfo);
		        		if (selected_ai == msg.appInfo) {
		        			selected_ai = null;
		        			selected_row = null;
		        		}
	            		if (multi_select) {
	            			enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
	            		} else {
	            			enableButtons(selected_row != null, selected_row != null);
	            		}
	            	}
            	} else {
            		Toast.makeText(pmw_applist.this,getString(R.string.text_move_ko), Toast.LENGTH_SHORT).show();
            	}
            	
            } else if (msg.op_type == pmw_am_msg.MsgType.OP_UNINSTALL) {
            	if (msg.success) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(msg.appInfo.packageName, 0);
                    	// The message depends on whether the package is still installed: still a
                    	// system package in the user list, or present in some other form. A
                    	// package that can no longer be found gets a plain success message.
                    	if (user && ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                            Toast.makeText(pmw_applist.this, getString(R.string.text_uninstall_ok_system), Toast.LENGTH_SHORT).show();
                    	} else {
                            Toast.makeText(pmw_applist.this, getString(R.string.text_uninstall_ok_reboot), Toast.LENGTH_SHORT).show();
                    	}
                    } catch (Exception e) {
                        Toast.makeText(pmw_applist.this, getString(R.string.text_uninstall_ok), Toast.LENGTH_SHORT).show();
            		}
		    		    
		    		// remove selected item
            		if (ais != null) {
				    		    
		    		    int idx = ais.indexOf(msg.appInfo);
	        			TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
	                	int N = table.getChildCount();
		        		for (int i = 0; i < N; i += 2) {
		        			TableRow v = (TableRow) table.getChildAt(i);
		        			if (v != null) {
		                		int aidx = v.getId();
		                		if (aidx == idx) {
		                			selected_rows.remove(v);
		                    		table.removeViewAt(i);
		                    		table.removeViewAt(i);
		                    		i -= 2;
		                		}
		                		if (idx >= 0 && aidx >= idx) {
		                			v.setId(aidx - 1);
		                		}
	                		}
		        		}
		        		ais.remove(msg.appInfo);
		        		if (selected_ai == msg.appInfo) {
		        			selected_ai = null;
		        			selected_row = null;
		        		}
	            		if (multi_select) {
	            			enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
	            		} else {
	            			enableButtons(selected_row != null, selected_row != null);
	            		}
            		}
            	} else {
            		Toast.makeText(pmw_applist.this, getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT).show();
            	}            	
            }
        }
    };
    
    /**
     * Set when any successful batch reply asks for a reboot. It chooses the summary text.
     */
    private static boolean needReboot = false;
    
    /**
     * Shared completion handler for backup, uninstall and move batches. Each reply adds one entry
     * to processedAppList and processedResultList, successful backups refresh the cache, and the
     * dialog message and progress follow. The batch completes when the reply count equals the
     * dialog maximum, which is why batches expecting several replies per app set a multiple of the
     * app count. Then the failures are listed and the owning activity reloads its list.
     */
    private Handler ProgressCompletionHandler = new Handler() {
        public void handleMessage(Message message) {
        	if (ais == null)
        		return;
        	if (ppc == null)
        		return;
            final pmw_am_msg msg = (pmw_am_msg)message.obj;
            if (msg.appInfo != null && msg.op_type == pmw_am_msg.MsgType.OP_BACKUP && msg.success) {
        		pmw_package_cache tppc = ppc;
        		if (tppc != null) {
        			tppc.updateBackupData(msg.appInfo);
        		}
            }
            Log.d("process_monitor_widget", "Operation=" + operation_type + " Msg Type=" + msg.op_type);
            Log.d("process_monitor_widget", "Counting operation=" + operation_type + " Msg Type=" + msg.op_type);

            ApplicationInfo ai = msg.appInfo;
            if (ai == null) {
            	// restore replies carry the package name only
            	ai = new ApplicationInfo();
            	ai.packageName = msg.pkg_name;
            }
            processedAppList.add(ai);
            if (msg.success) {
                processedResultList.add(true);
                needReboot = needReboot | msg.reboot;
            } else {
                processedResultList.add(false);
            }
            Log.d("process_monitor_widget", "Message with name = " + msg.pkg_name + " and message = " + msg.message + " and appinfo = " + msg.appInfo);
            Log.d("process_monitor_widget", "Total = " + processedAppList.size() + "/ " + mProgressDialog.getMax());
            mProgressDialog.setMessage(msg.message == null ? msg.pkg_name : msg.message);
            mProgressDialog.setProgress(processedAppList.size());
            // For example, a 3-app move in the system list has a maximum of 9 and finishes on the
            // ninth reply.
            if (mProgressDialog.getMax() == processedAppList.size()) {
                StringBuilder results = new StringBuilder();
                int N = processedAppList.size();
                for (int i = 0; i < N; i++) {
                    if (!processedResultList.get(i))
                    	results.append(
                    			processedAppList.get(i).packageName + "\r\n");
                }
                try {
                    mProgressDialog.dismiss();
                    if (results.length() == 0) {
                        if(needReboot)
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setMessage(R.string.text_all_succeeded_reboot)
                                    .setIcon(R.drawable.clear)
                                    .setNeutralButton(android.R.string.ok, null).show();
                        else
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setMessage(R.string.text_all_succeeded)
                                    .setIcon(R.drawable.clear)
                                    .setNeutralButton(android.R.string.ok, null).show();
                    } else {
                        new AlertDialog.Builder(mProgressDialog.getContext())
                                .setTitle(R.string.text_partially_failed)
                                .setMessage(results)
                                .setIcon(R.drawable.clear)
                                .setNeutralButton(android.R.string.ok, null).show();
                    }
                    // Update
                    pmw_applist act = (pmw_applist) mProgressDialog.getOwnerActivity();
                    // The owner activity, set when the dialog was created, reloads through
                    // updateAppList, which rebuilds the rows and ids after the batch changed the
                    // installed set.
                    act.updateAppList();
                } catch (Exception ex1) {
                }
            }
        }
    };
    
	/**
	 * Confirms a move of the selected apps to SD, internal user storage or the system partition,
	 * then runs it. Apps already at the target are skipped; a User move needs an app that is not a
	 * user app or is on SD. A single selection reports to CommandSingleHandler, and several form a
	 * batch on ProgressCompletionHandler.
	 */
	private void performMove(final pmw_app_manager.AppLocation location) {
	    int message;
	    if (location == pmw_app_manager.AppLocation.SD)
	        message = R.string.text_move_sd_confirm;
	    else if (location == pmw_app_manager.AppLocation.User)
	        message = R.string.text_move_user_confirm;
	    else
	        message = R.string.text_move_system_confirm;
		
		final int N = selected_rows.size();
		String app_list = "";
		ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
		for (int i = 0; i < N; i++) {
			int idx = selected_rows.get(i).getId();			
			if (idx >= 0 && idx < ais.size()) {
				selectedAIs.add(ais.get(idx));
				app_list += "\n    " + ais.get(idx).packageName;
			}
		}
		final int M = selectedAIs.size();
		
		// Package names are listed only when more than one app is selected.
		new AlertDialog.Builder(pmw_applist.this)
		.setMessage(getString(message) + (N <= 1 ? "" : app_list))
		.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (N == 1) {
						Thread t = new Thread() {
							public void run() {
								super.run();
							   	if (location == pmw_app_manager.AppLocation.User) {
							   		operation_type = pmw_am_msg.MsgType.OP_MOVE_USER;
						    		if (!pmw_app_manager.isUser(selected_ai) || pmw_app_manager.isSD(selected_ai)) {
						    			pmw_app_manager.moveUser(pmw_applist.this, selected_ai, CommandSingleHandler);
						    		}
			            		} else if (location == pmw_app_manager.AppLocation.SD) {
			            			operation_type = pmw_am_msg.MsgType.OP_MOVE_SD;
								    if (!pmw_app_manager.isSD(selected_ai))
								        pmw_app_manager.moveSD(pmw_applist.this, selected_ai, CommandSingleHandler);
						    	} else if (location == pmw_app_manager.AppLocation.System) {
						    		operation_type = pmw_am_msg.MsgType.OP_MOVE_SYSTEM;
								    if (!pmw_app_manager.isSystem(selected_ai))
								        pmw_app_manager.moveSystem(pmw_applist.this, selected_ai, CommandSingleHandler);
						    	}
							}}
							;
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					} else {
						mProgressDialog = new ProgressDialog(pmw_applist.this);
						mProgressDialog.setOwnerActivity(pmw_applist.this);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        mProgressDialog.setTitle(R.string.title_move_apps);
				        mProgressDialog.setMessage(getString(R.string.text_preparing));;
				        mProgressDialog.setCancelable(false);
				        mProgressDialog.setIcon(R.drawable.backup);
				        Log.d("process_monitor_widget", "User= " + user + " location= " + location);
	            		// Expected replies per app: one for SD or User moves in the user list,
	            		// three otherwise. For example, moving 4 apps to system gives 12.
	            		mProgressDialog.setMax(user && (location == pmw_app_manager.AppLocation.SD || location == pmw_app_manager.AppLocation.User) ? N : N * 3);
				        mProgressDialog.setProgress(0);
				        
						mProgressDialog.show();
						TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message) ;
						if (mTV != null) {
							mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
							mTV.setLines(2);
						}
						
						Thread t = new Thread() {
							public void run() {
							    super.run();
						    	selectedAppList = new ArrayList<ApplicationInfo>();
					    		processedAppList = new ArrayList<ApplicationInfo>();
					    		processedResultList = new ArrayList<Boolean>();
					    		for (int i = 0; i < M; i++) {
					    			selected_ai = selectedAIs.get(i);
					    			if (location == pmw_app_manager.AppLocation.User && (!pmw_app_manager.isUser(selected_ai) || pmw_app_manager.isSD(selected_ai))) {
					    				operation_type = pmw_am_msg.MsgType.OP_MOVE_USER;
					    				pmw_app_manager.moveUser(pmw_applist.this, selected_ai, ProgressCompletionHandler);
					    				selectedAppList.add(selected_ai);
				    				} else if (location == pmw_app_manager.AppLocation.SD && !pmw_app_manager.isSD(selected_ai)) {
							    		operation_type = pmw_am_msg.MsgType.OP_MOVE_SD;
				    					pmw_app_manager.moveSD(pmw_applist.this, selected_ai, ProgressCompletionHandler);
				    					selectedAppList.add(selected_ai);
				    				} else if (location == pmw_app_manager.AppLocation.System && !pmw_app_manager.isSystem(selected_ai)) {
							    		operation_type = pmw_am_msg.MsgType.OP_MOVE_SYSTEM;
							    		pmw_app_manager.moveSystem(pmw_applist.this, selected_ai, ProgressCompletionHandler);
					    				selectedAppList.add(selected_ai);
				    				}
					    		}
					    		if (selectedAppList.size() != 0) {
					    			msgHandler.post(new Runnable() {
											public void run() {
												// Recomputed from the apps actually dispatched, so
												// skipped apps don't keep the batch from completing.
												mProgressDialog.setMax(user && (location == pmw_app_manager.AppLocation.SD || location == pmw_app_manager.AppLocation.User) ? selectedAppList.size() : selectedAppList.size() * 3);
  												mProgressDialog.setMessage(selectedAppList.get(0).packageName);
												TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
										    	int N = table.getChildCount();
												for (int i = 0; i < N; i++) {
										    		View v = table.getChildAt(i);
										    		if (selected_rows.contains(v)) {
										    			selected_rows.remove(v);
										    			v.setBackgroundColor(Color.TRANSPARENT);
										    		}
										    	}
								    			selected_rows.clear();
								    			enableButtons(false, false);
											}
										});
							    	} else {
							    		// Nothing needed moving, so the dialog is closed at once.
							    		msgHandler.post(new Runnable() {
											public void run() {
											    mProgressDialog.dismiss();
											}
							    		});
							    	}
			                    }
			            };
			            t.setPriority(Thread.MIN_PRIORITY);
			            t.start();
			        }
		        }
			})
			.setNegativeButton(android.R.string.no, null).show();
	}
	
	/**
	 * Opens the system settings page for the selected app. API 9 and later use the
	 * application-details action with a package URI. Older releases call the settings app's
	 * details screen with an extra whose key depends on API 8.
	 */
	protected OnClickListener settingsOnClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
	        if (selected_ai == null)
	        	return;
	        Intent intent = null;
        	if (ccc71_sdk.isMinSDKVersion(9)) {
        		intent = new Intent();
	            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        		Uri uri = Uri.fromParts("package", selected_ai.packageName, null);
        		intent.setData(uri);
        	} else {
        		String pkg_param;
        		if (ccc71_sdk.isMinSDKVersion(8))
        			pkg_param = "pkg";
        		else
        			pkg_param = "com.android.settings.ApplicationPkgName";
	            intent = new Intent(Intent.ACTION_VIEW);
	            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	            intent.putExtra(pkg_param, selected_ai.packageName);
        	}
	        try {
	        	startActivity(intent);
	        } catch (Exception e) {
            	Log.e("process_monitor_widget", "Could not launch package " + selected_ai.packageName + " settings");
	        }
	    }
	};
	
	/**
	 * Opens pmw_process for the selected package; a failed start is only logged.
	 */
	protected OnClickListener detailsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
    		intent.setClassName(getPackageName(), getPackageName() + ".pmw_process");
            intent.putExtra("ccc71.pmw.packagename", selected_ai.packageName);
            try {
            	startActivity(intent);
            } catch (Exception e) {
            	Log.e("process_monitor_widget", "Could not launch package process details");
            }            		            	
        }
    };
    
    /**
     * Lite builds only show a notice. Otherwise multi-select is toggled and the button label
     * follows, while any existing selection is kept.
     */
    protected OnClickListener multiOnClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
	    	if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
			 	Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
			 	toast.show();
		    } else {
		    	multi_select = !multi_select;
		    	updateMultiSelect();
		    }
	    }
	};
	
	/**
	 * A long press opens the selection menu that onCreateContextMenu builds for b_multi.
	 */
	private OnLongClickListener multiOnLongClickListener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View view) {
	    	if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
			 	Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
			 	toast.show();
		    } else {
		    	registerForContextMenu(view);
		    	openContextMenu(view);
		    }
	    	return true;
	    }
	};
    
	/**
	 * A long press on freeze opens pmw_process for the selected package with the activities extra
	 * set.
	 */
	protected OnLongClickListener freezeOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
            Intent intent = new Intent();
    		intent.setClassName(getPackageName(), getPackageName() + ".pmw_process");
            intent.putExtra("ccc71.pmw.packagename", selected_ai.packageName);
            intent.putExtra("ccc71.pmw.activities", true);
            try {
            	startActivity(intent);
            } catch (Exception e) {
            	Log.e("process_monitor_widget", "Could not launch package process details");
            }            		            	
            return true;
		}
	};
    
	
    /**
     * Freezing needs USB debugging. Otherwise the current frozen state decides between freeze and
     * unfreeze, and CommandFreezeHandler handles the result.
     */
    protected OnClickListener freezeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
	        if (!pmw_app_manager.isDebugEnabled(pmw_applist.this)) {
	            Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.text_enable_usb_debugging_required), Toast.LENGTH_SHORT);
	            toast.show();
	        } else if (pmw_app_manager.isAppFrozen(pmw_applist.this, selected_ai.packageName, null)) {
	            pmw_app_manager.unfreezeApp(pmw_applist.this, selected_ai, null, CommandFreezeHandler);
	        } else {
	            pmw_app_manager.freezeApp(pmw_applist.this, selected_ai, null, CommandFreezeHandler);
	        }
        }
    };
    
    /**
     * Applies a successful freeze or unfreeze to the app's row and, when it is the selected app,
     * to the buttons. The state is re-read rather than assumed. A frozen app gets a red label with
     * the frozen marker, or the reboot marker if the frozen marker was already present. An
     * unfrozen app gets its list colour back and loses the frozen marker. Failed replies change
     * nothing.
     */
    private Handler CommandFreezeHandler = new Handler() {
        public void handleMessage(Message message) {
        	if (ais == null)
        		return;
            pmw_am_msg msg = (pmw_am_msg)message.obj;
            Intent app_intent = pm.getLaunchIntentForPackage(msg.pkg_name);
            if (msg.success) {
                boolean frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, msg.pkg_name, null);
                
                int idx = ais.indexOf(msg.appInfo);
                String frozenText = " " + getString(R.string.text_frozen);
                String rebootText = " " + getString(R.string.text_reboot);
            	TableLayout table =  (TableLayout) findViewById(R.id.apps_table);
            	int N = table.getChildCount();
        		for (int i = 0; i < N; i += 2) {
        			TableRow v = (TableRow) table.getChildAt(i);
        			if (v != null) {
                		int aidx = v.getId();
                		if (aidx == idx) {
	                		TextView tv = (TextView) v.getChildAt(ROW_NAME);
	                		String text = tv.getText().toString();
                			if (frozen) {                					
            					// A label that already carries the reboot marker is left
            					// untouched.
            					if (!text.contains(rebootText)) {
	            					if (text.contains(frozenText)) {
	            						tv.setTextColor(Color.RED);
	            						text = text.replace(frozenText, "") + rebootText;
	            					} else {
	            						tv.setTextColor(Color.RED);
	            						text = text + frozenText;
	            					}            					
            					}
            				} else {
            					if (user) {
            						tv.setTextColor(pmw_settings.getUserColor(pmw_applist.this));
            					} else {
            						tv.setTextColor(pmw_settings.getSystemColor(pmw_applist.this));	
            					}
            					text = text.replace(frozenText, "");
            				}
                			tv.setText(text);
                			break;
                		}
            		}
            	}
                
                if (selected_ai == msg.appInfo) {
                    if (frozen) {
                        b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
                        b_freeze.setText(R.string.button_unfreeze);
                        // A frozen app can't be opened, so open and log stay disabled until it is
                        // unfrozen.
                        b_open.setEnabled(false);
                        b_open_log.setEnabled(false);
                    } else {
                        b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
                        b_freeze.setText(R.string.button_freeze);
                        if (app_intent != null) {
                            b_open.setEnabled(true);
                            b_open_log.setEnabled(true);
                        }
                    }
                }
            }
        }
    };
    
	/**
	 * Sum of all du values received in the current load, reset before du starts.
	 */
	private int total_size;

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
	 * Receives du output lines and the cell list from pmw_command_runner, and writes each line's
	 * size into the cell at the same index, adding to any value already stored in the cell's id.
	 * Output lines beyond the cell list are ignored, and cells without a line stay unchanged. The
	 * running total is shown next to the app count.
	 */
	private Handler CommandUpdateSizeHandler = new Handler() {
		// The size is the first whitespace-separated token of a du line; for example, 1234 from
		// "1234 /data/app/x.apk". Text that can't be parsed counts as 0.
		private int getSize(String data) {
			int ret = 0;
			String[] splitted_data = data.split("[ \t]+");
			if(splitted_data.length >= 1) {
				try {
					ret = Integer.parseInt(splitted_data[0]);
				} catch (Exception e1) {
				}
			}
			return ret;
	    }
	
	    @SuppressWarnings("unchecked")
		public void handleMessage(Message message) {
	    	Bundle bnd = message.getData();
			ArrayList<String> output = bnd.getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
	
			// The same list that updateAppData handed to the command runner, in the same order as
			// its du arguments.
			ArrayList<TextView> new_sizes = (ArrayList<TextView>)message.obj; 

			int N = new_sizes.size();
			Log.i("process_monitor_widget", "Received app usage: " + N + " views and " + output.size() + " values");
   			for (int index = 0; index < N; index++) {
				TextView tv = new_sizes.get(index);
				tv.setGravity(Gravity.RIGHT);
				if (output.size() > index) {
					int size = getSize(output.get(index));
			    	// An id other than NO_ID is an earlier partial sum: apk 120 then dex 40 leave
			    	// 160 in both text and id.
			    	if (tv.getId() != View.NO_ID) {
						int old_size = tv.getId();
						tv.setText(ccc71_utils.getAdvancedMb(size + old_size));
						tv.setId(size + old_size);
						total_size += size;
			    	} else {
						tv.setText(ccc71_utils.getAdvancedMb(size));
						tv.setId(size);
						total_size += size;
			    	}
				}
			}
			// The total line is only updated while the list exists.
			TextView tv = (TextView)findViewById(R.id.text_apps_total);
			if (tv != null && ais != null) {
				tv.setText("Totals: " + ais.size() + " - " + ccc71_utils.getAdvancedMb(total_size));
			}
		}
	};
		
	/**
	 * Opens the sort menu, except in lite builds.
	 */
	private View.OnClickListener sortOnClickListener = new View.OnClickListener() {
         public void onClick(View view) {
        	if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
			 	Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
			 	toast.show();
		    } else {
		    	registerForContextMenu(view);
		    	openContextMenu(view);
		    }
    	}
	};
	
	/**
	 * With USB debugging, the move menu offers each target. Without it, the move goes straight to
	 * the other partition type: system for the user list, user for the system list.
	 */
	protected OnClickListener moveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	if (pmw_app_manager.isDebugEnabled(pmw_applist.this)) {
	        	registerForContextMenu(view);
	        	openContextMenu(view);
        	} else if (user) {
				performMove(pmw_app_manager.AppLocation.System);
			} else {
				performMove(pmw_app_manager.AppLocation.User);
			}
        }
    };
 
	/**
	 * open enables actions that need exactly one app, and backup enables those that work on a
	 * selection. With root, uninstall follows backup because the root path handles several apps.
	 * Without root it follows open, because the system uninstall screen takes one package.
	 */
	private void enableButtons(boolean open, boolean backup) {
        b_details.setEnabled(open);
        b_open.setEnabled(open);
        b_open_log.setEnabled(open);
        b_settings.setEnabled(open);
        b_backup.setEnabled(backup);
        if (pmw_command_runner.root_available) {
            b_uninstall.setEnabled(backup);        		
        } else {
            b_uninstall.setEnabled(open);
        }
        b_clear.setEnabled(backup);
     	b_freeze.setEnabled(open);
        b_move.setEnabled(backup);
        // The app can't freeze itself.
        if (open) {
        	// Callers pass open as true for a single selection, whose row is the first entry.
        	// selected_ai is then refreshed from that row's id.
        	selected_row = selected_rows.get(0);
        	int idx = selected_row.getId();
        	if (idx >= 0 && ais != null && idx < ais.size()) {
        		selected_ai = ais.get(idx);
            }
        	if (selected_ai.packageName.compareTo(getPackageName()) == 0) {
        		b_freeze.setEnabled(false);
        	}
        }
	}

	/**
	 * Runs when pmw_init reports back. Once prepareView has bound the buttons, it shows or hides
	 * the root-only actions to match the now-known root availability, using the same rule as
	 * prepareView.
	 */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				if (b_freeze != null) {
					if (!pmw_command_runner.root_available) {
						b_freeze.setVisibility(View.GONE);
						if (!user)
							b_multi.setVisibility(View.GONE);
						b_move.setVisibility(View.GONE);
						if (!user)
							b_uninstall.setVisibility(View.GONE);
						b_clear.setVisibility(View.GONE);
						if (!user)
							b_backup.setVisibility(View.GONE);
					} else {
						b_freeze.setVisibility(View.VISIBLE);
						if (!user)
							b_multi.setVisibility(View.VISIBLE);
						b_move.setVisibility(View.VISIBLE);
						if (!user)
							b_uninstall.setVisibility(View.VISIBLE);
						b_clear.setVisibility(View.VISIBLE);
						if (!user)
							b_backup.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
}
