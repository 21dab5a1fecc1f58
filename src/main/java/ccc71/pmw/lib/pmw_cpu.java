/*
 * Shows live CPU load, per-core frequency bars, temperature, up time and deep sleep, and lets the
 * user change the governor and the min/max frequency. auto_refresh(true) inflates the layout and
 * builds the views, then posts a Runnable that calls updateDisplay and re-arms itself through
 * auto_refresh(false) once a second until stop_refresh clears refresher. While resumed, the
 * activity is published in the static current_view, guarded by synch, so updateCPUData can post
 * governor and frequency refreshes onto its handler. Kernel writes run in AsyncTasks through
 * pmw_cpu_control; the values read back are mirrored into boot_control_data, which onPause saves.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.control.pmw_boot_control_data;
import ccc71.pmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.ccc71_histogram_view;
import ccc71.utils.ccc71_multi_graph_view;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The CPU control view, where users can see current active frequency and load, governor being used,
 * and minimum and maximum available frequencies.
 * 
 */
public class pmw_cpu extends pmw_activity {
	
	/**
	 * Lock for current_view; it is static so the static updateCPUData can take it without an
	 * instance.
	 */
	private static Object synch = new Object();
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while an instance is in the
	 * foreground.
	 */
	private static pmw_cpu current_view = null;
	
	/**
	 * Handler() binds to the looper of the creating thread, so refresh Runnables and updateCPUData
	 * posts run on the UI thread.
	 */
	private final Handler handler = new Handler();        
	/**
	 * The most recently posted refresh Runnable; null means the loop is stopped, and
	 * auto_refresh(false) returns early when it sees null.
	 */
	private Runnable refresher = null;
	
	private float font_size;
	private float usage_font_size;
	/**
	 * Frequency table from pmw_cpu_control; the seek bars measure progress as an offset from
	 * frequencies[0] and span up to the last entry.
	 */
	private int[] frequencies;
	private String[] governors;
	/**
	 * Set by updateGovernors and updateFrequencies when a non-empty table was found; while false,
	 * the refresh Runnable keeps retrying once root is available.
	 */
	private boolean frequenciesVisible = false;
	private boolean governorsVisible = false;
	
	/**
	 * Two TextViews per possible core: index i*2 is the used part of the bar and i*2+1 the free
	 * part.
	 */
	private TextView[] cpuFreqViews = null;
	private TextView usedCPU = null;
	private TextView freeCPU = null;
	private TextView upTime = null;
	private TextView tempView = null;
	private ccc71_multi_graph_view cpuGraph = null;
	private ccc71_multi_graph_view freqGraph = null;
	private ccc71_multi_graph_view tempGraph = null;
	private ccc71_histogram_view histoView = null;
	
	/**
	 * 3600 samples; at one refresh per 1000 ms this holds about an hour of history per graph.
	 */
	private final int MAX_RECORDS = 60 * 60; // one hour max
	/**
	 * Load history for the CPU graph, stored as load*100 (a load of 37 is stored as 3700).
	 */
	private pmw_recorder_process cpuData = new pmw_recorder_process();
	/**
	 * Frequency history per core index, filled once in auto_refresh and kept across later rebuilds
	 * of the layout.
	 */
	private HashMap<Integer, pmw_recorder_process> freqData
		= new HashMap<Integer, pmw_recorder_process>();
	/**
	 * Temperature history, stored as the converted temperature times ten.
	 */
	private pmw_recorder_process tempData = new pmw_recorder_process();
	/**
	 * Unit read once in onCreate and passed to the pmw_settings temperature conversions in
	 * updateDisplay.
	 */
	private int tempUnit = 0;
	/**
	 * Replaced in onCreate by the localized resource string; shown in the free half of each
	 * offline core's bar.
	 */
	private String offlineText = "offline";
	/**
	 * Passed to histoView.setTimes as the second list alongside the current time-in-state data,
	 * and emptied in onDestroy.
	 */
	private final ArrayList<ArrayList<int[]>> reset_cpu_state_times = new ArrayList<ArrayList<int[]>>();

    /**
     * \var cpu_control The pmw_cpu_control object that queries and sets the CPU governor and frequencies. */
	private pmw_cpu_control cpu_control;

    /**
     * \var boot_control_data The boot settings, saved when the view is paused. */
	private pmw_boot_control_data boot_control_data;

    /**
     * \var system_details The struct <code>pmw_system_details</code> containing global system information such as up time and deep sleep. */
	private pmw_system_details system_details;

	@Override
	protected int getShortcutName() {
		// Label resource used for the home-screen shortcut to this view.
		return R.string.activity_cpu;
	} 
	
	@Override
	protected int getShortcutIcon() {
		// Icon resource used for the home-screen shortcut to this view.
		return R.drawable.shortcut_cpu;
	} 
	
	@Override
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		// The shortcut opens the pmw_tweaks activity of the same package, not this class, and
		// selects it with tweak_id 2.
		intent.setClassName(getPackageName(), getPackageName()+".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 2);
		return intent;
	}
	
	// Intialization and destruction routines
	
	/**
	 * Get access to a pmw_cpu_control object.
	 */
	private pmw_cpu_control getCPUControl() {
		
		// Created on first use; onDestroy sets it back to null, so a later call builds a new
		// instance.
		if (cpu_control == null)
			cpu_control = new pmw_cpu_control(this, true);
		
		return cpu_control;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	    	
    	// Both values are read once per creation; a later change to the temperature unit takes
    	// effect only on a new instance.
    	tempUnit = pmw_settings.getTemperatureUnit(this);
    	offlineText = getString(R.string.text_offline);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
    	// Published before the refresh starts so updateCPUData can reach this instance for as long
    	// as it is resumed.
    	synchronized(synch) {
    		current_view = this;
    	}
    	// Every resume rebuilds the whole layout and re-reads the font sizes and boot settings
    	// before the first refresh.
    	auto_refresh(true);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Unpublished first, so updateCPUData stops posting to a view that is leaving the
    	// foreground.
    	synchronized(synch) {
    		current_view = null;
    	}
        stop_refresh();
    	
    	// boot_control_data holds the governor and frequencies mirrored from the spinner, the seek
    	// bars and the buttons; they are persisted here. When the CPU boot setting equals 2, the
    	// control object is also told to apply them at boot.
    	pmw_settings.setBootSettings(this, boot_control_data);
    	if (pmw_settings.getCpuBoot(this) == 2)
    		getCPUControl().setAtBoot(this);    	
    	
    	// autoRestartOCDeamon posts a Message with what 0 and a 5 s delay. A pending one is
    	// cancelled and the restart prompt is shown now, rather than letting the delayed message
    	// fire after the activity has left the foreground.
    	if (restartOCDeamon.hasMessages(0)) {
    		restartOCDeamon.removeMessages(0);
    		doAskRestartOCDeamon();
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// stop_refresh can run more than once; the second call finds refresher null and does
    	// nothing.
    	stop_refresh();    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
	    // Any AsyncTask still running checks boot_control_data for null in onPostExecute, so a
	    // task that finishes after this point skips its UI update.
	    cpuData = null;
	    freqData = null;
	    tempData = null;
	    
	    system_details=null;
	    cpu_control = null;
	    boot_control_data=null;
	    
	    this.reset_cpu_state_times.clear();
	    
	    cpuFreqViews=null; 	    
		governors=null;
		frequencies=null;
		usedCPU=null;
		freeCPU=null;
		upTime=null;
		tempView=null;
		cpuGraph=null;
		freqGraph=null;
		tempGraph=null;		
		histoView=null;
		refresher = null;
		
		// Only a request; the runtime may ignore it.
		System.gc();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	// The loop is stopped and restarted with a full rebuild, so R.layout.pmw_cpu is
    	// re-inflated for the new configuration before the superclass handles it.
    	stop_refresh();
    	auto_refresh(true);
    	    	
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * A Runnable that is already running still calls auto_refresh(false), which returns without
     * re-posting because refresher is now null.
     */
    private void stop_refresh() {
    	if (refresher != null)
    		handler.removeCallbacks(refresher);
    	refresher=null;
    }
    
    /**
     * With now=true, reloads settings, inflates the layout, builds all views and posts the first
     * refresh at once; with now=false, posts the next refresh 1000 ms later, but only while the
     * loop has not been stopped.
     */
    private void auto_refresh(boolean now) {
		if (now) {
			
			// first step of the refresher
			boot_control_data = pmw_settings.getBootSettings(this);
			font_size = pmw_settings.getFontSize(this);
			usage_font_size = pmw_settings.getUsageFontSize(this);
			
			// A new instance on each rebuild; start time and deep sleep are shown once here, while
			// up time is refreshed on each tick.
			system_details = new pmw_system_details();
	    
			if (pmw_cpu_control.ocDeamonEnabled) {
				Toast t = Toast.makeText(this, R.string.text_oc_deamon_active_cpu, Toast.LENGTH_SHORT);
				t.show();				
			}
	    										
			// Replaces the whole view tree, so every view field below is looked up again and the
			// per-core rows are added to an empty container.
			setContentView(R.layout.pmw_cpu);
			
			
			TextView tv = (TextView) findViewById(R.id.text_start_time);
			tv.setTextSize(font_size-2);
			
			tv = (TextView) findViewById(R.id.start_time);
			tv.setTextSize(font_size-2);
			tv.setText(system_details.getStartTimeString());
			
			// tempView is only assigned on this branch; updateDisplay touches it only when
			// tempGraph is non-null, and tempGraph is set under the same condition.
			if (pmw_cpu_control.isTemperatureAvailable()) {
				tv = (TextView) findViewById(R.id.text_cpu_temp);
				tv.setTextSize(font_size-2);
				
				tempView = (TextView) findViewById(R.id.cpu_temp);
				tempView.setTextSize(font_size-2);
				tempView.setText(pmw_settings.getTemperatureString(this, getCPUControl().getTemperature()));
			}
			else {
				tv = (TextView) findViewById(R.id.text_cpu_temp);
				tv.setVisibility(View.GONE);
				tv = (TextView) findViewById(R.id.cpu_temp);
				tv.setVisibility(View.GONE);
			}
	    	
			tv = (TextView) findViewById(R.id.text_up_time);
			tv.setTextSize(font_size-2);
	    	
			upTime=(TextView) findViewById(R.id.up_time);
			upTime.setTextSize(font_size-2);
			// The up time is divided by 1000 before getDuration formats it; the same scaling is
			// used for deep sleep and in updateDisplay.
			upTime.setText(ccc71_utils.getDuration(system_details.getUpTime()/1000));
	    	
			tv = (TextView) findViewById(R.id.text_deep_sleep);
			tv.setTextSize(font_size-2);        	
			tv = (TextView) findViewById(R.id.deep_sleep);
			tv.setTextSize(font_size-2);        	
			tv.setText(ccc71_utils.getDuration(system_details.getDeepSleep()/1000));
	    	
		    int color = pmw_settings.getUsageColor(this);
	    	
			usedCPU=(TextView) findViewById(R.id.used_cpu_gfx);
			usedCPU.setTextSize(usage_font_size-4);
			usedCPU.setBackgroundDrawable(ccc71_utils.getGradientUse(color));
	    	
			freeCPU=(TextView) findViewById(R.id.free_cpu_gfx);
			freeCPU.setTextSize(usage_font_size-4);
			freeCPU.setBackgroundDrawable(ccc71_utils.getGradientFree(color));
	    	
		    // One row per possible core: an optional label, then used and free TextViews whose
		    // layout weights updateDisplay sets so that the split matches that core's frequency
		    // percentage.
		    ViewGroup vg = (ViewGroup) findViewById(R.id.cpu_freqs);
		    // Rows are built for max_cpu_count cores, including offline ones; updateDisplay fills
		    // only getCPUCount() of them with live data and marks the rest offline.
		    final int N = getCPUControl().max_cpu_count;
		    cpuFreqViews = new TextView[N*2];
		    for (int i = 0; i < N; i++) {
		    	LinearLayout ll = new LinearLayout(this);
		    	ll.setLayoutParams(new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.MATCH_PARENT, 
		    			LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		    	ll.setPadding(2, 2, 2, 2);	            
		    	
		    	// The "CPU n" label is only added when there is more than one possible core.
		    	if (N > 1) {
			    	TextView name = new TextView(this);
			    	name.setTextSize(usage_font_size-4);
			    	name.setText(getString(R.string.text_cpu) + i + " ");
			    	ll.addView(name, new LinearLayout.LayoutParams(
			    			LinearLayout.LayoutParams.WRAP_CONTENT, 
			    			LinearLayout.LayoutParams.WRAP_CONTENT));
		    	}
		    	
		    	TextView used = new TextView(this);
		    	used.setTextSize(usage_font_size-4);
		    	used.setTextColor(Color.BLACK);
		    	used.setBackgroundDrawable(ccc71_utils.getGradientUse(color));
		    	used.setGravity(Gravity.CENTER);
		    	ll.addView(used, new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.MATCH_PARENT, 
		    			LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		    	
		    	TextView free = new TextView(this);
		    	free.setTextSize(usage_font_size-4);
		    	free.setBackgroundDrawable(ccc71_utils.getGradientFree(color));
		    	free.setGravity(Gravity.CENTER);
		    	free.setTextColor(Color.WHITE);
		    	ll.addView(free, new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.MATCH_PARENT, 
		    			LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		        
		    	// Core i owns slots i*2 and i*2+1; for core 1 these are slots 2 and 3.
		    	cpuFreqViews[i*2+0] = used;
		    	cpuFreqViews[i*2+1] = free;
		    	
		    	vg.addView(ll);
		    }
	    		    	
			tv = (TextView) findViewById(R.id.text_cpu_governor);
			tv.setTextSize(font_size-2);        	
	    	tv = (TextView) findViewById(R.id.text_cpu_min_freq);
	    	tv.setTextSize(font_size-2);        	
			tv = (TextView) findViewById(R.id.text_cpu_max_freq);
			tv.setTextSize(font_size-2);			
			tv = (TextView) findViewById(R.id.text_cpu_timing);
			tv.setTextSize(font_size-2);
	
			// Both update methods write into boot_control_data, so the boot settings must be
			// loaded first, as they are at the top of this branch.
			updateGovernors(null);
	        updateFrequencies();
	        
	    	Button b = (Button) findViewById( R.id.button_boot_settings );
            if( b != null ){
               b.setOnClickListener(OnBootSettingsClicked);            	
               // The boot settings button is shown only when at least one of the governor or
               // frequency tables is non-empty.
               if ( (this.governors != null && this.governors.length != 0) ||
            		(this.frequencies != null && this.frequencies.length != 0)) 
            	   b.setVisibility(View.VISIBLE);
               else
            	   b.setVisibility(View.GONE);
            }
    	        
			// now the graphics
            cpuGraph = (ccc71_multi_graph_view)findViewById( R.id.cpu_load_gfx );            
            // The graph views are looked up after setContentView, so they always refer to the
            // current layout.
            cpuGraph.invalidate();
            
            cpuData.name = getString(R.string.text_cpu);
            
            tempData.name = "Temperature";
            // Fixed pid and color for the temperature series; the frequency series use other pids,
            // so each recorder passed to the graphs has its own.
            tempData.pid = -64;
            tempData.color = 0xff8080ff;
	    	// freqGraph stays null when frequencies cannot be read; updateDisplay then skips
	    	// recording frequency history, and updateGraphics skips that graph.
	    	if (pmw_cpu_control.isFrequencyAvailable())
	    		freqGraph = (ccc71_multi_graph_view)findViewById( R.id.cpu_freq_gfx );
	    	else
	    		findViewById(R.id.cpu_freq_gfx).setVisibility(View.GONE);
	    	if (pmw_cpu_control.isTemperatureAvailable())
	    		tempGraph = (ccc71_multi_graph_view)findViewById( R.id.cpu_temp_gfx );
	    	else
	    		findViewById(R.id.cpu_temp_gfx).setVisibility(View.GONE);
	    	
            // Filled only once per instance, so frequency history survives resume and
            // configuration changes. Core 0 gets pid -16 and color 0xff0000ff; core 1 gets pid -17
            // and color 0xff0010ff.
            if (freqData.size() == 0) {
			    String freq = getString(R.string.text_cpu_freq);
			    for (int i = 0; i < getCPUControl().max_cpu_count; i++) {
			    	pmw_recorder_process prp = new pmw_recorder_process();
			    	prp.name = freq + " " + i;
			    	prp.pid = -16 - i;
			    	prp.color = 0xff0000ff + 0x1000 * i;
					freqData.put(i, prp);
			    }        	    	
            }
            
            // The time-in-state histogram block is shown only when the kernel provides that data;
            // updateDisplay uses the same check.
            View histView = findViewById(R.id.cpu_timing);
	        this.histoView = (ccc71_histogram_view) this.findViewById(R.id.pmw_histo);
        
			if (pmw_cpu_control.isTimeInStateAvailable())
				histView.setVisibility(View.VISIBLE);
			else
				histView.setVisibility(View.GONE);
		}
		else if (refresher == null)
			return;
		
		// END: first call in the refresher
		Runnable refresh = new Runnable() {
			public void run() {
				// Stops without re-posting once the activity is finishing.
				if (isFinishing())
					return;				

				updateDisplay();
				
				// governors and frequencies may only become readable once root is available
				if (!governorsVisible && pmw_command_runner.root_available && governors.length == 0) {
					governors = getCPUControl().getGovernors();
					if (governors.length != 0) {
						updateGovernors(null);
						findViewById(R.id.button_boot_settings).setVisibility(View.VISIBLE);
					}            				
				}				
				// The same retry for the frequency table; in every other case the else branch
				// refreshes the seek bars on each tick, unless the user is dragging one.
				if (!frequenciesVisible && pmw_command_runner.root_available && frequencies.length == 0) {
					frequencies = getCPUControl().getFrequencies();
					if (frequencies.length != 0) {
						updateFrequencies();
						findViewById(R.id.button_boot_settings).setVisibility(View.VISIBLE);
					}            				
				}
				else updateFrequencies();				
				
				// last step in refresher
				auto_refresh(false);        					
			}
		};
		refresher = refresh;
		// The Runnable is stored before posting so stop_refresh can remove it; the first run is
		// immediate, later runs come one second apart.
		handler.postDelayed(refresh, now ? 0 : 1000);		
	}

    // refresh the display when data changes
	
    private void updateSeekBar(int barId, int textId, int newFreq) {
 	    // Progress is the offset from the lowest table entry: with frequencies[0] = 245000 and
 	    // newFreq = 998400, progress becomes 753400.
 	    SeekBar sb = (SeekBar) findViewById(barId);
	    sb.setProgress(newFreq-frequencies[0]);        			    
	    TextView tv = (TextView) findViewById(textId);        			    
	    tv.setText(ccc71_utils.getMhz(newFreq));

    }

    /**
     * Any message shows the restart prompt; exceptions while building the dialog are swallowed.
     */
    private final Handler restartOCDeamon = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		try {
    			doAskRestartOCDeamon();
    		}
    		catch(Exception e) {}
    	}
    };
    
    /**
     * Removing pending messages before posting debounces the prompt: several changes in quick
     * succession produce one prompt 5 seconds after the last one.
     */
    private void autoRestartOCDeamon() {
    	restartOCDeamon.removeMessages(0);    	
    	Message msg = new Message();
    	msg.obj = this.getApplicationContext();
    	restartOCDeamon.sendMessageDelayed(msg, 5000);
    }

	/**
	 * Asks whether to restart the overclock daemon. On yes, a background task refreshes the
	 * process list, looks up the process at the daemon's path, and runs a shell script through
	 * pmw_command_runner.
	 */
	void doAskRestartOCDeamon() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.text_restart_oc_deamon)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {		
			    new AsyncTask<Void, Void, Void>() {
	        		@Override
			        protected Void doInBackground(Void... params) {
	        			pmw_process_list ppl = new pmw_process_list(pmw_cpu.this);
	        			ppl.updateAllProcessInfo(false, false);
	        			pmw_process_details ppd = ppl.findProcess("/system/xbin/virtuous_oc");
	        			StringBuilder sb = new StringBuilder();
	                	// The script kills the old pid only when the process was found; starting
	                	// with a trailing & runs the daemon in the background so the script itself
	                	// can end.
	                	if (ppd != null) {
		                	sb.append("kill " + ppd.pid + "\n");
	                	}
	                	// we're in a new thread now
	                	sb.append("/system/xbin/virtuous_oc &\n");
	                	new pmw_command_runner(sb.toString(), null, true, null, false, false);
	                	return null;
			        }
	            }.execute();
			}
		})
		.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * A static method that first locates the active window of the CPU view (if needed), then
	 * updates the governor and frequencies, after which it looks if the boot settings button
	 * needs to be made active, based on whether the system knows what to do with this data.
	 */
	static void updateCPUData(final String governor) {
		// The lock is held only while posting. The Runnable checks current_view again on the UI
		// thread, because onPause may clear it between the post and the run.
		synchronized(synch) {
		    if (current_view != null) {
				current_view.handler.post(new Runnable() {
					@Override
					public void run() {
						if (current_view != null) {
							// A non-null governor is selected as given instead of being read back
							// from the CPU control.
							current_view.updateGovernors(governor);
							current_view.updateFrequencies();
		    		    	Button b = (Button) current_view.findViewById( R.id.button_boot_settings );
		    	            if( b != null ){
		    	               b.setOnClickListener(current_view.OnBootSettingsClicked);            	
		    	               if ( (current_view.governors != null && current_view.governors.length != 0) ||
		    	            		(current_view.frequencies != null && current_view.frequencies.length != 0)) 
		    	            	   b.setVisibility(View.VISIBLE);
		    	               else
		    	            	   b.setVisibility(View.GONE);
		    	            }
						}
				    }
			    });
		    }
		}
	}

	/**
	 * Update the Spinner (Android combo box) for the governors item.
	 * @param override_gov  The governor to select, or null to select the current one.
	 */
	private void updateGovernors(String override_gov) {
	        // Rebuilds the spinner adapter from a fresh governor list on every call and selects
	        // either the given governor or the current one.
	        Spinner s = (Spinner) findViewById(R.id.cpu_governor);
	        
	        governors = getCPUControl().getGovernors();
	        if (governors.length != 0) {
	        	findViewById(R.id.row_governor).setVisibility(View.VISIBLE);
	        	governorsVisible = true;
	        	
		        ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,
		                android.R.layout.simple_spinner_item,
		                governors);
		        array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        s.setAdapter(array_adapter);
		        s.setPrompt(getResources().getString(R.string.text_select_governor));
		        final String selected_gov;
		        if (override_gov != null)
		        	selected_gov = override_gov;
		        else
		        	selected_gov = getCPUControl().getGovernor();
		        // Keeps the boot settings in step with what the spinner shows.
		        boot_control_data.governor = selected_gov;
		        // Necessary or the spinner will fire an onSelect (User not interactin)
		        s.setOnItemSelectedListener(null);
		        // select the current one
		        s.setSelection(array_adapter.getPosition(selected_gov)); 
		        // The listener is re-attached only after the programmatic selection, as the
		        // comment above explains.
		        s.setOnItemSelectedListener(OnGovernorSelected);
		        // Without root the spinner still shows the current governor but cannot be changed.
		        if (!pmw_command_runner.root_available)
		        	s.setEnabled(false);
	        }
	        else {
	        	governorsVisible = false;
	        	findViewById(R.id.row_governor).setVisibility(View.GONE);
	        }	    	
	    }
    /**
     * Set when the user starts dragging a frequency seek bar and cleared when the write task
     * finishes; while true, updateFrequencies returns early so neither the refresh loop nor
     * updateCPUData moves the bar under the finger.
     */
    private boolean prevent_frequency_updates = false;
	
    /**
     * Update the frequency seek bars and buttons from the current CPU settings, unless the user
     * is currently dragging one of the seek bars.
     */
	private void updateFrequencies() {
		// Returning here also keeps boot_control_data from being overwritten while a drag is in
		// progress.
		if (prevent_frequency_updates)
			return;
			
        // Both seek bars share the range last-first; for a table running from 245000 to 998400,
        // max is 753400.
        frequencies = getCPUControl().getFrequencies();    	
        if (frequencies.length != 0) {
        	frequenciesVisible = true;
        	
        	findViewById(R.id.row_max_freq).setVisibility(View.VISIBLE);
        	findViewById(R.id.row_min_freq).setVisibility(View.VISIBLE);
        	
        	// The current limits are read on every call and copied into boot_control_data.
        	final int min_freq = getCPUControl().getMinFrequency();
        	final int max_freq = getCPUControl().getMaxFrequency();
        	boot_control_data.min_frequency = min_freq;
        	boot_control_data.max_frequency = max_freq;
        	
        	SeekBar sb = (SeekBar) findViewById(R.id.cpu_min_freq);
        	sb.setMax(frequencies[frequencies.length-1]-frequencies[0]);
        	sb.setProgress(min_freq-frequencies[0]);        			    
	        TextView tv = (TextView) findViewById(R.id.text_cpu_min_freq);
	        tv.setText(ccc71_utils.getMhz(min_freq));
	        // setProgress above reports fromUser as false, so the change listeners ignore it; they
	        // are re-attached on every call.
	        sb.setOnSeekBarChangeListener(OnMinFreqChanged);
	        if (!pmw_command_runner.root_available)
	        	sb.setEnabled(false);
	        
	        sb = (SeekBar) findViewById(R.id.cpu_max_freq);
	        sb.setMax(frequencies[frequencies.length-1]-frequencies[0]);
	        sb.setProgress(max_freq-frequencies[0]);        			    
	        tv = (TextView) findViewById(R.id.text_cpu_max_freq);
	        tv.setText(ccc71_utils.getMhz(max_freq));
	        sb.setOnSeekBarChangeListener(OnMaxFreqChanged);
	        if (!pmw_command_runner.root_available)
	        	sb.setEnabled(false);

	    	// The step buttons are hidden when root is not available, in addition to the seek bars
	    	// being disabled.
	    	ImageView b = (ImageView) findViewById( R.id.cpu_max_freq_minus );
            if( b != null ){
               b.setOnClickListener(OnMaxFreqMinusClicked);   
               if (!pmw_command_runner.root_available)
            	   b.setVisibility(View.GONE);
            }
            b = (ImageView) findViewById( R.id.cpu_max_freq_plus );
            if( b != null ){
               b.setOnClickListener(OnMaxFreqPlusClicked);            	
               if (!pmw_command_runner.root_available)
            	   b.setVisibility(View.GONE);
            }
            b = (ImageView) findViewById( R.id.cpu_min_freq_minus );
            if( b != null ){
               b.setOnClickListener(OnMinFreqMinusClicked);            	
               if (!pmw_command_runner.root_available)
            	   b.setVisibility(View.GONE);
            }
            b = (ImageView) findViewById( R.id.cpu_min_freq_plus );
            if( b != null ){
               b.setOnClickListener(OnMinFreqPlusClicked);            	
               if (!pmw_command_runner.root_available)
            	   b.setVisibility(View.GONE);
            }
        }
        else {
        	frequenciesVisible = false;
        	findViewById(R.id.row_max_freq).setVisibility(View.GONE);
        	findViewById(R.id.row_min_freq).setVisibility(View.GONE);
        }
	}

	/**
	 * On click listener to show the boot settings.
	 */
	private final View.OnClickListener OnBootSettingsClicked =
			new View.OnClickListener() {
		    // Opens pmw_settings in boot-settings mode; FLAG_ACTIVITY_SINGLE_TOP reuses that
		    // activity if it is already on top.
		    public void onClick( View v ){
	    		Intent intent = new Intent(pmw_cpu.this, pmw_settings.class);
	    		intent.putExtra("ccc71.pmw.boot_settings", true);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		startActivity(intent);
		    }
	};
	
	/**
	 * Updates the governor. 
	 */
	private final AdapterView.OnItemSelectedListener OnGovernorSelected =
    	new AdapterView.OnItemSelectedListener() {
	        // Work is done only when the selection differs from the kernel's current governor,
	        // which also absorbs the selection events caused by setSelection.
	        public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
	        	final ArrayAdapter<?> aa = (ArrayAdapter<?>) parent.getAdapter();
	            final String new_governor = (String) aa.getItem(position);
	            if (!getCPUControl().getGovernor().equals(new_governor)) {
	        		new AsyncTask<Void, Void, Void>() {
	        			String actual_governor;
	        			
	        			@Override
	        	        protected Void doInBackground(Void... params) {
	        		        // Writes the governor, then reads it back to verify. On a mismatch,
	        		        // publishProgress shows a failure toast and reselects the actual
	        		        // governor. On success, the governor is saved and the tunables from
	        		        // settings are applied for ondemand, interactive or conservative;
	        		        // other governors get no tunables.
	        		        getCPUControl().setGovernor(new_governor);
	        		        actual_governor = getCPUControl().getGovernor();
	        		        if (!actual_governor.equals(new_governor)) {
	        		        	publishProgress();
	        		        }
	        		        else {
	        			        pmw_settings.setCpuGov(pmw_cpu.this,actual_governor);
	        			        
	        			        int sampling;
	        			        sampling = pmw_settings.getGovSampling(pmw_cpu.this);
	        			        if (actual_governor.equals("ondemand")) {
	        			        	int up_threshold = pmw_settings.getGovDemandUp(pmw_cpu.this);
	        			        	int power_save = pmw_settings.getGovDemandSave(pmw_cpu.this);
	            		        	getCPUControl().setOnDemand(sampling,up_threshold,power_save);
	        			        }
	        			        else if (actual_governor.equals("interactive")) {
	        			        	int max_load = pmw_settings.getGovInteractiveMax(pmw_cpu.this);
	            		        	getCPUControl().setInteractive(sampling,max_load);
	        			        }
	        			        else if (actual_governor.equals("conservative")) {
	        			        	int up_threshold = pmw_settings.getGovConservativeUp(pmw_cpu.this);
	        			        	int down_threshold = pmw_settings.getGovConservativeDown(pmw_cpu.this);
	            		        	getCPUControl().setConservative(sampling,up_threshold,down_threshold);
	        			        }
	        			        if (pmw_cpu_control.ocDeamonEnabled) {
	        			        	autoRestartOCDeamon();
	        			        }
	        		        }
			        	    return null;
	        	        }
	        	    	
	    	    		/* This one runs on the UI thread */
	        	        protected void onPostExecute(Void result) {
	        	    		super.onPostExecute(result);
	        		        if (boot_control_data != null) {
	        		        	boot_control_data.governor = actual_governor;
	        		        }
	        	        }

	        	        protected void onProgressUpdate(Void... progress) {
	        	            super.onProgressUpdate(progress);
	        	            
	        	        	Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
	        		        t.show();
	        		        // update the current governor in the list
	        			    for (int i = 0; i < aa.getCount(); i++) {
	        			    	String item = (String) aa.getItem(i);
	        			    	if (item.equals(actual_governor)) {
	        				        parent.setSelection(i);
	        			    		break;
	        			    	}
	        			    }
	        	        }
	        	    }.execute();	            	
	            }
	        }

	        public void onNothingSelected(AdapterView<?> parent){
	    		
	    	}
	    };
	    
    /**
     * On-click listener that lowers the max frequency to the previous available frequency.
     */
	private final View.OnClickListener OnMaxFreqMinusClicked = 
    		new View.OnClickListener() {
    	    // Steps the max limit down one table entry. The value shown afterwards is the
    	    // requested one, not one read back from the kernel.
    	    public void onClick( View v ){
	    		new AsyncTask<Void, Void, Void>() {
	    			int newFreq;
	    			
	    			@Override
	    	        protected Void doInBackground(Void... params) {
    					int currentFreq = getCPUControl().getMaxFrequency();
    	        		newFreq = getCPUControl().getPreviousFrequency(currentFreq);
    	        		getCPUControl().setMaxFrequency(newFreq);
	    		        return null;
	    			}	    			
	    	        
	    			/* This one runs on the UI thread */
	    	        protected void onPostExecute(Void result) {
	    	    		super.onPostExecute(result);
	    		        // If the new value equals the recorded max, neither the seek bar nor the
	    		        // daemon restart prompt is touched.
	    		        if (boot_control_data != null &&
	    		        	boot_control_data.max_frequency != newFreq) {
	    		        	boot_control_data.max_frequency = newFreq;	    		        	
	    			        if (pmw_cpu_control.ocDeamonEnabled) {
	    			        	autoRestartOCDeamon();
	    			        }
	    		        	updateSeekBar(R.id.cpu_max_freq, R.id.text_cpu_max_freq, newFreq);
	    		        }	    		        
	    	        }	    	        
	    	    }.execute();	            
	    	}
	    };
	    
	    /**
	     * Same as previous but increase the max frequency available.
	     */
    	private final View.OnClickListener OnMaxFreqPlusClicked = 
	    	new View.OnClickListener() {
	    	    // Steps the max limit up one table entry; otherwise it works like the minus
	    	    // button.
	    	    public void onClick( View v ){
	    		    new AsyncTask<Void, Void, Void>() {
		    			int newFreq;
		    			
		    			@Override
		    	        protected Void doInBackground(Void... params) {
		        			int currentFreq = getCPUControl().getMaxFrequency();
		    	        	newFreq = getCPUControl().getNextFrequency(currentFreq);
		    		        getCPUControl().setMaxFrequency(newFreq);
		    		        return null;
		    			}	    			
		    	        
		    			/* This one runs on the UI thread */
		    	        protected void onPostExecute(Void result) {
		    	    		super.onPostExecute(result);
		    		        if (boot_control_data != null &&
		    		        	boot_control_data.max_frequency != newFreq) {
		    		        	boot_control_data.max_frequency = newFreq;	    		        	
		    			        if (pmw_cpu_control.ocDeamonEnabled) {
		    			        	autoRestartOCDeamon();
		    			        }
		    		        	updateSeekBar(R.id.cpu_max_freq, R.id.text_cpu_max_freq, newFreq);
		    		        }	    		        
		    	        }	    	        
		    	    }.execute();	            
	    	    }
    	    };
	    
    	    /**
    	     * Changing the max available value via the slider
    	     */
    	 	private final SeekBar.OnSeekBarChangeListener OnMaxFreqChanged =
	        	new SeekBar.OnSeekBarChangeListener() {
	
	    		// Absolute frequency the bar last snapped to, initialised to the current max when
	    		// a drag starts.
	    		int last_frequency;
	    		
	    	    @Override
	    	    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	    	    	if (progress == last_frequency)
	    	    		return;
	    	    	if (fromUser) {
	    	    		// snap to the nearest frequency in the current table
	    	    		last_frequency = getCPUControl().getActualFrequency(frequencies[0]+progress);
		        		// setProgress inside this callback re-enters with fromUser false and is
		        		// ignored. With frequencies[0] = 245000 and progress 300000, the request
		        		// is 545000; if that snaps to 537600, progress is set to 292600.
		        		seekBar.setProgress(last_frequency-frequencies[0]);
		        		TextView tv = (TextView) findViewById(R.id.text_cpu_max_freq);
		        		if (tv != null)
		        			tv.setText(ccc71_utils.getMhz(last_frequency));
	    	    	}
	    	    }
	    	
	    	    @Override
	    	    public void onStartTrackingTouch(SeekBar seekBar) {
	        		// The current max is captured and periodic updates are frozen until
	        		// onStopTrackingTouch's task finishes.
	        		last_frequency = getCPUControl().getMaxFrequency();
	        		prevent_frequency_updates = true;
	    	    }
	
	    	    @Override
	    	    public void onStopTrackingTouch(final SeekBar seekBar) {
	    		    new AsyncTask<Void, Void, Void>() {
		    			int new_frequency;
		    			
		    			@Override
		    	        protected Void doInBackground(Void... params) {
		        	        // Writes the snapped value and reads it back; a mismatch shows the
		        	        // failure toast, a match stores the value as the saved CPU max
		        	        // setting.
		        	        getCPUControl().setMaxFrequency(last_frequency);
		        	        new_frequency = getCPUControl().getMaxFrequency();
		        	        if (new_frequency != last_frequency) {
		        		        publishProgress();        		        
		        	        }
		        	        else {
		        	        	pmw_settings.setCpuMax(pmw_cpu.this, new_frequency);
		        	        }
		    		        return null;
		    			}	    			

		    	        protected void onProgressUpdate(Void... progress) {
		    	            super.onProgressUpdate(progress);
		    	            
		    	        	Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
		    		        t.show();
		    	        }
		    	        
		    			/* This one runs on the UI thread */
		    	        protected void onPostExecute(Void result) {
		    	    		super.onPostExecute(result);
		    		        // Only a changed value updates the boot data, prompts for a daemon
		    		        // restart and moves the bar to the frequency actually read back.
		    		        if (boot_control_data != null &&
		    		        	boot_control_data.max_frequency != new_frequency) {
		    		        	boot_control_data.max_frequency = new_frequency;
		    			        if (pmw_cpu_control.ocDeamonEnabled) {
		    			        	autoRestartOCDeamon();
		    			        }
					    		seekBar.setProgress(new_frequency-frequencies[0]);
					    		TextView tv = (TextView) findViewById(R.id.text_cpu_max_freq);
					    		tv.setText(ccc71_utils.getMhz(new_frequency));
		    		        }
		    		        // Periodic updates are released whatever the outcome, so a failed
		    		        // write does not freeze the seek bars.
		    		        prevent_frequency_updates = false;
		    	        }	    	        
		    	    }.execute();            
	    	    }
    	    };
	
    	    
		    /**
		     * Changing the min available value via the slider
		     */
	    	private final SeekBar.OnSeekBarChangeListener OnMinFreqChanged =
		    	new SeekBar.OnSeekBarChangeListener() {
		
		    		// Absolute frequency the bar last snapped to, initialised to the current min
		    		// when a drag starts.
		    		int last_frequency;
		    		
		    	    @Override
		    	    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		    	    	if (progress == last_frequency)
		    	    		return;
		    	    	if (fromUser) {
		    	    		// snap to the nearest frequency in the current table
		    	    		last_frequency = getCPUControl().getActualFrequency(frequencies[0]+progress);
			        		// As with the max slider, this setProgress re-enters with fromUser
			        		// false and is ignored; progress is the snapped frequency minus
			        		// frequencies[0].
			        		seekBar.setProgress(last_frequency-frequencies[0]);
			        		TextView tv = (TextView) findViewById(R.id.text_cpu_min_freq);
			        		if (tv != null)
			        			tv.setText(ccc71_utils.getMhz(last_frequency));
		    	    	}
		    	    }
		    	
		    	    @Override
		    	    public void onStartTrackingTouch(SeekBar seekBar) {
		        		// The current min is captured and periodic updates are frozen until the
		        		// write task finishes.
		        		last_frequency = getCPUControl().getMinFrequency();
		        		prevent_frequency_updates = true;
		    	    }
		
		    	    @Override
		    	    public void onStopTrackingTouch(final SeekBar seekBar) {
		    		    new AsyncTask<Void, Void, Void>() {
			    			int new_frequency;
			    			
			    			@Override
			    	        protected Void doInBackground(Void... params) {
			    		        // Writes and reads back like the max slider; unlike that path, no
			    		        // pmw_settings value is stored on success, only boot_control_data
			    		        // in onPostExecute.
			    		        getCPUControl().setMinFrequency(last_frequency);
			    		        // we could unroll this function call, but let's keep a concept level
			    		        // to avoid confusion
			    		        new_frequency = getCPUControl().getMinFrequency();
			    		        if (new_frequency != last_frequency) {
			        		        publishProgress();
			    		        }
			    		        return null;
			    			}	    			

			    	        protected void onProgressUpdate(Void... progress) {
			    	            super.onProgressUpdate(progress);
			    	            
			    	        	Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
			    		        t.show();
			    	        }
			    	        
			    			/* This one runs on the UI thread */
			    	        protected void onPostExecute(Void result) {
			    	    		super.onPostExecute(result);
			    		        // Only a changed value updates the boot data, prompts for a daemon
			    		        // restart and moves the bar to the frequency read back.
			    		        if (boot_control_data != null &&
			    		        	boot_control_data.min_frequency != new_frequency) {
			    		        	boot_control_data.min_frequency = new_frequency;
			    			        if (pmw_cpu_control.ocDeamonEnabled) {
			    			        	autoRestartOCDeamon();
			    			        }
						    		seekBar.setProgress(new_frequency-frequencies[0]);
						    		TextView tv = (TextView) findViewById(R.id.text_cpu_min_freq);
						    		tv.setText(ccc71_utils.getMhz(new_frequency));
			    		        }
			    		        // Releases periodic updates whatever the outcome of the write.
			    		        prevent_frequency_updates = false;
			    	        }	    	        
			    	    }.execute();            
		    	    }
		    	};
		    	
    /**
     * On-click listener that lowers the min frequency to the previous available frequency.
     */
	private final View.OnClickListener OnMinFreqMinusClicked = 
    		new View.OnClickListener() {
    	    // Steps the min limit down one table entry; the value shown is the requested one, not
    	    // one read back.
    	    public void onClick( View v ){
	    		new AsyncTask<Void, Void, Void>() {
	    			int newFreq;
	    			
	    			@Override
	    	        protected Void doInBackground(Void... params) {
    					int currentFreq = getCPUControl().getMinFrequency();
    	        		newFreq = getCPUControl().getPreviousFrequency(currentFreq);
    	        		getCPUControl().setMinFrequency(newFreq);
	    		        return null;
	    			}	    			
	    	        
	    			/* This one runs on the UI thread */
	    	        protected void onPostExecute(Void result) {
	    	    		super.onPostExecute(result);
	    		        // If the new value equals the recorded min, the seek bar and the daemon
	    		        // restart prompt are left alone.
	    		        if (boot_control_data != null &&
	    		        	boot_control_data.min_frequency != newFreq) {
	    		        	boot_control_data.min_frequency = newFreq;	    		        	
	    			        if (pmw_cpu_control.ocDeamonEnabled) {
	    			        	autoRestartOCDeamon();
	    			        }
	    		        	updateSeekBar(R.id.cpu_min_freq, R.id.text_cpu_min_freq, newFreq);
	    		        }	    		        
	    	        }	    	        
	    	    }.execute();            
	    	}
	    };
	    
	    /**
	     * Same as previous but increase the min frequency available.
	     */
    	private final View.OnClickListener OnMinFreqPlusClicked = 
	    	new View.OnClickListener() {
	    	    // Steps the min limit up one table entry; otherwise it works like the minus
	    	    // button.
	    	    public void onClick( View v ){
	    		    new AsyncTask<Void, Void, Void>() {
		    			int newFreq;
		    			
		    			@Override
		    	        protected Void doInBackground(Void... params) {
		        			int currentFreq = getCPUControl().getMinFrequency();
		    	        	newFreq = getCPUControl().getNextFrequency(currentFreq);
		    		        getCPUControl().setMinFrequency(newFreq);
		    		        return null;
		    			}	    			
		    	        
		    			/* This one runs on the UI thread */
		    	        protected void onPostExecute(Void result) {
		    	    		super.onPostExecute(result);
		    		        if (boot_control_data != null &&
		    		        	boot_control_data.min_frequency != newFreq) {
		    		        	boot_control_data.min_frequency = newFreq;	    		        	
		    			        if (pmw_cpu_control.ocDeamonEnabled) {
		    			        	autoRestartOCDeamon();
		    			        }
		    		        	updateSeekBar(R.id.cpu_min_freq, R.id.text_cpu_min_freq, newFreq);
		    		        }	    		        
		    	        }	    	        
		    	    }.execute();	            
	    	    }
    	    };
		    
    
    void updateGraphics() {
        // One timestamp is passed to all three graphs; the optional graphs are skipped when their
        // view was hidden in auto_refresh.
        Date start_date = new Date();
        
    	// show the CPU graphic
        cpuGraph.setData(cpuData,true,1,300,"CPU Load", start_date );            
            
        if (freqGraph != null) {
        	freqGraph.setData(freqData,
                		false,1,300,"CPU Frequencies", start_date);
        }
        if (tempGraph != null) {
        	tempGraph.setData(tempData,
                		false,1,300,"CPU Temperatures", start_date);
        }
    }
    
    /**
     * The primary update method, which retrieves the current system data and updates
     * the visual appearance accordingly, after which it collects data to be plotted,
     * showing the plot on demand.
     */
    void updateDisplay() {
        // Appends one load sample per tick, trimming the oldest once 3600 are held, then splits
        // the bar by weight: a load of 37 gives weights 37 and 63.
        int load = getCPUControl().getLoad();
    	// store the graph data
    	cpuData.cpu_consumed.add(load*100);
    	if (cpuData.cpu_consumed.size() > MAX_RECORDS)
    		cpuData.cpu_consumed.remove(0);
    	
    	usedCPU.setLayoutParams(new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT,load));
    	// The percentage goes on the wider side: a load of 8 shows "." on the used part and "8%"
    	// on the free part.
    	if (load > 10)
    		usedCPU.setText(String.valueOf(load)+"%");
    	else
    		usedCPU.setText(".");
    	
    	freeCPU.setLayoutParams(new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT,100-load));
    	if (load <= 10)
    		freeCPU.setText(String.valueOf(load)+"%");
    	else
    		freeCPU.setText(".");

        // Only online cores get live data; rows from N up to max_cpu_count are drawn as offline
        // below.
        final int N = getCPUControl().getCPUCount();	        
        for (int i = 0; i < N; i++) {
        	// The frequency is recorded only when the frequency graph exists, divided by 10:
        	// 998400 is stored as 99840.
        	int freq = getCPUControl().getFrequency(i);
        	// record the frequency for the graph
        	if (freqGraph != null) {
        		pmw_recorder_process prp = freqData.get(i);
        		prp.cpu_consumed.add(freq / 10);
        		if (prp.cpu_consumed.size() > MAX_RECORDS)
        			prp.cpu_consumed.remove(0);
        	}
        	
        	// The frequency percentage sets the weights of the two halves; the MHz label sits on
        	// the used half above 50 and on the free half at 50 or below.
        	int freq_percent = getCPUControl().getFrequencyPercent(i);
        	
            // The row is made visible on every tick.
            TextView gfxv = cpuFreqViews[i*2];
            ((ViewGroup)gfxv.getParent()).setVisibility(View.VISIBLE);
            gfxv.setLayoutParams(new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT, freq_percent));
            if (freq_percent > 50)
            	gfxv.setText(ccc71_utils.getMhz(freq));
            else
            	gfxv.setText(".");
        		
            gfxv = cpuFreqViews[i*2+1];
            gfxv.setLayoutParams(new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT, 100-freq_percent));
            if (freq_percent <= 50)
            	gfxv.setText(ccc71_utils.getMhz(freq));
            else
            	gfxv.setText(".");
    	}
        
        // let's not forget the temperature as well
        if (tempGraph != null) {
        	// The reading is converted to tempUnit and stored times ten, truncated to int: 41.57
        	// becomes 415.
        	int origTemp = getCPUControl().getTemperature();
        	tempView.setText(pmw_settings.getTemperatureString(tempUnit, origTemp));
        	// store the temperature scaled by 10
    		tempData.cpu_consumed.add((int)(pmw_settings.getActualTemperature(tempUnit,origTemp) * 10));
    		if (tempData.cpu_consumed.size() > MAX_RECORDS)
    			tempData.cpu_consumed.remove(0);
    	}
        
        // CPUs that are currently offline
        final int K = pmw_cpu_control.max_cpu_count;
        // Offline rows get weight 0 on the used part and 100 on the free part, which shows the
        // offline text across the whole bar.
        for (int i = N; i < K; i++) {
            TextView gfxv = cpuFreqViews[i*2];    		
            gfxv.setText(".");
            gfxv.setLayoutParams(new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT, 0.f));
            gfxv = cpuFreqViews[i*2+1];
            gfxv.setText(offlineText);
            gfxv.setLayoutParams(new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT, 100.f));
    	}
        
        // update the actual plots
    	updateGraphics();

    	// Up time is refreshed on every tick, scaled by 1000 as in auto_refresh.
    	upTime.setText(ccc71_utils.getDuration(system_details.getUpTime()/1000));

    	 
    	// Time-in-state data is collected for each online core; null results are skipped, so a
    	// list's position need not match its core number.
    	if (pmw_cpu_control.isTimeInStateAvailable()) {
    		ArrayList<ArrayList<int[]>> cpu_state_times = new ArrayList<ArrayList<int[]>>();
    			final int L = getCPUControl().getCPUCount();
    			for (int j = 0; j < L; j++) {
    				// cpu_control is read directly here; getCPUControl() earlier in this method
    				// has already created it.
    				ArrayList<int[]> state_times = cpu_control.getTimeInState(j);
    				if (state_times != null)
    					cpu_state_times.add(state_times);
    			}
    			histoView.setTimes(cpu_state_times,reset_cpu_state_times);
    			// A new click listener is set on every tick; it opens pmw_tweaks with tweak_id 3.
    			histoView.setOnClickListener(new View.OnClickListener () {
	    			public void onClick(View v) {
				       	Intent intent = new Intent();
				        intent.setClassName(getPackageName(), getPackageName()+".pmw_tweaks");
				    	intent.putExtra("ccc71.pmw.tweak_id", 3);
				    	startActivity(intent);
		    				    		
	    			}
	    		});
    	}
    }
}
