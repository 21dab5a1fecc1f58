/*
 * Shows logcat output as a stack of coloured text rows, newest at the top, either live or read
 * back from a saved file, for all processes or for the one whose pid arrives in the
 * "ccc71.pmw.pid" intent extra. A pmw_logcat_retriever signals LoggingHandler, and
 * updateLogContent passes each recorded line to addLogRow. addLogRow parses the line, stores its
 * level (0 to 5) as the view id, colours the row and applies the current filter and search state.
 * The filter, search, freeze, save and load actions then work on those existing rows by id and
 * text. The isFrozen and fileLoaded flags decide whether onResume and the freeze box start a new
 * retriever. The static logcat_table lets initDisplay move rows into a rebuilt layout.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_logcat_retriever;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.ccc71_browse;
import ccc71.utils.ccc71_browser_events;
import ccc71.utils.ccc71_text_view;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class pmw_logcat extends pmw_activity {
	/**
	 * Cap on rows kept on screen: after each row is added, updateLogContent removes the bottom
	 * (oldest) row once the count passes 2000, so 2001 children drop back to 2000.
	 */
	private static final int MAX_MSG = 2000;
	
	/**
	 * Static, so initDisplay can still reach the previous layout's table after setContentView and
	 * move its rows into the new one.
	 */
	private static LinearLayout logcat_table;
	/**
	 * Null means all processes are shown. When set, addLogRow leaves the tag out of each row, and
	 * the filter menu hides its running-app and killed-app items.
	 */
	private String process_id;
	private pmw_process_details process_details;
	private String filter_type_text = null;
	private String search_text = null;
	/**
	 * Lowest level id shown: 0 verbose, 1 info, 2 debug, 3 warn, 4 error. -1 switches to text
	 * filtering with filter_type_text. A row is hidden when its id is below this value, so the
	 * default 0 shows every row.
	 */
	private int filter_type;
	/**
	 * Process icon drawn for the open button; it is recycled in onDestroy.
	 */
	private Bitmap open_bitmap = null;
	private int search_color;
	
	/**
	 * These four defaults are replaced from settings in onCreate.
	 */
	private int colorInfo = 0xFF6060FF;
	private int colorDebug = 0xFF60FF60;
	private int colorWarn = 0xFFFFC060;
	private int colorError = 0xFFff6060;
	/**
	 * True while the table holds rows read from a file rather than live output. onResume then
	 * leaves the table alone, and the load button switches back to live output.
	 */
	private boolean fileLoaded = false;
	/**
	 * Mirrors the freeze checkbox; startLogging creates no retriever while this is true.
	 */
	private boolean isFrozen = false;
	
	private static float font_size;
	
	private int back_color;
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_logcat;
	}
	@Override
	protected int getShortcutIcon() {
		return R.drawable.shortcut_history;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The base onCreate may already have finished the activity; the layout and retriever setup
		// are skipped then.
		if (isFinishing()) return;	
		
		colorInfo = pmw_settings.getLogInfoColor(this);
		colorDebug = pmw_settings.getLogDebugColor(this);
		colorWarn = pmw_settings.getLogWarnColor(this);
		colorError = pmw_settings.getLogErrorColor(this);
		back_color = pmw_settings.getBackColor(this);
		
		// Doubles each background channel to tint matches, e.g. a channel of 0x30 becomes 0x60; a
		// channel above 0x7F stays at 0xFF.
		search_color = Color.argb(Color.alpha(back_color), Math.min(255, Color.red(back_color)<<1), Math.min(255, Color.green(back_color)<<1), Math.min(255, Color.blue(back_color)<<1));
		
		process_id = getIntent().getStringExtra("ccc71.pmw.pid");		
		
		initDisplay();
		font_size = pmw_settings.getLogFontSize(this);
		ccc71_text_view.setFontSize(this,font_size);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.w("process_monitor_widget","onResume - pmw_logcat");
		
		// Only the live view is touched here. A frozen view that still has rows keeps them, and
		// only the checkbox is re-ticked. Otherwise the table is cleared and a new retriever is
		// started.
		if (fileLoaded==false) {
			if (isFrozen && logcat_table.getChildCount()!= 0) {
				CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
				// The listener is detached while the box is set, so OnCheckedFreeze does not run
				// its stop or clear steps for this programmatic change.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(true);
				cb.setOnCheckedChangeListener(OnCheckedFreeze);
				
			}
			else {				
				isFrozen = false;
				CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(false);
				cb.setOnCheckedChangeListener(OnCheckedFreeze);
				
				try {
					logcat_table.removeAllViews();
				} catch (Exception ex) {
				}
				startLogging();
			}
		}
		font_size = pmw_settings.getLogFontSize(this);
		ccc71_text_view.setFontSize(this,font_size);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the retriever when the screen leaves the foreground, running endLogging on a
		// background thread.
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				endLogging();
				return null;
			}			
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap was created for the open button in initDisplay and is released here along
		// with the retriever.
		if (open_bitmap!=null) {
			open_bitmap.recycle();
			open_bitmap = null;
		}
		
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				endLogging();
				return null;
			}			
		}.execute();
	}
	
	private pmw_logcat_retriever logger = null;
	
	/**
	 * Creates a retriever only if none exists and the view is not frozen, so repeated calls do not
	 * start a second one. The retriever gets LoggingHandler to signal new records.
	 */
	private void startLogging() {
		if (logger == null && isFrozen==false) {
			logger = new pmw_logcat_retriever(pmw_logcat.this, process_id, LoggingHandler);
		}			
	}
	
	/**
	 * Cancels and drops the retriever; with no retriever it does nothing.
	 */
	private void endLogging() {
		if (logger != null) {
			logger.cancel();
			logger = null;
		}
	}

	/**
	 * Replaces the layout and moves any rows from the previous table into the new one, then wires
	 * every button, the freeze box and, with a pid, the process icon.
	 */
	private void initDisplay() {
		LinearLayout old_logcat_table = logcat_table;
	 	setContentView(R.layout.pmw_logcat);
	 	logcat_table = (LinearLayout) findViewById(R.id.logcat_table);
	 	if (old_logcat_table != null) {
	 		// N is read once, and each pass takes child 0 because removing a child shifts the rest
	 		// down. The rows are therefore appended in their old order.
	 		int N = old_logcat_table.getChildCount();
	 		for (int i=0; i<N; i++) {
	 			View v = old_logcat_table.getChildAt(0);
	 			if (v != null) {
	 				old_logcat_table.removeView(v);
	 				if (v != null) logcat_table.addView(v);
	 				// Only the level part of the filter is tested again here, hiding moved rows
	 				// whose id is below filter_type.
	 				if (v.getId() < filter_type) v.setVisibility(View.GONE);
	 			}
	 		}
	 	}
	 	
	 	Button b = (Button) findViewById(R.id.button_reset);
	 	b.setOnClickListener(OnClearClick);
	 	
	 	// The clear button needs root, because clearing runs pmw_logcat_retriever.clearLogs; it is
	 	// hidden without root.
	 	if (pmw_command_runner.root_available==false)
	 		b.setVisibility(View.GONE);
	 	
	 	b = (Button) findViewById(R.id.button_savelog);
	 	b.setOnClickListener(OnSaveClick);
	 	
	 	b = (Button) findViewById(R.id.button_loadlog);
	 	b.setOnClickListener(OnLoadClick);
	 	
	 	b = (Button) findViewById(R.id.button_filter);
	 	b.setOnClickListener(OnFilterClick);
	 	
	 	b = (Button) findViewById(R.id.button_search);
	 	b.setOnClickListener(OnSearchClick);
	 	
		b = (Button) findViewById(R.id.button_open);
		final Button button_open = b;
		b.setOnClickListener(OnOpenClick);
	 	CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
	 	cb.setOnCheckedChangeListener(OnCheckedFreeze);
	 	
	 	// The freeze box follows the live retriever's own frozen state when one exists.
	 	if (logger != null) 
	 		cb.setChecked(logger.isViewFrozen());
	 	
	 	// With a pid, the process is looked up off the UI thread so its icon can be drawn on the
	 	// open button; without a pid the open button is hidden.
	 	if (process_id != null) {
	 		new AsyncTask<Void,Void,Void>(){
				@Override
				protected Void doInBackground(Void... params) {	 	
					pmw_process_list ppl = new pmw_process_list(pmw_logcat.this);			
					ppl.updateAllProcessInfo(false, true);		
					
					try {
						process_details = ppl.findProcess(Integer.parseInt(process_id));
					} catch (NumberFormatException ex) {
					}        		
					ppl.updateProcessInfoFull(process_details);
					
					Log.d("process_monitor_widget", "Got a process ID: " + process_id + " process @ " + process_details);
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (process_details != null && process_details.drawable != null) {
						// Scales by density twice, so a density of 2 gives 25*2*2 = 100 px on each
						// side.
						int size = (int)(25*getResources().getDisplayMetrics().density*getResources().getDisplayMetrics().density);
						open_bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(open_bitmap);
						process_details.drawable.setBounds(0, 0, size, size);
						process_details.drawable.draw(canvas);

				        // The icon goes left of the text in landscape and above it in portrait.
				        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				        	button_open.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(open_bitmap),null,null,null);
				        else
				        	button_open.setCompoundDrawablesWithIntrinsicBounds(null,new BitmapDrawable(open_bitmap),null,null);
					}
					else
						button_open.setCompoundDrawables(null, null, null, null);
					button_open.setVisibility(View.VISIBLE);			
				}
			}.execute();
	 	}
	 	else
	 		button_open.setVisibility(View.GONE);
	}	
	
	/**
	 * Ticking freezes the view and stops collection while keeping the rows. Unticking clears the
	 * rows and starts a fresh retriever, which only succeeds once isFrozen is false, as set first
	 * here.
	 */
	OnCheckedChangeListener OnCheckedFreeze = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isFrozen = isChecked;			
			if (logger !=null) 
				logger.freezeView(isChecked);
			
			if (isFrozen) {
				// stop logs collection
				new AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						endLogging();		
						return null;
					}			
				}.execute();
			}
			else {
				// start logs collection
				try {
					logcat_table.removeAllViews();
				} catch (Exception ex) {
				}				
				startLogging();
			}
		}
	};
	
	/**
	 * Launches the package named by the process details through its launcher intent; any failure
	 * is caught and logged.
	 */
	OnClickListener OnOpenClick = new OnClickListener() {
		public void onClick(View view) {
			if (process_details != null) {				
				final String process_name = process_details.name; 				
				try {
					
					PackageManager pm = getPackageManager();
				    Intent intent = pm.getLaunchIntentForPackage(process_name);
				    startActivity(intent);
					
				} catch (Exception ex) {
					Log.e("process_monitor_widget", "Failed to start activity " + process_name + ": " + ex.getMessage());
				}
			}
		}
	};
	
	/**
	 * Callbacks for the file browser opened by OnLoadClick; choosing a file loads it as a saved
	 * log.
	 */
	class browser_events implements ccc71_browser_events {

		/**
		 * A null file stands for the parent-folder entry.
		 */
		public int getIcon(File file) {
			return file == null ? R.drawable.up_folder
					: file.isDirectory() ? R.drawable.folder : R.drawable.file;
		}

		public int getIcon(boolean directory, String full_path) {
			return directory ? R.drawable.folder : R.drawable.file;
		}

		/**
		 * Reads the file in the background. The first line must contain "logcat", as the header
		 * written by OnSaveClick does, and the second line (the underline) is skipped. Live
		 * logging stops before the rows are read.
		 */
		public void onSelected(final File file) {
			new AsyncTask<Void,Void,Void>() {
				final ArrayList<String> content = new ArrayList<String>();

				@Override
				protected Void doInBackground(Void... params) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(file),8192);
						String tmp;
						String header = br.readLine();
						// An empty file gives a null header; the exception that follows goes to
						// the catch below like any other bad file.
						if (header.contains("logcat")) {
							br.readLine();
							endLogging();
							while (true) {
								tmp = br.readLine();
								if (tmp == null) break;
								// A row starts with its level ("I/"). Any other line is the message
								// that addLogRow put on a line of its own, joined to its row with a
								// space; before the first row, it is the header's "Process" line.
								if (tmp.matches("[VIDWEU]/.*"))
									content.add(tmp);
								else if (content.size() != 0)
									content.set(content.size()-1, content.get(content.size()-1) + " " + tmp);
							}
						}
						else
							throw new IOException("Not a logcat file");
						br.close();
					} catch (Exception ex) {
						Log.e("process_monitor_widget", "Failed to load log file, restarting logcat", ex);
						content.clear();
						publishProgress();					
						return null;
					}	
					fileLoaded = true;
					return null;
				}
				
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);	        	 			
					Toast t = Toast.makeText(pmw_logcat.this, getResources().getString(R.string.text_bad_log), Toast.LENGTH_SHORT);
					t.show();
					startLogging();
				};

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					// addLogRow inserts at the top, so rows are added last to first to keep the
					// file's order. For content [A, B], B is added and then A above it.
					if (content.size() != 0) {
						try {
							logcat_table.removeAllViews();
						} catch (Exception ex) {
							Log.e("process_monitor_widget", "Failed to clear logcat screen: " + ex);
						}
						for (int i=content.size()-1; i>=0; i--) {
							addLogRow(content.get(i));
						}	
						
						// File mode disables open, save and clear, and turns the load button into
						// a live-log button. The icon stays on the side where it already sits,
						// left or top, found by checking the left drawable slot.
						Button b = (Button) findViewById(R.id.button_open);
						b.setEnabled(false);
						b = (Button) findViewById(R.id.button_savelog);
						b.setEnabled(false);
						b = (Button) findViewById(R.id.button_reset);
						b.setEnabled(false);
						b = (Button) findViewById(R.id.button_loadlog);
						b.setText(R.string.button_livelog);
						if (b.getCompoundDrawables()[0] != null)
							b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history, 0, 0, 0);
						else
							b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.history, 0, 0);
					} else {	
						Button b = (Button) findViewById(R.id.button_open);
						b.setEnabled(true);					
						b = (Button) findViewById(R.id.button_savelog);
						b.setEnabled(true);
						b = (Button) findViewById(R.id.button_reset);
						b.setEnabled(true);
						b = (Button) findViewById(R.id.button_loadlog);
						b.setText(R.string.button_loadlog);
						if (b.getCompoundDrawables()[0] != null)
							b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.restore, 0, 0, 0);
						else
							b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.restore, 0, 0);
					}
					

				};

			}.execute();
		}

	}
	
	/**
	 * Acts as a toggle. In file mode it clears the rows, restarts live logging and restores the
	 * buttons. Otherwise it opens a file browser at the configured log folder.
	 */
	OnClickListener OnLoadClick = new OnClickListener() {
		public void onClick(final View v) {
			if (fileLoaded) {
				fileLoaded = false;
				isFrozen = false;
				try {
					logcat_table.removeAllViews();
				} catch (Exception ex) {
					Log.e("process_monitor_widget", "Failed to clear logcat screen: " + ex);
				}
				
				startLogging();
				
				Button b = (Button) findViewById(R.id.button_open);
				b.setEnabled(true);
				b = (Button) findViewById(R.id.button_savelog);
				b.setEnabled(true);
				b = (Button) findViewById(R.id.button_reset);
				b.setEnabled(true);
				b = (Button) findViewById(R.id.button_loadlog);
				b.setText(R.string.button_loadlog);
				if (b.getCompoundDrawables()[0] != null)
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.restore, 0, 0, 0);
				else
					b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.restore, 0, 0);
				
				return;
			}
			
			browser_events browserEvents = new browser_events();	        
	        ccc71_browse browser = new ccc71_browse(pmw_logcat.this,
	        		getString(R.string.text_select_log),
	        		pmw_settings.getLogLocation(pmw_logcat.this), false, 
	                false, browserEvents);	        
	        browser.setShowDirectories(false);
	        browser.show();
		}
	};
	
	/**
	 * Copies each row's text and id on the UI thread before the background task starts, so the
	 * writer never touches the views.
	 */
	OnClickListener OnSaveClick = new OnClickListener() {
		public void onClick(final View view) {
			
			final ArrayList<String> texts = new ArrayList<String>();
			final ArrayList<Integer> levels = new ArrayList<Integer>();
			int N = logcat_table.getChildCount();
			for (int i=0; i<N; i++) {
				ccc71_text_view v = (ccc71_text_view) logcat_table.getChildAt(i);
				levels.add(v.getId());
				texts.add(v.getText().toString());
			}
			
			new AsyncTask<Void, String,Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					String path = pmw_settings.getLogLocation(pmw_logcat.this);
					
					BufferedWriter out = null;					
					try {  
						File d = new File(path);
						// Tries to create the folder if it is missing. If it still does not exist,
						// writing goes on and the FileWriter failure lands in the catch.
						if (d.isDirectory() == false || d.exists() == false) {
							d.mkdirs();
							if (d.isDirectory() == false || d.exists() == false) {
								Toast t = Toast.makeText(pmw_logcat.this, getResources().getString(R.string.text_log_location_pb) + " " + path, Toast.LENGTH_SHORT);
								t.show();
							}
						}
						// The file is named after the current time, in the form
						// yyyy-MM-dd_HH-mm-ss.log, inside the log folder.
						DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						path += "/" + dfmt.format(new Date())+".log";
						Log.w("process_monitor_widget", "Saving logs to " + path);
						// Create file 
						out = new BufferedWriter(new FileWriter(path, false), 8192);
						String str;
						// This header and the underline are what onSelected checks for and skips
						// when loading the file back.
						out.write("System Tuner (logcat)\r\n");
						out.write("=====================\r\n");
						if (process_details != null)
							out.write("Process " + process_details.friendly_name + "(" + process_details.name + ")\r\n");
						int N = texts.size();
						for (int i=0; i<N; i++) {
							int level = levels.get(i);
							str = texts.get(i);

							// Turns each level id back into the prefix that addLogRow and the
							// loader recognise. Id 5 (unparsed) and any unknown id are written as
							// U.
							switch (level) {
							case 0:
								out.write("V/" + str);
								break;
							case 1:
								out.write("I/" + str);
								break;
							case 2:
								out.write("D/" + str);
								break;
							case 3:
								out.write("W/" + str);
								break;
							case 4:
								out.write("E/" + str);
								break;
							default:
								out.write("U/" + str);
								break;
							}
							out.write("\r\n");
						}
						
						out.close();
						// The path goes to onProgressUpdate on the UI thread for the success
						// toast; null marks a failure.
						publishProgress(path);
					} catch (Exception ex) {//Catch exception if any
						Log.e("process_monitor_widget", "Failed to store log to " + path + " message:" + ex);
						publishProgress((String)null);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
							}
						}
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(String... values) {
					super.onProgressUpdate(values);
					String path = values[0];
					if (path != null) {						
						Toast t = Toast.makeText(pmw_logcat.this, getResources().getString(R.string.text_log_saved) + " " + path, Toast.LENGTH_SHORT);
						t.show();
					} else {
						Toast t = Toast.makeText(pmw_logcat.this, getResources().getString(R.string.text_log_location_pb), Toast.LENGTH_SHORT);
						t.show();
					}
				}
				
			}.execute();
		}
	};
	
	/**
	 * Stops the retriever and clears the device log off the UI thread. It then clears the table
	 * and starts a new retriever back on the UI thread.
	 */
	OnClickListener OnClearClick = new OnClickListener() {
		public void onClick(View view) {
			
			new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					endLogging();
					pmw_logcat_retriever.clearLogs();		
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					try {
						logcat_table.removeAllViews();
					} catch (Exception ex) {
						Log.e("process_monitor_widget", "Failed to clear logcat screen: " + ex);
					}		
					startLogging();					
				}
			}.execute();			
		}
	};
	
	/**
	 * The menu is built in onCreateContextMenu from the button's id.
	 */
	OnClickListener OnFilterClick = new OnClickListener() {
		public void onClick(final View view) {
			registerForContextMenu(view);
			openContextMenu(view); 
		}		
	};
	
	/**
	 * The first press asks for a search text. Once a search exists, it opens the menu with the
	 * next, cancel and new-search items.
	 */
	OnClickListener OnSearchClick = new OnClickListener() {
		public void onClick(View view) {
			if (search_text == null) {
				askSearchString();
			}
			else {
				registerForContextMenu(view);
				openContextMenu(view);
			}
		}		
	};
	
	
	/**
	 * Rebuilds the layout in place and keeps the rows. The freeze box is re-ticked with its
	 * listener detached, so the current state is not disturbed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  initDisplay();
	  
	  if (isFrozen) {
		  CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
		  cb.setOnCheckedChangeListener(null);
		  cb.setChecked(true);
		  cb.setOnCheckedChangeListener(OnCheckedFreeze);
	  }
	}
	
	/**
	 * Level items set filter_type, clear the text filter and fall through to applyFilter at the
	 * end. Dialog-based items return early and apply the filter when the dialog is confirmed.
	 */
	public boolean onContextItemSelected (final MenuItem item) {
		int t_id = item.getItemId();
		
		if (t_id == R.id.menu_running_app) {
			// Lists the running processes by name; choosing one filters rows by that process's
			// padded pid.
			final pmw_process_list ppl = new pmw_process_list(this);	        
	        ppl.updateProcessInfoMinimal();
	        int N = ppl.size();
	        final String[] process_names = new String[N];
	        for (int i=0; i<N; i++) {
	        	pmw_process_details ppd = ppl.get(i);
	        	process_names[i] = ppd.name;
	        }
			AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);
			alert.setTitle(getResources().getString(R.string.text_select_app));       

			alert.setMultiChoiceItems(process_names, null, new OnMultiChoiceClickListener() {		            	
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					pmw_process_details ppd = ppl.get(which);
					filter_type = -1;
					// The pid as logcat pads it in the tag, e.g. "( 1234)", so pid 234 does not
					// match "tag( 1234):".
					filter_type_text = String.format("(%5d)", ppd.int_pid);
					applyFilter();
					dialog.dismiss();
				}

			});		
			alert.show();
			
			return true;
		}
		
		if (t_id == R.id.menu_killed_app) {
			// Scans the shown rows for process-death lines. idx1+8 skips "Process " and idx2+4
			// skips "pid ". "Process com.x (pid 13866) has died." gives the name "com.x" and the
			// pid "13866".
			final ArrayList<String> pids = new ArrayList<String>();
			final ArrayList<String> names = new ArrayList<String>();
			int N = logcat_table.getChildCount();
			for (int i=0; i<N; i++) {
				ccc71_text_view tv = (ccc71_text_view) logcat_table.getChildAt(i);
				if (tv != null) {
				
					String txt = tv.getText().toString();
					if (txt.contains("has died")) { //  E/ActivityManager( 2542): Process com.sec.android.app.twwallpapers (pid 13866) has died.
						int idx1 = txt.indexOf("Process ");
						int idx2 = txt.indexOf("pid ");
						if (idx1 != -1 && idx2 != -1) {
							String name = txt.substring(idx1+8);
							String pid = txt.substring(idx2+4);
							name = name.substring(0, name.indexOf(" "));
							pid = pid.substring(0, pid.indexOf(")"));							
							pids.add(pid);
							names.add(name);
						}
					}
				}
			}
			if (names.size() != 0) {
				final String[] process_names = names.toArray(new String[0]);
				AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);
				alert.setTitle(getResources().getString(R.string.text_select_app));
				
				alert.setMultiChoiceItems(process_names, null, new OnMultiChoiceClickListener() {		            	
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {			
						filter_type = -1;
						// Pads the pid to width 5, as the running-app filter does; "13866" stays
						// "(13866)".
						filter_type_text = String.format("(%5s)", pids.get(which));
						applyFilter();
						dialog.dismiss();
					}
	
				});		
				alert.show();
			}
			else {
				Toast.makeText(pmw_logcat.this, getResources().getString(R.string.no_killed_app), Toast.LENGTH_SHORT).show();
			}				
			
			return true;			
		}
		
		// These values match the ids that addLogRow gives each level.
		if (t_id == R.id.menu_verbose) {
			filter_type = 0;
			filter_type_text = null;
		}
		else if (t_id == R.id.menu_info) {
			filter_type = 1;
			filter_type_text = null;
		}
		else if (t_id == R.id.menu_debug) {
			filter_type = 2;
			filter_type_text = null;
		}
		else if (t_id == R.id.menu_warn) {
			filter_type = 3;
			filter_type_text = null;
		}
		else if (t_id == R.id.menu_err) {
			filter_type= 4;
			filter_type_text = null;
		}
		else if (t_id == R.id.menu_text_filter) {
			// Asks for free text; on OK, rows whose text lacks it are hidden.
			AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);
			alert.setTitle(getResources().getString(R.string.text_select_filter));

			
			final EditText input = new EditText(pmw_logcat.this);
			input.setText(filter_type_text);
			alert.setView(input);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					filter_type = -1;
					filter_type_text = input.getText().toString();
					applyFilter();
				}
			});

			alert.setNegativeButton(android.R.string.cancel, null);
			alert.show();
			
		    input.setFocusable(true);
		    input.requestFocus();
		    
			return true;
		}
		else if (t_id == R.id.menu_text_cancel_search) {
			// Clearing the search text stops addLogRow from highlighting new rows; existing
			// highlights are removed here.
			search_text = null;
			int N = logcat_table.getChildCount();
			for (int i=0; i<N; i++) {
				ccc71_text_view tv = (ccc71_text_view) logcat_table.getChildAt(i);
				tv.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else if (t_id == R.id.menu_text_next_search) {
			// Continues from the current scroll offset, so the next match below the visible top is
			// found.
			applySearch(((ScrollView) findViewById(R.id.scrolling_text)).getScrollY());			
		}
		else if (t_id == R.id.menu_text_search) {
			askSearchString();						
		}
		else
			return super.onContextItemSelected(item);
		
		applyFilter();
		
		return true;
	}

	/**
	 * On OK it stores the text and searches from the top (position 0). An empty entry matches
	 * every row, because every string contains "".
	 */
	private void askSearchString() {
		AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);
		alert.setTitle(getResources().getString(R.string.text_search_text));
		
		final EditText input = new EditText(pmw_logcat.this);
		input.setText(search_text);
		alert.setView(input);
	
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				search_text = input.getText().toString();
				Log.d("process_monitor_widget", "Text search:" + search_text);
				applySearch(0);	
			}
		});

		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
		
	    input.setFocusable(true);
	    input.requestFocus();
	}

	/**
	 * Highlights visible rows that contain search_text, clears the highlight of the others, and
	 * scrolls to a match. Position is a y offset within the table. Matches at 100, 400 and 900
	 * with position 400 pick 900, the first match past 400. Position 950 keeps the first match,
	 * 100, which wraps the search to the top. Setting position to Integer.MAX_VALUE stops any
	 * later match from replacing the chosen one.
	 */
	private void applySearch(int position) {
		int[] table_location = new int[2];
		logcat_table.getLocationInWindow(table_location);
		
		ccc71_text_view firstTV = null;
		int N = logcat_table.getChildCount();
		for (int i=0; i<N; i++) {
			ccc71_text_view tv = (ccc71_text_view) logcat_table.getChildAt(i);
			if (tv.getVisibility() == View.VISIBLE) {
				String txt = tv.getText().toString();
				if (txt.contains(search_text)) {
					tv.setBackgroundColor(search_color);
					int[] location = new int[2];							
					tv.getLocationInWindow(location);
					if (firstTV == null) {
						firstTV = tv;
						if (position == 0 || location[1]-table_location[1] > position)
							position = Integer.MAX_VALUE; // first time, or first match already below	
					}
					else if (location[1]-table_location[1] > position) {
						firstTV = tv;						
						position = Integer.MAX_VALUE;
					}
				}
				else {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		if (firstTV != null) {			
			int[] location = new int[2];							
			firstTV.getLocationInWindow(location);
			ScrollView sv = (ScrollView) findViewById(R.id.scrolling_text);
			// The row's offset from the table's top is used as the scroll target.
			sv.scrollTo(0, location[1]-table_location[1]);					
		}
		else {
			Toast t = Toast.makeText(pmw_logcat.this, getResources().getString(R.string.text_search_nothing_found), Toast.LENGTH_SHORT);				
			t.show();
		}
	}
	
	/**
	 * Shows the filter button pressed while a level above verbose or a text filter is active. It
	 * is run again when the context menu closes.
	 */
	private void setFilterButton() {
		Button b = (Button) findViewById(R.id.button_filter);
    	if (b != null) {
    		if (filter_type >0 || filter_type_text != null) 
    			b.setPressed(true);
    		else
    			b.setPressed(false);
    	}
	}
	
	/**
	 * Uses the same hiding rule as addLogRow. With -1 and no text nothing is hidden, since no id
	 * is below -1.
	 */
	private void applyFilter() {
		setFilterButton();		
		int N = logcat_table.getChildCount();
		for (int i=0; i<N; i++) {
			ccc71_text_view tv = (ccc71_text_view) logcat_table.getChildAt(i);
			if (tv != null) {
				// Unparsed rows have id 5, so they stay visible under every level filter.
				if (tv.getId() < filter_type || 
					(filter_type == -1 && filter_type_text !=null && tv.getText().toString().contains(filter_type_text) == false)) {				
					tv.setVisibility(View.GONE);
				}
				else 
					tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	@Override
	public void onContextMenuClosed (Menu menu) {
		super.onContextMenuClosed(menu);
		setFilterButton();
	}
	
	/**
	 * The filter button gets the filter menu with the current choice ticked. Any other view,
	 * meaning the search button, gets the search menu. Next and cancel search are hidden until a
	 * search text exists.
	 */
	public void onCreateContextMenu (final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int t_id = v.getId();
		
		if (t_id == R.id.button_filter) {
			this.getMenuInflater().inflate(R.menu.pmw_menu_filter, menu);
			if (process_id != null) {
				menu.removeItem(R.id.menu_killed_app);
				menu.removeItem(R.id.menu_running_app);
			}
			if (filter_type_text != null) {
				MenuItem mi = menu.findItem(R.id.menu_text_filter);
				mi.setCheckable(true);
				mi.setChecked(true);
			}
			else {
				MenuItem mi = null;
				switch (filter_type) {
				case 0: mi = menu.findItem(R.id.menu_verbose); break;
				case 1: mi = menu.findItem(R.id.menu_info); break;
				case 2: mi = menu.findItem(R.id.menu_debug); break;
				case 3: mi = menu.findItem(R.id.menu_warn); break;
				case 4: mi = menu.findItem(R.id.menu_err); break;
				}			
				if (mi != null) {
					mi.setCheckable(true);
					mi.setChecked(true);
				}
			}
		}
		else {
			this.getMenuInflater().inflate(R.menu.pmw_menu_search, menu);
			if (search_text != null) {
				MenuItem mi = menu.findItem(R.id.menu_text_search);
				mi.setCheckable(true);
				mi.setChecked(true);
			}
			else {
				menu.findItem(R.id.menu_text_next_search).setVisible(false);
				menu.findItem(R.id.menu_text_cancel_search).setVisible(false);
			}
		}
	}
	
	/**
	 * Builds one row and inserts it at the top. Lines longer than 21 characters without "/" at
	 * index 1 are read in the "MM-DD hh:mm:ss.SSS L/Tag( pid): message" form. Characters 6 to 17
	 * give the time, index 19 the level, and the tag starts at 21. Short "L/text" lines, as in
	 * saved files, use the first character as the level. Anything else is level U.
	 */
	private ccc71_text_view addLogRow(String line) {
		if (line == null) line = "";
		
		ccc71_text_view new_txt = new ccc71_text_view(pmw_logcat.this);
		new_txt.setPadding(2, 2, 2, 2);

		char type;
		String final_txt;
		
		if (line.length() > 21 && line.charAt(1) != '/') {
			
			int idx = line.indexOf("):");							
			type = line.charAt(19);
			
			final_txt  = line.substring(6,18) + " ";
			if (process_id == null) {
				// Without a pid the tag up to ")" is kept, and the message goes on a new line;
				// idx+3 skips "): ". idx >= 21 keeps the substring range valid.
				if (idx != -1 && idx >= 21) {
					final_txt += line.substring(21, idx+1);
					final_txt += "\r\n" + line.substring(idx+3);
				}
				else
					final_txt += line.substring(21);
			}
			else {
				// With a pid the tag is dropped, leaving only the time and the message.
				if (idx != -1)
					final_txt += line.substring(idx+3);
				else
					final_txt += line.substring(21);
			}

		} else if (line.length() > 2 && line.charAt(1) == '/'){
			type = line.charAt(0);
			final_txt = line.substring(2);

		} else {
			type = 'U';
			final_txt = line;
		}

		// The view id stores the level used by the filters and by save. F counts as error. V and
		// unknown letters get id 0 and the default text colour.
		switch (type){
		case 'I':
			new_txt.setId(1);
			new_txt.setTextColor(colorInfo);
			break;
		case 'V':
			new_txt.setId(0);
			break;
		case 'D':
			new_txt.setId(2);
			new_txt.setTextColor(colorDebug);
			break;
		case 'E':
		case 'F':
			new_txt.setId(4);
			new_txt.setTextColor(colorError);
			break;
		case 'W':
			new_txt.setId(3);
			new_txt.setTextColor(colorWarn);
			break;
		case 'U':
			new_txt.setId(5);
			break;
		default:
			new_txt.setId(0);
			break;
		}
		new_txt.setText(final_txt);
		
		// apply the search
		if (search_text != null && final_txt.contains(search_text)) 
			new_txt.setBackgroundColor(search_color);
		// apply the filter
		if (new_txt.getId() < filter_type || (filter_type == -1 && 
			filter_type_text !=null && final_txt.contains(filter_type_text) == false)) {
			new_txt.setVisibility(View.GONE);
		}
		// Inserting at index 0 keeps the newest row on top, so the trimming in updateLogContent
		// removes the oldest.
		if (logcat_table != null)
			logcat_table.addView(new_txt,0);
		
		return new_txt;
	}	
    
    /**
     * Created with the activity, so its messages are handled on the UI thread, where the rows can
     * be changed. Every message triggers one drain.
     */
    private final Handler LoggingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateLogContent();
        }
    };
    
    
	/**
	 * Takes records from the front of the list returned by getRecordings, removing each one as it
	 * is shown, until the list is empty. If memory runs out the whole table is cleared; other
	 * errors are logged and the next record is tried.
	 */
	private void updateLogContent() {		
		if (logger != null) {
			ArrayList<String> all_records = logger.getRecordings();			
			while (!all_records.isEmpty()) {
				try {
					addLogRow(all_records.remove(0));
					int cnt = logcat_table.getChildCount();
					if (cnt > MAX_MSG) {
						logcat_table.removeViewAt(cnt-1);
					}
				} catch (OutOfMemoryError ex) {
					Log.e("process_monitor_widget", "Out of memory error adding logcat data");
					logcat_table.removeAllViews();
				} catch (Exception ex) {
					Log.e("process_monitor_widget", "Error adding logcat data", ex);
				}
			}
		}
	}
}
