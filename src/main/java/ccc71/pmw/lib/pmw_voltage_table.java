/*
 * Shows the CPU voltage table as one row per frequency and lets the user edit, apply, save and
 * load it. onResume inflates the layout and calls prepareDisplay. Its background step reads the
 * tables through a pmw_cpu_control, and its UI step builds each row: a seek bar, optional +/-
 * images and a button showing the value. Edits go into newVoltages, and currentVoltageIdx picks
 * which voltage column is shown. updateVoltages sends newVoltages to the control in the background
 * and keeps the table it returns. onPause writes newVoltages into the boot settings, and onDestroy
 * drops the table and view references.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.control.pmw_boot_control_data;
import ccc71.pmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_browse;
import ccc71.utils.ccc71_browser_events;
import ccc71.utils.ccc71_utils;

import java.io.File;

public class pmw_voltage_table extends pmw_activity {
	private pmw_cpu_control pcc;
	/**
	 * Edited table, with rows shaped like voltages. A zero in the selected column counts as not
	 * edited, so the +/- handlers start from the value read at load. It is replaced by whatever
	 * setVoltages, resetVoltages or getCurrentVoltages returns.
	 */
	private int newVoltages[][];
	/**
	 * Table read at load, one row per step. Column 0 holds the frequency and the columns from 1 on
	 * hold the selectable voltages.
	 */
	private int voltages[][];
	private int[] frequencies;
	
	/**
	 * Sentinels passed to updateVoltages in place of a row index. Row ids are 0 or more, so
	 * neither can clash with a real row.
	 */
	private final int ALL_VOLTAGES = -1;
	private final int RESET_VOLTAGES = -2;
	/**
	 * Overwritten in prepareDisplay before any handler is attached, so the handlers never see this
	 * initial value.
	 */
	private int minSteps = 125;
	private Button[] buttons;
	private SeekBar[] seekBars;
	/**
	 * Set when the smallest value in the shown column is above 10000, which is taken as
	 * microvolts. Both the seek margin and the step grow by the same factor.
	 */
	private boolean microV = false;
	
	/**
	 * Seek bar bounds: the extremes of the shown column, widened by a margin in prepareDisplay. A
	 * seek position is the voltage minus minVoltage.
	 */
	private int minVoltage = Integer.MAX_VALUE;
	private int maxVoltage = Integer.MIN_VALUE;
	/**
	 * Voltage column shown and edited in every row. Starts at 1 and becomes spinner position + 1
	 * when a core or Min/Max is picked.
	 */
	private int currentVoltageIdx = 1; 
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_voltage_table;
	}

	@Override
	protected int getShortcutIcon() {
		return R.drawable.shortcut_voltage;
	}

	@Override
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		// The shortcut opens this package's pmw_tweaks activity with tweak id 4, not this class
		// directly.
		intent.setClassName(getPackageName(), getPackageName()+".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 4);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// The layout and all rows are rebuilt on every resume, so the tables are read again
			// each time.
			setContentView(R.layout.pmw_voltage_table);
			
			prepareDisplay();
		}
	}

	@Override
	protected void onPause() {
		// Stores the edited table, not the one read at load, as the table for boot. This runs on
		// every pause, even when nothing was edited.
		pmw_boot_control_data bcd = pmw_settings.getBootSettings(this);
		bcd.frequency_voltage_table = newVoltages;
		pmw_settings.setBootSettings(this, bcd);
		// In boot mode 2 the boot table is also applied right away through setAtBoot, off the UI
		// thread.
		if (pmw_settings.getCpuBoot(this) == 2) {
			final Context ctx = this.getApplicationContext();
			// Taken here, as onDestroy may clear pcc before the task runs; before the first load
			// has set pcc, a new control reads the same tables.
			final pmw_cpu_control boot_pcc = pcc != null ? pcc : new pmw_cpu_control();
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void ... args) {
					boot_pcc.setAtBoot(ctx);
					return null;
				}
			}.execute();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the tables, view arrays and control so they can be collected, then asks for a
		// collection.
		frequencies = null;
		voltages = null;
		newVoltages = null;
		buttons = null;
		seekBars = null;
		pcc = null;
		System.gc();
	}
	
	private void prepareDisplay() {
		// The background step reads the tables and the UI step rebuilds the rows. Runs on each
		// resume and after the reset data is created or cleared.
		new AsyncTask<Void, Void, Void>() {
			// Values the reset action would restore, shown next to each frequency. They are only
			// read when a voltage table exists.
			int[][] resetVoltages;
			
			@Override
			protected Void doInBackground(Void... params) {
				// A new control on every run; handlers that captured an earlier one keep using
				// that one.
				pcc = new pmw_cpu_control();
				voltages = pcc.getVoltages(true);
				frequencies = pcc.getFrequencies();
				if (voltages != null)
					resetVoltages = pcc.getResetVoltages(pmw_voltage_table.this);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// With no table, the layout is inflated again and a single "not available" text
				// takes the place of the rows. The boot, save and load buttons are still hooked at
				// the end.
				if (voltages == null || voltages.length == 0) {
					//disable controls
					pmw_voltage_table.this.setContentView(R.layout.pmw_voltage_table);
					float font_size = pmw_settings.getFontSize(pmw_voltage_table.this);
					LinearLayout ll = (LinearLayout) findViewById(R.id.voltage_table);
					
					TextView tv = new TextView(pmw_voltage_table.this);
					tv.setText(R.string.prefs_record_na);
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(14.0F + font_size);
					tv.setPadding(20,20,20,20);
					
					ll.addView(tv,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
				}
				else {
					if (pmw_cpu_control.ocDeamonEnabled) {
						Toast t = Toast.makeText(pmw_voltage_table.this, R.string.text_oc_deamon_active_voltage, Toast.LENGTH_SHORT);
						t.show();
					}
					
					//check for multi-voltage
					if (pmw_cpu_control.isMultiCPUVoltage()) {
						findViewById(R.id.implementation).setVisibility(View.VISIBLE);
						TextView t = (TextView)findViewById(R.id.implementation_type);
						t.setText(R.string.text_voltage_multi);
						Spinner s = (Spinner)findViewById(R.id.implementation_id);
						String[] cpu_cores = new String[pmw_cpu_control.max_cpu_count];
						for (int i = 0, N = pmw_cpu_control.max_cpu_count; i < N; ++i)
							cpu_cores[i] = "CPU" + i;
						final ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(pmw_voltage_table.this, 
								android.R.layout.simple_spinner_item, cpu_cores);
						array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						s.setAdapter(array_adapter);
						s.setPrompt(pmw_voltage_table.this.getResources().getString(R.string.text_voltage_multi));
						s.setOnItemSelectedListener(onIdSelected);
					}
					else if (pmw_cpu_control.isHAVSVoltage()) {
						findViewById(R.id.implementation).setVisibility(View.VISIBLE);
						TextView t = (TextView)findViewById(R.id.implementation_type);
						t.setText(R.string.text_voltage_havs);
						Spinner s = (Spinner)findViewById(R.id.implementation_id);
						String[] min_max = new String[]{"Min", "Max"};
						final ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(pmw_voltage_table.this, 
								android.R.layout.simple_spinner_item, min_max);
						array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						s.setAdapter(array_adapter);
						s.setPrompt(pmw_voltage_table.this.getResources().getString(R.string.text_voltage_havs));
						s.setOnItemSelectedListener(onIdSelected);
					}
					else
						findViewById(R.id.implementation).setVisibility(View.GONE);
					
					TableLayout ll = (TableLayout) findViewById(R.id.voltage_table);
					float font_size = pmw_settings.getFontSize(pmw_voltage_table.this);
					int N = voltages.length;

					buttons = new Button[N];
					// Edits start from the control's current values, not from voltages, so pending
					// values show up again after a rebuild.
					newVoltages = pcc.getCurrentVoltages();
					seekBars = new SeekBar[N];

					// Reset before the scan because prepareDisplay runs more than once, and a
					// narrower table must not keep the old bounds.
					minVoltage = Integer.MAX_VALUE;
					maxVoltage = Integer.MIN_VALUE;

					int i = 0;
					for (i = 0; i < N; ++i) {
						if (minVoltage > voltages[i][currentVoltageIdx])
							minVoltage = voltages[i][currentVoltageIdx];
						if (maxVoltage < voltages[i][currentVoltageIdx])
							maxVoltage = voltages[i][currentVoltageIdx];
					}
					
					// Adds a margin so values can move past the current extremes. A column
					// spanning 800 to 1250 gives bounds 600 to 1450 and a seek max of 850. A
					// column spanning 800000 to 1250000 gives 600000 to 1450000.
					if (minVoltage > 10000) {
						microV = true;
						minVoltage -= 200000;
						maxVoltage += 200000;
					}
					else {
						microV = false;
						minVoltage -= 200;
						maxVoltage += 200;
					}
					
					ll.removeAllViews();
					
					for (i = 0; i < N; ++i)
					{
						TableRow one_row = new TableRow(pmw_voltage_table.this);
						
						LinearLayout lfreq = new LinearLayout(pmw_voltage_table.this);
						lfreq.setOrientation(LinearLayout.VERTICAL);

						LinearLayout lfreq2 = new LinearLayout(pmw_voltage_table.this);
						lfreq2.setOrientation(LinearLayout.HORIZONTAL);

						TextView tv_freq = new TextView(pmw_voltage_table.this);
						
						// When the frequency list lines up row for row, the label comes from it,
						// with the reset voltage in brackets when known. Otherwise it comes from
						// column 0 of the voltage row.
						if (frequencies.length == voltages.length) {
							if (resetVoltages != null)
								tv_freq.setText(
									ccc71_utils.getMhz(frequencies[i])+
									" ("+ccc71_utils.getMV(resetVoltages[i][currentVoltageIdx])+")"
									);
							else
								tv_freq.setText(ccc71_utils.getMhz(frequencies[i]));
						}
						else
							tv_freq.setText(ccc71_utils.getMhz(voltages[i][0]));
						tv_freq.setGravity(Gravity.CENTER);
						tv_freq.setTextSize(font_size - 2.0F);
						lfreq2.addView(tv_freq, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
						lfreq.addView(lfreq2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

						LinearLayout lsb = new LinearLayout(pmw_voltage_table.this);
						lsb.setOrientation(LinearLayout.HORIZONTAL);

						// Without root the +/- images are left out, and the seek bar and button
						// are disabled, so the table can only be viewed.
						if (pmw_command_runner.root_available) {
							//add a low voltage button
							ImageView imv = new ImageView(pmw_voltage_table.this);
							// Every control in a row gets the row index as its id. The handlers
							// read it back with getId to find their row in newVoltages.
							imv.setId(i);
							imv.setImageResource(R.drawable.minus);
							imv.setPadding(0, 0, 0, 0);
							imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imv.setOnClickListener(onDecreaseSingleClicked);
							lsb.addView(imv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
						}

						SeekBar sb = new SeekBar(pmw_voltage_table.this);
						sb.setId(i);

						// Sets the step to 25, or 12500 in microvolt mode. The same value is used
						// for the key increment, the +/- buttons and rounding in getClosestStep, so
						// it must be set before the seek bars are configured.
						if (microV) //microvoltage
							minSteps = 25*500;
						else
							minSteps = 25;

						if (!pmw_command_runner.root_available)
							sb.setEnabled(false);
						// The seek range equals the widened span. For example, voltage 1000 with
						// minVoltage 600 gives progress 400.
						sb.setMax(maxVoltage - minVoltage);
						sb.setProgress(getSeek(voltages[i][currentVoltageIdx]));
						sb.setKeyProgressIncrement(minSteps);
						sb.setOnSeekBarChangeListener(onVoltageSeekListener);

						seekBars[i] = sb;
						LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
						lp1.setMargins(10, 0, 10, 0);
						lsb.addView(sb, lp1);
						
						if (pmw_command_runner.root_available) {
							//add a high voltage button
							ImageView imv = new ImageView(pmw_voltage_table.this);
							imv.setId(i);
							imv.setImageResource(R.drawable.plus);
							imv.setPadding(0, 0, 0, 0);
							imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imv.setOnClickListener(onIncreaseSingleClicked);
							lsb.addView(imv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
						}
						LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
						lp.setMargins(10, 0, 10, 10);
						
						lfreq.addView(lsb, lp);
						one_row.addView(lfreq);

						LinearLayout lbutton = new LinearLayout(pmw_voltage_table.this);
						Button but = new Button(pmw_voltage_table.this);
						but.setId(i);
						but.setText(ccc71_utils.getMV(voltages[i][currentVoltageIdx]));
						but.setTextSize(font_size - 2.0F);
						but.setGravity(Gravity.CENTER);
						but.setOnClickListener(onManualClicked);

						buttons[i] = but;

						if (!pmw_command_runner.root_available)
							but.setEnabled(false);

						lbutton.setGravity(Gravity.CENTER);
						lbutton.addView(but, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						one_row.addView(lbutton);
						
						ll.addView(one_row);
						// Syncs the seek bar and button to newVoltages, which can differ from the
						// read value used to build them.
						updateSingleValue(i);
					}
					
					// The reset button has three modes. It resets; or it resets and also clears on
					// long press, when the reset data cannot itself be reset; or it saves, when no
					// reset data exists. onSaveClicked and onClearResetClicked switch between
					// these modes.
					if (pmw_cpu_control.isResetVoltageAvailable(pmw_voltage_table.this)) {
						Button b = (Button)findViewById(R.id.button_reset_voltage);
						//remember if we can reset it or not
						if (!pmw_cpu_control.canResetResetVoltage()) {
							b.setText(R.string.button_reset_clear_voltage);
							b.setOnLongClickListener(onClearResetClicked);
						}
						b.setOnClickListener(onResetClicked);
					}
					else {
						Button b = (Button)findViewById(R.id.button_reset_voltage);
						b.setText(R.string.button_save_voltage);
						b.setOnClickListener(onSaveClicked);
					}
					
					// Both branches attach the same handlers, which step by minSteps. Labels are
					// set to the 25 mV text only outside microvolt mode.
					if (microV) {
						Button b = (Button)findViewById(R.id.button_increase_voltage);
						b.setOnClickListener(onIncreaseClicked);
						
						b = (Button)findViewById(R.id.button_decrease_voltage);
						b.setOnClickListener(onDecreaseClicked);
					}
					else {
						//auto-increase decrease
						Button b = (Button)findViewById(R.id.button_increase_voltage);
						b.setOnClickListener(onIncreaseClicked);
						b.setText("+"+pmw_voltage_table.this.getString(R.string.button_voltage_25mv));
						
						b = (Button)findViewById(R.id.button_decrease_voltage);
						b.setOnClickListener(onDecreaseClicked);
						b.setText("-"+pmw_voltage_table.this.getString(R.string.button_voltage_25mv));
					}
				}

				//also do button hooks..
				Button b = (Button)findViewById(R.id.button_boot_settings);
				b.setOnClickListener(onBootSettingsClicked);
				b = (Button)findViewById(R.id.button_save);
				b.setOnClickListener(onSaveVoltagesClicked);
				b = (Button)findViewById(R.id.button_load);
				b.setOnClickListener(onLoadVoltagesClicked);
				
			}
		}.execute();
	}

	private View.OnClickListener onBootSettingsClicked = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(pmw_voltage_table.this, pmw_settings.class);
			intent.putExtra("ccc71.pmw.boot_settings", true);
			startActivity(intent);
		}
	};

	private View.OnClickListener onLoadVoltagesClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Captured at click time, so the background load works with the control that was
			// current then.
			final pmw_cpu_control tmp_pcc = pcc;
			if (tmp_pcc == null || isFinishing())
				return;
			
			class browser_events implements ccc71_browser_events {
				public void onSelected(final File file) {
					final String file_name = file.getAbsolutePath();
					Log.d("process_monitor_widget", "Loading voltage from " + file_name);
					new AsyncTask<Void, Void, Void>() {
						boolean loaded;
						
						@Override 
				        protected Void doInBackground(Void... params) {
							loaded = tmp_pcc.loadVoltage(file_name);
							// Re-reads the current table whether or not the load worked, so the
							// screen matches the control either way.
							newVoltages = tmp_pcc.getCurrentVoltages();
							return null;
						}

						@Override
					    protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if (loaded) {
								Toast t = Toast.makeText(pmw_voltage_table.this, R.string.text_voltage_loaded, Toast.LENGTH_SHORT);
								t.show();
							}
							else {
								Toast t = Toast.makeText(pmw_voltage_table.this, R.string.text_voltage_loaded_ko, Toast.LENGTH_SHORT);
								t.show();
							}
							// Also sends the loaded table back through setVoltages and then
							// redraws every row.
							updateVoltages(ALL_VOLTAGES);
						}
					}.execute();
				}

				/**
				 * A null file stands for the parent-folder entry.
				 */
				public int getIcon(File file) {
					if (file == null)
						return R.drawable.up_folder;
					return file.isDirectory()?R.drawable.folder:R.drawable.file;
				}

				@Override
				public int getIcon(boolean isDirectory, String path) {
					return isDirectory?R.drawable.folder:R.drawable.file;
				}
			}
			browser_events browserEvents = new browser_events();
			ccc71_browse browser = new ccc71_browse(
					pmw_voltage_table.this,
					pmw_voltage_table.this.getString(R.string.text_voltage_select),
					"/sdcard/pmw/voltages/",
					false, false, browserEvents);
			// Lists only files, starting in the folder that the save dialog writes to.
			browser.setShowDirectories(false);
			browser.show();
		}
	};

	private View.OnClickListener onSaveVoltagesClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (pcc == null || isFinishing())
				return;
			
			final EditText et = new EditText(pmw_voltage_table.this);
			et.setText(R.string.text_voltage_newname);
			new AlertDialog.Builder(pmw_voltage_table.this)
			.setTitle(R.string.text_voltage_name)
			.setView(et)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
					String filename = et.getText().toString();
					// The control is read when the user confirms, not when the dialog opens.
					final pmw_cpu_control tmp_pcc = pcc;
					// An empty name closes the dialog without saving anything.
					if (filename == null || filename.length() == 0)
						return;
					final String save_file = "/sdcard/pmw/voltages/"+filename;
					
					new AsyncTask<Void, Void, Void>() {
						boolean saved;
						
						@Override 
				        protected Void doInBackground(Void... params) {
							saved = tmp_pcc.saveVoltage(save_file);			
							return null;
						}

						@Override
					    protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if (saved) {
								Toast t = Toast.makeText(pmw_voltage_table.this, R.string.text_voltage_saved, Toast.LENGTH_SHORT);
								t.show();
							}
							else {
								Toast t = Toast.makeText(pmw_voltage_table.this, R.string.text_voltage_saved_ko, Toast.LENGTH_SHORT);
								t.show();
							}							
						}
					}.execute();
				}})
			.setNegativeButton(
					android.R.string.no, null)
					.show();
		}
	};

	private View.OnClickListener onSaveClicked = new View.OnClickListener() {
		public void onClick(View v) {
			new AsyncTask<Void, Void, Void>() {
				@Override 
		        protected Void doInBackground(Void... params) {
					// Creates the reset data. The UI step then switches the button to reset mode
					// and rebuilds the table, so the labels show the reset voltages.
					pcc.createResetVoltageScript(pmw_voltage_table.this);
					return null;
				}
				
				@Override
			    protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (!isFinishing()) {
						Button b = (Button)findViewById(R.id.button_reset_voltage);
						b.setText(R.string.button_reset_clear_voltage);
						b.setOnClickListener(onResetClicked);
						prepareDisplay();
					}
				}
			}.execute();
		}
	};
	
	private View.OnLongClickListener onClearResetClicked = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			new AsyncTask<Void, Void, Void>() {
				@Override 
		        protected Void doInBackground(Void... params) {
					// Clears the reset data. Afterwards the button goes back to save mode without
					// the long-press action, and the table is rebuilt.
					pmw_cpu_control.clearResetVoltage(pmw_voltage_table.this);
					return null;
				}
				
				@Override
			    protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (!isFinishing()) {
						Button b = (Button)findViewById(R.id.button_reset_voltage);
						b.setText(R.string.button_save_voltage);
						b.setOnClickListener(onSaveClicked);
						b.setOnLongClickListener(null);
						prepareDisplay();
					}
				}
			}.execute();				
			// Returning true consumes the long press, so the reset click handler does not also
			// fire.
			return true;
		}
	};
	
	private View.OnClickListener onResetClicked = new View.OnClickListener() {
		public void onClick(View v) {
			updateVoltages(RESET_VOLTAGES);
		}
	};

	private View.OnClickListener onManualClicked = new View.OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
			final EditText input_voltage = new EditText(pmw_voltage_table.this);
			input_voltage.setInputType(InputType.TYPE_CLASS_NUMBER);
			// A zero entry means the row was not edited, so the dialog starts from the value read
			// at load.
			if (newVoltages[id][currentVoltageIdx] != 0)
				input_voltage.setText(String.valueOf(newVoltages[id][currentVoltageIdx]));
			else 
				input_voltage.setText(String.valueOf(voltages[id][currentVoltageIdx]));
			input_voltage.setFocusable(true);  
			input_voltage.setFocusableInTouchMode(true);
			input_voltage.selectAll();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			AlertDialog ad = new AlertDialog.Builder(pmw_voltage_table.this)
			.setMessage(R.string.text_select_voltage)
			.setCancelable(true)
			.setView(input_voltage)
			.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only updates the row on screen. The value is sent with the next
							// setVoltages call and is stored in the boot settings on pause. An
							// empty or unreadable entry leaves the row as it was.
							try {
								newVoltages[id][currentVoltageIdx] = Integer.parseInt(input_voltage.getText().toString());
							} catch (NumberFormatException ex) {}
							updateSingleValue(id);								
						}
					})
					.setNegativeButton(
							android.R.string.cancel, null)
							.show();
			// Asks again for focus and the soft keyboard once the dialog is actually on screen.
			ad.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog)   
		        {
					input_voltage.requestFocus();  
					input_voltage.requestFocusFromTouch();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		        }  
			});
		}
	};
	
	private OnItemSelectedListener onIdSelected = new OnItemSelectedListener() {
		
		public void onNothingSelected(AdapterView<?> parent) {}
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Spinner position 0 maps to column 1, position 1 to column 2, and so on.
			currentVoltageIdx = (int)id + 1; //index 0 is the frequency
			Log.d("process_monitor_widget", "Selection: "+currentVoltageIdx);
			// Only redraws rows from newVoltages; nothing is sent to the control.
			updateAllValues();
		}
	};

	//auto-increase decrease
	private View.OnClickListener onIncreaseClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Moves the shown column of every row up one step, then applies the whole table. A row
			// not yet edited starts from the read value: read 1000 with step 25 gives 1025. Column
			// 0 is copied so that row carries its frequency.
			for (int i = 0, N = newVoltages.length; i < N; ++i) {
				if (newVoltages[i][currentVoltageIdx] != 0)
					newVoltages[i][currentVoltageIdx] += minSteps;
				else {
					newVoltages[i][0] = voltages[i][0];
					newVoltages[i][currentVoltageIdx] = voltages[i][currentVoltageIdx] + minSteps;
				}
			}
			updateVoltages(ALL_VOLTAGES);				
		}
	};

	private View.OnClickListener onDecreaseClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Same as the increase handler but subtracts one step, so a read value of 1000 with
			// step 25 becomes 975.
			for (int i = 0, N = newVoltages.length; i < N; ++i) {
				if (newVoltages[i][currentVoltageIdx] != 0)
					newVoltages[i][currentVoltageIdx] -= minSteps;
				else {
					newVoltages[i][0] = voltages[i][0];
					newVoltages[i][currentVoltageIdx] = voltages[i][currentVoltageIdx] - minSteps;
				}
			}
			updateVoltages(ALL_VOLTAGES);
		}
	};

	private View.OnClickListener onIncreaseSingleClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The image's id is its row index, so only that row changes, and only that row is
			// redrawn after applying.
			int id = v.getId();
			if (newVoltages[id][currentVoltageIdx] != 0)
				newVoltages[id][currentVoltageIdx] += minSteps;
			else {
				newVoltages[id][0] = voltages[id][0];
				newVoltages[id][currentVoltageIdx] = voltages[id][currentVoltageIdx] + minSteps;
			}
			updateVoltages(id);
		}
	};

	private View.OnClickListener onDecreaseSingleClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// One-row counterpart of onDecreaseClicked, keyed by the image's row id.
			int id = v.getId();
			if (newVoltages[id][currentVoltageIdx] != 0)
				newVoltages[id][currentVoltageIdx] -= minSteps;
			else {
				newVoltages[id][0] = voltages[id][0];
				newVoltages[id][currentVoltageIdx] = voltages[id][currentVoltageIdx] - minSteps;
			}
			updateVoltages(id);
		}
	};

	private OnSeekBarChangeListener onVoltageSeekListener = new OnSeekBarChangeListener() {
		
		// The table is applied only when the drag ends. While dragging, onProgressChanged just
		// edits newVoltages and redraws the row.
		public void onStopTrackingTouch(SeekBar seekBar) {
			int id = seekBar.getId();
			updateVoltages(id);
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// updateSingleValue calls setProgress from code, which comes back here with fromUser
			// false. The check keeps those calls from overwriting newVoltages.
			if (fromUser) {
				int id = seekBar.getId();
				// Snaps to a whole step: seek 312 with minVoltage 700 and step 25 gives 1000.
				int actual_voltage = getVoltage(progress);
				
				newVoltages[id][0] = voltages[id][0];
				newVoltages[id][currentVoltageIdx] = actual_voltage;
				
				updateSingleValue(id);
			}
		}
	};
	
	private void updateSingleValue(int id) {
		// The seek position is always taken from newVoltages, never from the value read at load.
		seekBars[id].setProgress(getSeek(newVoltages[id][currentVoltageIdx]));
		
		// Multi-column tables show every voltage column of the row on the button, with the
		// selected one in brackets. With three columns and column 2 selected, the text reads a [b]
		// c.
		if (pmw_cpu_control.isHAVSVoltage() || pmw_cpu_control.isMultiCPUVoltage()) {
			String txt = "";
			for (int i = 1; i < newVoltages[id].length; ++i) { 
				if (i == currentVoltageIdx)
					txt = txt + "["+ccc71_utils.getMV(newVoltages[id][i])+"]"+" ";
				else
					txt = txt + ccc71_utils.getMV(newVoltages[id][i])+" ";
			}
			buttons[id].setText(txt);
		}
		else 
			buttons[id].setText(ccc71_utils.getMV(newVoltages[id][currentVoltageIdx]));
	}

	private void updateAllValues() {
		for (int i = 0, N = newVoltages.length; i < N; ++i) {
			updateSingleValue(i);
		}
	}

	private void updateVoltages(int id) {
		// Shows a spinner that cannot be cancelled while the control applies or resets the table
		// in the background. The returned table replaces newVoltages.
		new AsyncTask<Integer, Void, Integer>() {
			ProgressDialog pd;
			
			@Override 
	        protected Integer doInBackground(Integer... params) {
				if (params[0] == RESET_VOLTAGES) {
					newVoltages = pcc.resetVoltages(getApplicationContext());
				}
				else {
					newVoltages = pcc.setVoltages(newVoltages);
				}
				// The id is passed through so that onPostExecute knows whether to redraw one row
				// or all of them.
				return params[0];
			}
			
			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(pmw_voltage_table.this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(pmw_voltage_table.this.getString(R.string.text_voltage_apply));
				pd.setCancelable(false);
				pd.show();
				super.onPreExecute();
			}
			
			@Override
		    protected void onPostExecute(Integer result) {
				// The rows are still refreshed if dismissing the dialog throws.
				try {
					pd.dismiss();
				}
				catch (Exception e) {}
				if (result == ALL_VOLTAGES || result == RESET_VOLTAGES)
					updateAllValues();
				else
					updateSingleValue(result);
				super.onPostExecute(result);
			}
			
		}.execute(id);
	}
		
	/**
	 * Maps a seek position back to a voltage: the position is rounded to a whole number of steps,
	 * then offset by minVoltage. For example, with minVoltage 700, minSteps 25 and seek 312: 312
	 * rounds to 12 steps = 300, giving 1000.
	 */
	private int getVoltage(int seek) {
		int actual_change = getClosestStep(seek);
		return minVoltage + actual_change;
	}
	
	private int getSeek(int voltage) {
		// Inverse of getVoltage without rounding: voltage 1000 with minVoltage 600 gives 400.
		return voltage - minVoltage;
	}

	/**
	 * Rounds to the nearest multiple of minSteps. With step 25, a change of 37 gives
	 * round(1.48) = 1, so 25; with step 12500, a change of 20000 gives round(1.6) = 2, so 25000.
	 */
	private int getClosestStep(int change) {
		return Math.round((float)change / minSteps) * minSteps;
	}
}
