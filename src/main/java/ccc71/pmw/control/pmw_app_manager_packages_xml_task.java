/*
 * Unfreezes a package by editing packages.xml as root. It copies the system file into the app data
 * directory, rewrites the package's enabled attribute into a local .new copy and copies that back
 * over the original, and over the _bis file when one exists. The write-back happens only after a
 * size check passes. doInBackground hands its result to the UI thread through publishProgress,
 * where onProgressUpdate shows a toast and forwards msg to next_handler.
 */
package ccc71.pmw.control;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

//Background task to enable the given package name in the packages.xml configuration file
class pmw_app_manager_packages_xml_task extends AsyncTask<Void,Integer,Void> {
	private final pmw_am_msg msg;
	
	pmw_app_manager_packages_xml_task(pmw_am_msg msg) {
		this.msg = msg;
	}
	
	protected Void doInBackground(Void... params) {						
		//find out where the cp binary is
		String cp = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp");
		
		String destFile = 
			ccc71_levels.newInstance().getDataDir(pmw_app_manager.parentActivity)+"/"+pmw_app_manager.PACKAGE_XML;
		
		String origFile_bis = "/data/system/" + pmw_app_manager.PACKAGE_XML_BIS;
		String origFile = "/data/system/" + pmw_app_manager.PACKAGE_XML;
		
		File origFileBisFile = new File(origFile_bis);
		
		try {					
			//copy the original file locally and read its owner
			StringBuilder sb = new StringBuilder();
			
			String uid = null;
			String gid = null;
			// The copy is made readable with chmod 644 so this process can parse it, and ls -l on
			// the original supplies its owner and group for the later chown calls.
			sb.append(cp + " -f " +  origFile + " " + destFile + "\n");
			sb.append("chmod 644 " + destFile + "\n");
			sb.append("ls -l " + origFile + "\n");
			
			pmw_command_runner cr_ls = new pmw_command_runner(sb.toString(),null,true,null,false,true);
			ArrayList<String> output = cr_ls.getOutput();
					
			if (output.size() > 0) {
				String line = output.get(0);
				// In an ls -l line the third and fourth space-separated fields are owner and
				// group. For example, "-rw-rw---- system system 1234 ..." gives uid and gid
				// "system". With fewer than four fields both stay null and chown is skipped.
				String[] splitted_line = line.split(" +");
				if (splitted_line.length>3) {
					uid = splitted_line[2];
					gid = splitted_line[3];
					Log.d("process_monitor_widget","Got UID="+uid+" GID="+gid);
				}
			}
			
			//then open the local copy
			BufferedReader in_file = new BufferedReader(new FileReader(destFile),8096);					
			BufferedWriter out_file = new BufferedWriter(new FileWriter(destFile+".new"),8096);
			
			boolean enabled_ok = false;
			int size_shift = 0;
			//read lines and modify the one matching the desired package
			String buffer;
			while ((buffer = in_file.readLine()) != null) {
				// Only a line starting with the exact tag plus a trailing space matches, so a
				// package whose name merely begins with this one is not edited.
				if (buffer.startsWith("<package name=\""+msg.appInfo.packageName+"\" ")) {
					if(buffer.contains("enabled=\"2\"") ||
							buffer.contains("enabled=\"3\"") ||
							buffer.contains("enabled=\"false\"")) {
						//found the enabled flag
						enabled_ok = true;
						// size_shift accumulates how much the edited line's length changed. For
						// example, enabled="false" becoming enabled="true" gives -1, and "2" or
						// "3" becoming "1" gives 0.
						size_shift -= buffer.length();
						buffer = buffer
							.replace("enabled=\"false\"", "enabled=\"true\"")
							.replace("enabled=\"2\"", "enabled=\"1\"")
							.replace("enabled=\"3\"", "enabled=\"1\"");
						size_shift += buffer.length();
					}
				}
				
				// Every line is written with a \n ending, so the size check below matches only if
				// the original uses \n endings on every line, including the last.
				out_file.write(buffer+"\n");
			}
			
			in_file.close();
			out_file.close();
			
			File oFile = new File(origFile);
			File nFile = new File(destFile+".new");
			
			//final check that file size only changed by the edited line
			if (oFile.length() == nFile.length()-size_shift) {
				//replace the original files with the modified version
				sb.delete(0,sb.length());
				// When no disabled flag was found, only the cleanup commands below are run.
				if (enabled_ok) {							
					if (origFileBisFile.exists()) {
						// Each target is first written under a .xml name beside it and chowned,
						// then copied over the target, and the intermediate file is removed.
						sb.append(cp + " -f " +  destFile+".new"+ " " + origFile_bis+".xml\n");
						if (uid!=null&&gid!=null) {
							sb.append("chown "+uid+":"+gid+" "+origFile_bis+".xml\n");
						}
						
						sb.append(cp +" -f " +  origFile_bis+".xml" + " " + origFile_bis+"\n");
						if (uid!=null&&gid!=null) {
							sb.append("chown "+uid+":"+gid+" "+origFile_bis+"\n");
						}
						
						sb.append("rm "+origFile_bis+".xml\n");
					}
					
					
					sb.append(cp + " -f " +  destFile+".new"+ " " + origFile+".xml\n");
					if (uid!=null&&gid!=null) {
						sb.append("chown "+uid+":"+gid+" "+origFile+".xml\n");
					}
					
					sb.append(cp + " -f " + origFile+".xml" + " " + origFile+"\n");
					if (uid!=null&&gid!=null) {
						sb.append("chown "+uid+":"+gid+" "+origFile+"\n");
					}
					
					sb.append("rm "+origFile+".xml\n");
				} 
			} else {
				Log.w("process_monitor_widget","Bad size: "+oFile.length()+" = "+nFile.length()+" + "+size_shift);
				// nothing is written back, so the package stays frozen
				enabled_ok = false;
			}
			
			// The local copy and .new file are removed on both the success and size-mismatch
			// paths.
			sb.append("rm "+destFile+"\n");
			sb.append("rm "+destFile+".new\n");
			
			new pmw_command_runner(sb.toString(),null,true,null,false,true);
			
			//report to UI thread
			publishProgress(enabled_ok?1:0);
		} catch (Exception e) {
			Log.e("process_monitor_widget","Failed to edit packages.xml file",e);
			//report to UI thread
			publishProgress(0);
		}
		
		return null;
	}
	
	//report the result to the user and to the next handler
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// Both branches set msg.success and forward msg, so next_handler hears back once per task.
		if (values[0] == 0) {
			msg.success = false;
			Toast toast = Toast.makeText
				(pmw_app_manager.parentActivity, 
				pmw_app_manager.parentActivity.getString(R.string.text_boiled_ko), Toast.LENGTH_SHORT);
			toast.show();
	
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			} 
		} else {
			msg.success = true;
			Toast toast = Toast.makeText
				(pmw_app_manager.parentActivity, 
				pmw_app_manager.parentActivity.getString(R.string.text_boiled_ok_reset), Toast.LENGTH_SHORT);
			toast.show();

			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			} 
		}
	}
}
