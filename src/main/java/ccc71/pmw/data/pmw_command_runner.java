/*
 * Runs shell commands either through one root shell shared by all instances or as one ordinary
 * process per line, and collects their stdout and stderr lines into a per-instance list. Given a
 * Handler, the constructor starts the work on a low-priority thread and later posts a Message
 * (what 0 on success, -1 on failure) that carries the user data and, optionally, the output in a
 * Bundle. Without a Handler, the command runs on the caller's thread before the constructor
 * returns. The root shell and its streams are static: loadShell finds su on PATH, probes it and
 * starts a long-lived shell, while cancel, the failure path of run and terminate_su kill it so the
 * next use reloads it.
 */
package ccc71.pmw.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_os;
import ccc71.utils.ccc71_process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class pmw_command_runner implements Runnable {
	
	public static String BUNDLE_OUTPUT = "output";
	
	/**
	 * Echoed after every root command; reading stops at the first stdout line equal to this
	 * marker, so a command printing that exact line ends its own output early.
	 */
	public final static String SU_SHELL_OK = "SU_SHELL_OK"; 
	/**
	 * Load attempts allowed while no root shell is loaded: checked values 0 to 4 pass, so the
	 * sixth failed call returns the previous root_available without retrying, until a success or
	 * cancel resets checked.
	 */
	public static int MAX_SU_CHECK = 5;
	/**
	 * The loaded root shell writes its own PID here so a shell left over from an earlier load can
	 * be killed on the next load.
	 */
	public final static String SU_SHELL_PID_FILE = "/data/system/st_shell_pid";

	private String command;
	private Handler receiver;
	private boolean su;
	private Object data;
	private boolean bundle;
	/**
	 * When true, a root command holds su_sync for its whole exchange, so commands from different
	 * runners do not interleave on the shared shell.
	 */
	private boolean queue;
	
	private static ccc71_process su_process;
	private static int checked = 0;
	private static Object su_sync = new Object();
	/**
	 * Starts true, so installCmdFile asks for a root chmod before any probe has run.
	 */
	public static boolean root_available = true;

	private static OutputStream su_in;
	private static BufferedReader su_out;
	private static BufferedReader su_err;
	
	/**
	 * Guarded by its own monitor; lines accumulate across runs until clearOutput.
	 */
	private ArrayList<String> all_output = new ArrayList<String>();
	private boolean running = false;
	private boolean cancel = false;

	private ccc71_process user_process;
	
	/**
	 * Returns the destination path at once while the work continues on a background thread, so the
	 * file may not exist yet when the caller uses the path. An existing file with force false only
	 * gets a chmod if it is not executable; otherwise the asset is copied in 20 KB chunks and then
	 * made executable, and on failure a root chmod is still attempted.
	 */
	public static String installCmdFile(final Context ctx, String filename, boolean force) {

		final String cmdFileName = ccc71_levels.newInstance().getDataDir(ctx) + "/" + filename;
		final File cmdFile = new File(cmdFileName);
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				if (cmdFile.exists() && !force) {
					if (!ccc71_levels.newInstance().canExecute(cmdFile)) {
						//chmod 777 cmd for everybody
						new pmw_command_runner("chmod 777 " + cmdFileName, null, root_available, null, false, true);
					}
				}
				else {
					InputStream is = null;
					OutputStream os = null;
					try {
						is = ctx.getAssets().open(filename);
						os = new FileOutputStream(cmdFileName);
						byte[] buffer = new byte[20*1024];
						int totalBytes;
						while ((totalBytes = is.read(buffer)) > 0) { // read until the end of the asset
							os.write(buffer,0,totalBytes);
						}
						os.close();
						is.close();
						// executable by everybody
						new pmw_command_runner("chmod 777 " + cmdFileName, null, false, null, false, false);
					} catch (Exception e) {
						Log.e("process_monitor_widget", "Failed to install " + filename + " binary:" + e);
						if (is != null) {
							try {
								is.close();
							} catch (IOException e1) {}
						}
						if (os != null) {
							try {
								os.close();
							} catch (IOException e1) {}
						}
						// still try to make it executable
						new pmw_command_runner("chmod 777 " + cmdFileName, null, root_available, null, false, true);
					}
					
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return cmdFileName;
	}
	
	public static String installCmdFile(final Context ctx, String filename) {
		return installCmdFile(ctx, filename, false);
	}

	/**
	 * Only preloads the shared root shell; no command is set.
	 */
	public pmw_command_runner() { // upon object creation, shell is loaded
		if (su_process == null)
			loadShell();
	}		

	/**
	 * With a Handler, work goes to a new minimum-priority thread and the constructor returns
	 * immediately; with null, run executes here, so getOutput holds the result once construction
	 * ends.
	 */
	public pmw_command_runner(
			String cmd, 
			Handler LogReceiver, 
			boolean super_user,
			Object user_data,
			boolean bundleOutput,
			boolean queueRequest) {
		
		this.command = cmd;
		this.receiver = LogReceiver;
		this.su = super_user;
		this.data = user_data;
		this.bundle = bundleOutput;
		this.queue = queueRequest;
		if (this.receiver != null) {
			Thread runner = new Thread(this);
			runner.setPriority(Thread.MIN_PRIORITY);
			runner.start();
		}
		else run();
	}

	/** 
	 * Cancels command execution.
	 */
	
	public void cancel() {
		// The flag stops the read loops and suppresses the Message. For root commands, the shared
		// shell is killed for every runner, and checked returns to 0 so the next load gets the
		// full number of attempts.
		this.cancel = true;
		
		if (this.running) {
			if (this.su) {
				Log.w("process_monitor_widget", "Destroying SU shell");
				if (su_process != null) {
					su_process.kill();
				}
				su_process = null;
				su_in = null;
				su_out = null;
				su_err = null;
				checked = 0;
			}
			else {
				Log.w("process_monitor_widget", "Destroying user shell");
				if (user_process != null) {
					user_process.kill();
				}
			}
		}
		else {
			if (this.su) {
				Log.i("process_monitor_widget", "SU shell not busy");
			}
			else {
				Log.i("process_monitor_widget", "User shell not busy");
			}
		}
	}

	/** 
	 * Clear output content 
	 */	
	public void clearOutput() {
		synchronized (this.all_output) {
			this.all_output.clear();
		}
	}
	
	/** 
	 * Returns output content 
	 */
	public ArrayList<String> getOutput() {
		// Returns the live list, so later runs or clearOutput change what the caller holds.
		synchronized (this.all_output) {
			return this.all_output;
		}
	}

	/** 
	 * Loads shell for SU access 
	 */
	private static synchronized boolean loadShell() {
		// checked is incremented on every attempt, successful or not; when the guard fails, the
		// method just returns the last root_available.
		if (su_process == null && checked++ < MAX_SU_CHECK) {
			synchronized (su_sync) {
				String su_found = null;
				String previous_pid = null;
				
				//read previous PID file (if exists)
				File pid_file = new File(SU_SHELL_PID_FILE);
				// Only the first line is used, and only if it is all digits; read errors are
				// ignored.
				if (pid_file.exists()) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(pid_file), 10);
						previous_pid = br.readLine();
						br.close();
						if (previous_pid != null) {
							previous_pid = previous_pid.trim();
							if (!previous_pid.matches("[0-9]+")) {
								previous_pid = null;
							}
						}
					} catch (Exception ex) {
						
					}
				}
				try {
					// PATH entries are searched in order and the first su wins; an unset PATH
					// makes getenv return null, and the resulting exception lands in the catch
					// below as no root.
					String [] paths = System.getenv("PATH").split(":");
					for (int i = 0; i < paths.length; i++) {
						
						File su_binary = new File(paths[i] + "/su");
						if (su_binary.exists()) {
							Log.d("process_monitor_widget", "SU binary found in " + paths[i]);
							su_found = su_binary.getAbsolutePath();
							break;
						}
					}
					
					if (su_found != null) {
						su_process = ccc71_os.exec(su_found);
	
						su_in = su_process.getOutputStream();
						
						//check SU binary: return code 0 means su access
						writeSUCommand("exit\n");
						su_in.flush();
						
						int ret = su_process.waitFor();
						if (ret != 0) {
							if (ret == 1) {
								Log.w("process_monitor_widget", "SU access refused!");
							}
							else {
								Log.w("process_monitor_widget", "Non-rooted device!");
							}
							root_available = false;
							su_process.kill();
							su_process = null;
							su_in = null;
						}
						else {
							checked = 0;
							root_available = true;
				
							// The probe shell has exited, so a second su process becomes the
							// long-lived command shell.
							su_process = ccc71_os.exec(su_found);
							
							su_in = su_process.getOutputStream();
							
							su_out = new BufferedReader(new InputStreamReader(su_process.getInputStream()), 2048);
							
							su_err = new BufferedReader(new InputStreamReader(su_process.getErrorStream()), 128);
							
							//write PID file
							writeSUCommand("echo $$ > " + SU_SHELL_PID_FILE + "\n");
							//enforce access to pid file: may be written with root but read by the app
							writeSUCommand("chmod 644 " + SU_SHELL_PID_FILE + "\n");
							
							if (previous_pid != null) {
								//check if process still existing
								File previousProcFile = new File("/proc/" + previous_pid);
								// The old PID is killed only while /proc still lists it.
								if (previousProcFile.exists()) {
									//kill previous process created from SU, if still existing!
									writeSUCommand("kill -9 " + previous_pid + "\n");
								}
							}
							Log.i("process_monitor_widget", "Loaded SU shell");
						}
		
					}
					else {
						Log.w("process_monitor_widget", "SU binary not found, non-rooted device!");
						root_available = false;
					}
				} catch (Exception e) {
					Log.w("process_monitor_widget", "Issue gaining SU priviledges! Please contact developper if incorrect!");
					root_available = false;
					if (su_process != null) {
						su_process.kill();
						su_process = null;
					}
				}
			}
		}
		return root_available;
	}
	
	/**
	 * OutputStream.write(int) keeps only the low eight bits of each char, so commands go out as
	 * one byte per character; nothing is flushed here.
	 */
	private static void writeSUCommand(String cmd) throws IOException {
		// write command in stdin
		int N = cmd.length();
		for (int i = 0; i < N; i++) {
			su_in.write(cmd.charAt(i));
		}
	} 
	
	/**
	 * After the command, an empty echo and the marker echo follow, and stdout is read until the
	 * marker. Example: "ls /\n" yields the listing lines, then "", then SU_SHELL_OK; the "" is
	 * removed below, so output holds just the listing.
	 */
	private void waitResults(String command, ArrayList<String> output, boolean queue) throws Exception {
		writeSUCommand(command);
		queue = this.queue;
		writeSUCommand("echo \"\"\n");
		//IMPORTANT: wait for ending return code
		writeSUCommand("echo \"" + pmw_command_runner.SU_SHELL_OK + "\"\n");
		su_in.flush();
		
		//read result and errors
		while (!this.cancel) {
			// When no line is ready, a newline is sent and the loop sleeps 100 ms; the loop ends
			// only at the marker or on cancel.
			if (!su_out.ready()) { //avoid locking (if empty or wrong command!)
				su_in.write('\n'); //force refresh if wrong command
				SystemClock.sleep(100);
			}
			else {
				String tmp = su_out.readLine();
				if (tmp.equals(pmw_command_runner.SU_SHELL_OK)) {
					break;
				}
				output.add(tmp);
			}
		}
		//clean last line
		if (output.size() != 0 && output.get(output.size() - 1).equals("")) {
			output.remove(output.size() -1);
		}
		//log errors
		while (su_err.ready()) {
			String tmp = su_err.readLine();
			output.add(tmp);
		}
	}

	/** Execute command
	 * 
	 */
	public void run() {
		this.running = true;
		try {
			String tmp;

			BufferedReader is;
			BufferedReader es;

			ArrayList<String> output = new ArrayList<String>();
			
			if (this.su) { 
				// The shell runs a line only once it ends in a newline; an empty command is left
				// unchanged.
				if (this.command.length() > 0 && this.command.charAt(this.command.length() - 1) != '\n') {
					this.command+="\n";
				}

				if (su_process == null) {
					loadShell();
				}

				if (su_process != null) {
					if (queue) {
						synchronized (su_sync) {
							waitResults(this.command, output, queue);
						}  
					}
					else {
						waitResults(this.command, output, queue);
					}
				}
				else throw new IOException("SU shell not available");
				
			} 
			else {

				// Each non-empty line is started as its own process and run to completion before
				// the next one starts.
				String [] cmds = this.command.split("\n");
				for (int i = 0; i < cmds.length; i++) {
					String cmd = cmds[i];
					if (cmd.length() == 0) {
						continue;
					}
					this.user_process = ccc71_os.exec(cmd);
					//ouput steam not used
					user_process.getOutputStream().close();
					//process result data
					is = new BufferedReader(new InputStreamReader(this.user_process.getInputStream()), 128);
					while ((tmp = is.readLine()) != null) {
						if (this.cancel) break;
						output.add(tmp);
					}

					//log errors
					es = new BufferedReader(new InputStreamReader(this.user_process.getErrorStream()), 128);
					while (es.ready()) {
						tmp = es.readLine();
						output.add(tmp);
					}

					this.user_process.waitFor();
					is.close();
					es.close();
				}
			}

			// A cancelled run leaves all_output unchanged.
			if (!this.cancel && output.size() != 0) {
				synchronized (this.all_output) {
					this.all_output.addAll(output);
				}
			}
			//Message
			if (!this.cancel && this.receiver != null) {
				Message msg = new Message();
				msg.what = 0; //success
				msg.obj = data;
				if (this.bundle) {
					//add content to message
					Bundle b = new Bundle();		        	
					// The Bundle gets the whole accumulated list, including lines from earlier
					// runs not yet cleared.
					b.putStringArrayList(pmw_command_runner.BUNDLE_OUTPUT, this.all_output);
					msg.setData(b);
				}
				//send message
				receiver.sendMessage(msg);
			}

		} catch (Exception e) {
			String message = e.getMessage(); 
			if (message != null) {
				Log.e("process_monitor_widget", "Failed to run cmd: " + message);        		
				all_output.add("Failed to run: " + message);
			}
			else {
				Log.e("process_monitor_widget", "Failed to run cmd " + this.command);        		
				all_output.add("Failed to run command");
			}
			
			//reset shell state
			if (this.su) {
				if (su_process != null) {
					su_process.kill();
					su_process = null;
				}
				su_in = null;
				su_out = null;
				su_err = null;
			}
			else {
				if (user_process != null) {
					user_process.kill();
					user_process = null;
				}
			}
			//send error message
			if (!this.cancel && this.receiver != null) {
				Message msg = new Message();
				msg.what = -1; //failing code
				msg.obj = data;
				if (this.bundle) {
					//add content to message
					Bundle b = new Bundle();		        	
					b.putStringArrayList(pmw_command_runner.BUNDLE_OUTPUT, this.all_output);
					msg.setData(b);
				}
				//send message
				receiver.sendMessage(msg);
			}
		}
		this.running = false;
	}

	/**
	 * Kills the shared shell without changing checked or root_available.
	 */
	public static void terminate_su() {
		if (su_process != null) {
			su_process.kill();
			su_process = null;
			su_in = null;
			su_out = null;
			su_err = null;
		}		
	}
}
