/*
 * Runs at boot to reapply saved system tweaks on a background task, then stops itself. Both start
 * callbacks hand off to runBooterService, which first checks updateServiceEnableState and then
 * applies CPU, sysctl, memory, app-boost, SD cache and IO scheduler settings before starting or
 * scheduling the main monitor service. StartService and StopService share the static
 * service_intent: StartService creates it, and StopService stops the service and clears it. A
 * marker file on /system stays present while CPU settings are being applied, so a later run can
 * tell that an earlier apply never reached its cleanup.
 */
package ccc71.pmw.lib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.control.pmw_app_booster;
import ccc71.pmw.control.pmw_boot_control_data;
import ccc71.pmw.control.pmw_cpu_control;
import ccc71.pmw.control.pmw_io_control;
import ccc71.pmw.control.pmw_memory_control;
import ccc71.pmw.control.pmw_sd_control;
import ccc71.pmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;

import java.io.File;

public class pmw_booter_service extends Service {
    /**
     * Null means no start has been recorded, so StopService only logs a warning instead of
     * stopping anything.
     */
    public static Intent service_intent = null;
    /**
     * Written before CPU settings are applied and deleted afterwards; it still exists at the next
     * run only if that cleanup never happened.
     */
    private static String CPU_CHECK_FILE = "/system/cpu_protection";
    private static String CPU_FAILED_FILE = "/system/cpu_failed";
    
	/**
	 * Returns true when settings still require the boot-completed receiver, and enables that
	 * receiver only when disabling is false. Otherwise it disables the receiver and returns false.
	 * The booter passes true, so it can switch the receiver off but never on.
	 */
	public static boolean updateServiceEnableState( final Context c, boolean disabling ) {
		final ComponentName bxr = new ComponentName( c, pmw_booter.class );
		final PackageManager pm = c.getPackageManager();
		if ( pmw_settings.needBootCompleted( c ) ) {
			if ( disabling == false ) {
				Log.d("process_monitor_widget", "Enabling boot completed" );
				pm.setComponentEnabledSetting( bxr, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
			return true;
		} else {
			Log.d("process_monitor_widget", "Disabling boot completed" );
			pm.setComponentEnabledSetting( bxr, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		return false;
	}
	
	@Override
	public void onStart( Intent intent , int startId )
	{
		// The legacy start callback runs the same booter work as onStartCommand.
		runBooterService(getApplicationContext());
	}
	 
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		// A restart after the process was killed comes without StartService, so StopService
		// gets its intent here.
		if ( service_intent == null )
			service_intent = new Intent(this, pmw_booter_service.class);
		runBooterService(getApplicationContext());
		// Sticky, so the system may recreate the service and the booter work runs again.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	
	public static void StartService( Context c )
	{
		if ( service_intent == null )
			service_intent = new Intent(c, pmw_booter_service.class);
		// Starting through the application context keeps the started service independent of the
		// caller's lifetime.
		c.getApplicationContext().startService(service_intent);
	}
	
	public static void StopService( Context c )
	{
		if ( service_intent != null ) {
			c.stopService( service_intent );
			// Clearing the intent lets the next StartService build a fresh one.
			service_intent = null;
		} else {
			Log.w( "process_monitor_widget", "StopService - service not running!" );
		}
	}

	private void runBooterService(final Context c) {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				// publishProgress is used only as a signal, so this toast is shown on the UI
				// thread.
				Toast.makeText(c, c.getString(R.string.text_failed_cpu), Toast.LENGTH_SHORT).show();
			}
    		
			@Override
            protected Void doInBackground(Void ... params) {
				

				// When boot handling is no longer wanted, the receiver has just been disabled, and
				// the service stops without applying anything.
				if ( updateServiceEnableState( c, true ) == false ) {
					StopService(c);
				} else {
					pmw_sysctl_control pscc = new pmw_sysctl_control( c );
					pmw_cpu_control pcc = new pmw_cpu_control( c, true );
					pmw_memory_control pmc = new pmw_memory_control();
					pmw_sd_control psc = new pmw_sd_control();
					pmw_app_booster pab = new pmw_app_booster();
					pmw_io_control ioc = new pmw_io_control();
					
					if ( pmw_settings.getRecordBoot( c ) == true ) {
						pmw_recorder_service.StartService( c );
					}
					
					pmw_boot_control_data pccd = pmw_settings.getBootSettings( c );
					// CPU control is initialized before any CPU setter below is called.
					pcc.initialize();
					
					int cpu_all = pmw_settings.getCpuAll( c );
					if ( cpu_all == 1 ) {
						pcc.setAllCPUOnline(true);
					}
					int cpu_boot = pmw_settings.getCpuBoot( c );
					// Mode 0 leaves the CPU untouched, 1 applies saved CPU settings guarded by the
					// marker, and 2 only reports a failure left by an earlier run.
					switch ( cpu_boot ) {
					case 0: break;
					case 1:
						File f = new File(CPU_CHECK_FILE);
						if ( f.exists() == false ) {
							StringBuilder sb = new StringBuilder();
							//create cpu_protection file
							sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
							// The marker is created before any setting is written, so an apply
							// that never finishes leaves it behind for the next run.
							sb.append("echo applied > " + CPU_CHECK_FILE + "\n");
							sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
							new pmw_command_runner(sb.toString(), null, true, null, false, true);
							// Governor and frequencies are skipped when the saved data is invalid
							// or the overclock daemon is enabled. Tunables are set only for the
							// three governors named below.
							if ( pccd.isCpuValid() == true && pmw_cpu_control.ocDeamonEnabled == false ) {
								pcc.setGovernor(pccd.governor);
								pcc.setMinFrequency(pccd.min_frequency);
								pcc.setMaxFrequency(pccd.max_frequency);
								if ( pccd.governor.equals("ondemand") == true ) {
									int sampling = pmw_settings.getGovSampling( c );
									int up_threshold = pmw_settings.getGovDemandUp( c );
									int power_save = pmw_settings.getGovDemandSave( c );
									pcc.setOnDemand(sampling, up_threshold, power_save);
								} else if ( pccd.governor.equals("interactive") == true ) {
									int sampling = pmw_settings.getGovSampling( c );
									int max_load = pmw_settings.getGovInteractiveMax( c );
									pcc.setInteractive(sampling, max_load);
								} else if ( pccd.governor.equals("conservative") == true ) {
									int sampling = pmw_settings.getGovSampling( c );
									int up_threshold = pmw_settings.getGovConservativeUp( c );
									int down_threshold = pmw_settings.getGovConservativeDown( c );
									pcc.setConservative(sampling, up_threshold, down_threshold);
								}
								
							}
							
							// Voltages are applied whenever a table exists and voltage control is
							// available, even if the governor settings were skipped.
							if (pccd.frequency_voltage_table != null && pmw_cpu_control.isVoltageAvailable()) {
								pcc.setVoltages(pccd.frequency_voltage_table);
							}
							//give everything a few seconds to catch up
							SystemClock.sleep(10000);
						} else {
							// protection file left from a previous boot: notify user
							publishProgress();
						}
						// The marker is removed both after a normal apply and after the
						// skip-and-notify path.
						removeProtectionFile();
						break;
					case 2:
						f = new File(CPU_CHECK_FILE);
						if ( f.exists() == true ) {
							f = new File(CPU_FAILED_FILE);
							if ( f.exists() == true ) {
								// The user is warned only when both the marker and the failure
								// file exist.
								publishProgress();
							}
						}
						removeProtectionFile();
						break;
					}
					
					int sysctl_boot = pmw_settings.getSysCtlBoot( c );
					if ( sysctl_boot == 1 ) {
						pscc.enable(null);
					}
					int memory_boot = pmw_settings.getMemoryBoot( c );
					if ( memory_boot == 1 && pccd.isMemoryValid() ) {
						pmc.enable(pccd.memory_autokill_limits, null);
					}
					int boost_boot = pmw_settings.getAppBoost( c );
					if ( boost_boot == 1 ) {
						pab.enable(null);
					}
					int sd_boot = pmw_settings.getSDBoot( c );
					if ( sd_boot == 1 ) {
						if ( pccd.isSDValid() ) {
							if ( psc.supportedCache == false ) {
								// Polls until cache support appears: the counter starts at 60, and
								// the loop exits after 61 failed rechecks, so it waits about 60
								// seconds with one-second sleeps. enable runs even after a
								// timeout.
								int n = 60;
								while ( psc.isCacheSupportedRecheck() == false ) {
									n--;
									if ( n < 0 )
										break;
									SystemClock.sleep(1000); //wait one second
								}
							}
							psc.enable(pccd.sd_read_cache_size, null);
						}
						// The IO scheduler is applied only when the SD boot option is on, and it
						// waits the same way as the cache.
						if ( pccd.isIOValid() ) {
							if ( ioc.supportedScheduler == false ) {
								int n = 60;
								while ( ioc.isSchedulerSupportedRecheck() == false ) {
									n--;
									if ( n < 0 )
										break;
									SystemClock.sleep(1000); //wait one second
								}
							}
							ioc.enable(pccd.sd_io_scheduler, null);
						}
					}
					
					// If the main service is not running, it is started. Otherwise the backup
					// scheduler is registered and the su session is ended.
					if ( pmw_service.service_ok( c ) == false ) {
						pmw_service.StartService( c );
					} else {
						pmw_backup_scheduler.registerScheduler( c );
						pmw_command_runner.terminate_su();
					}
					Log.i( "process_monitor_widget", "Booter terminated!" );
					// The booter always stops itself once its work is done.
					StopService(c);
				}
				return null;
			}

			
		}.execute();

	}

	/**
	 * Deletes both marker files within a single remount of /system as read-write and then back to
	 * read-only.
	 */
	static void removeProtectionFile() {
		//remove cpu_protection file
		StringBuilder sb = new StringBuilder();
		sb.append("rm " + CPU_CHECK_FILE + "\n");
		sb.append("rm " + CPU_FAILED_FILE + "\n");
		StringBuilder sb2 = new StringBuilder();
		sb2.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
		sb2.append(sb.toString());
		sb2.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		new pmw_command_runner(sb2.toString(), null, true, null, false, false);
	}
}
