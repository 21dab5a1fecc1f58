package ccc71.pmw.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ccc71.utils.ccc71_os;
import ccc71.utils.ccc71_process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class pmw_logcat_retriever implements Runnable {

	private static int MAX_MSG = 2000; //maximum lines collected per read
	private static int MAX_WAIT = 1000; //ms to wait for a logcat
	private static int WAIT_COUNT = 10; //Maximum 10 loops to wait for a logcat
	private static int INIT_WAIT = 100;

	private static Object one_logcat = new Object();
	private static Thread logcat_thread = null;
	
	private String process_id;
	private Handler receiver;

	private final ArrayList<String> all_recordings = new ArrayList<String>();
	private boolean cancel = false;
	private boolean view_frozen = false;

	private ccc71_process process = null;
	
	public pmw_logcat_retriever(
			Context ctx,
			String pid,
			Handler LogReceiver) {

		this.process_id = pid;
		this.receiver = LogReceiver;
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public void cancel() {
		this.cancel = true;
		synchronized (one_logcat) {
			//wait for previous mlog to finish to ovoid multiple logcat thread
			waitLogCatTermination();
			if (logcat_thread != null) {
				logcat_thread.interrupt();
			}
		}
	}
	
	public void clearRecordings() {
		synchronized (this.all_recordings) {
			this.all_recordings.clear();
		}
	}

	/**
	 * Takes the records collected so far: the caller gets its own list, and they are no longer pending.
	 */
	public ArrayList<String> getRecordings() {
		synchronized (this.all_recordings) {
			ArrayList<String> records = new ArrayList<String>(this.all_recordings);
			this.all_recordings.clear();
			return records;
		}
	}

	public boolean isViewFrozen() {
		return this.view_frozen;
	}

	public void freezeView(boolean frozen) {
		this.view_frozen = frozen;
	}

	/**
	 * cleanup logcat log
	 */
	public static synchronized void clearLogs() {
		//wait for previous logcat termination
		waitLogCatTermination();
		try {
			ccc71_process process = ccc71_os.exec("logcat -c");
			//wait for end of logcat
			process.waitFor();
			process.kill();
		} 
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to run logcat -c" , e);
		}
	}

	private static void waitLogCatTermination() {
		synchronized (one_logcat) {
			int ct = WAIT_COUNT;
			while (logcat_thread != null && ct-- > 0) {
				try {
					// Wait 1 second, waking up every 100 ms
					one_logcat.wait(MAX_WAIT/WAIT_COUNT); 
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public void run() {
		
		//RESTRICT to only 1 instance of logcat!
		//wait for previous logcat termination
		waitLogCatTermination();
		synchronized(one_logcat) {
			if (logcat_thread != null) {
				Log.i("process_monitor_widget", "Terminating previous logcat");
				//terminate unique logcat process!
				if (process != null) { 
					process.kill();
				}
				if (logcat_thread != null) {
					logcat_thread.interrupt();
				}
			}
			//register current one
			logcat_thread = Thread.currentThread();
		}
		
		BufferedReader reader = null;
		try {
			//run logcat in specific format
			try {
				process = ccc71_os.exec("logcat -v time");
				//un-used streams: close it now!
				process.getOutputStream().close();
				process.getErrorStream().close();
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to run logcat -v time" , e);
				//no process to read: end as a failed run
				if (process == null) throw new IOException(e);
			}
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192); //increase logcat buffer
			
			ArrayList<String> recordings = new ArrayList<String>();
			String recording;
			while (true) {
				//avoid continuous run
				Thread.sleep(INIT_WAIT); 
				//compute list of all logs
				while(reader.ready()) {
					recording = reader.readLine();
					//store only filtered PID record
					if (this.process_id == null || recording.contains(String.format("(%5s):", this.process_id))) { 
						//copy the line
						recordings.add(new String(recording));
					}
					//check for interruption
					if (this.cancel || recordings.size() > MAX_MSG) {
						break;
					}
				} // end of log
				//stop upon user's cancel
				if (this.cancel)
					break;
				//refresh view with logs: safe from concurrent state
				if (recordings.size() != 0) {

					synchronized (this.all_recordings) {
						this.all_recordings.addAll(recordings);
						recordings.clear();
					}
					//ask for UI refresh
					if (!this.view_frozen) {
						receiver.sendMessage(new Message());
					}
				}
				// complete the one second cycle
				Thread.sleep(MAX_WAIT - INIT_WAIT); 
			}
			//interruption means exit loop
		} catch (IOException e) {			
			Log.e("process_monitor_widget", "Failed to run cmd logcat" , e);
		} catch (InterruptedException e) {
			//exists thread if interrupted, nothing needed
		} finally {
		    if (process != null) {
		    	try { process.kill(); } catch (Exception e2) { };
		    }
			if (reader != null) {
				try {
					while (reader.ready()) {
						reader.readLine();
					}
					reader.close();
				} catch (Exception e2) { };
			}
		}
		Log.w("process_monitor_widget", "Log retriever terminated");
		//signal termination of unique logcat thread
		synchronized (one_logcat) {
			//a newer logcat may have registered itself meanwhile
			if (logcat_thread == Thread.currentThread()) logcat_thread = null;
			one_logcat.notify();
		}
	}	
}
