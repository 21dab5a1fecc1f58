/*
 * Shows a cancelable dialog with a two-column grid of one directory's entries; tapping a directory
 * moves into it, and tapping a file passes it to the event handler and closes the dialog. A direct
 * listing uses File.listFiles and sorts by name, with directories before files. A root listing
 * runs ls -l in a shared su shell on a background thread and posts the raw lines to
 * browserHandler, which parses them into File objects. If the shell fails, the dialog turns root
 * browsing off and lists the same directory directly. The shell process and its streams are
 * static, shared by every dialog and guarded by the class lock.
 */
package ccc71.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ccc71_browse extends Dialog implements AdapterView.OnItemClickListener {
	private File mCurrentDir;
	private ArrayList<File> mFiles;
	private GridView mGrid;
	
	private Context context = null;
	/**
	 * Controls the parent entry in both modes, but directory entries only in the direct listing.
	 */
	private boolean showDirectories = true;
	private boolean directoryOnly = false;
	/**
	 * Once cleared after a shell failure or a "Failed" reply, this dialog stays on direct listing.
	 */
	private boolean useRootBrowsing = false;
	private String dialogTitle = null;
	private ccc71_browser_events browserEvents = null;
	private String initialDirectory = null;
	
	public ccc71_browse(Context ctx, String title, String initial_directory, boolean only_directory, boolean use_root, ccc71_browser_events eventHandler) {
		super(ctx);
		mFiles = new ArrayList<File>();
		this.context = ctx;
		this.dialogTitle = title;
		this.directoryOnly = only_directory;
		this.browserEvents = eventHandler;
		this.initialDirectory = initial_directory;
		this.useRootBrowsing = use_root;
		initDialog();
	}
		
	public void setShowDirectories(boolean show) {
		showDirectories = show;
		// Rebuilding the dialog relists from the initial directory, not from the directory being
		// shown.
		initDialog();
	}

	private void initDialog() {
		setTitle(dialogTitle);
		setCancelable(true);
		
		mGrid = new GridView(context);
		mGrid.setNumColumns(2);		
		mGrid.setOnItemClickListener(this);
		setContentView(mGrid);
		if (initialDirectory==null) browseTo(new File("/")); else browseTo(new File(initialDirectory));
	}	
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the position (see getItemId), so it indexes mFiles directly.
		File file = mFiles.get((int)id);
		if (file.isDirectory()) {
			try {
				browseTo(file);
			} catch (Exception e) {
				if (initialDirectory==null) browseTo(new File("/")); else browseTo(new File(initialDirectory));
			}
		} else {
			// browserEvents must be non-null here and in IconAdapter.
			browserEvents.onSelected(file);
			dismiss();
		}
	}
	
	/**
	 * Browse to a new location
	 * @param location Location to browse to
	 */
	private synchronized void browseTo(final File location) {
		mCurrentDir = location;
		mFiles.clear();
		// The second title line is the directory name, or its path when the name is empty, as for
		// "/".
		setTitle(dialogTitle+"\n"+((mCurrentDir.getName().compareTo("") == 0)?mCurrentDir.getPath():mCurrentDir.getName()));
				
		if (useRootBrowsing) {
			// Shell reads block, so they run on a low-priority thread and not on the UI thread.
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					// One listing at a time, since every dialog shares the shell.
					synchronized (ccc71_browse.class) {
						// The shell is started once and reused across listings and dialogs until a
						// failure destroys it.
						if (su_process == null) {
							loadShell();
						}
						try {
							// quote the path so the shell treats it as a single argument
							String quotedPath = "'" + mCurrentDir.getAbsolutePath().replace("'", "'\\''") + "'";
							// The shell stays open, so readLine never reaches end of stream after
							// a listing; the echoed OK marks where this listing ends. ls -l lines
							// begin with mode letters, so no entry line starts with OK.
							su_in.write("ls -l "+quotedPath+"\necho \"OK\"\n");
							su_in.flush();
							//read output
							ArrayList<String> output = new ArrayList<String>();
							while (true) {
								String tmp = su_out.readLine();
								if (tmp == null || tmp.startsWith("OK"))
									break;
								output.add(tmp);
							}
							Message msg=new Message();
							msg.obj=output;
							// mFiles and the grid are touched only by the handler's thread, so the
							// lines are handed over instead of parsed here.
							browserHandler.sendMessage(msg);						
						} catch (Exception e) {
							//stop using su
							if (su_process!=null) {
								// Dropping the process makes the next root listing start a new
								// shell, while this dialog relists the same directory directly
								// through the handler.
								su_process.destroy();
							}
							su_process = null;
							useRootBrowsing = false;
							browserHandler.post( new Runnable() {
								public void run () {
									browseTo(location);
								}
							});
						
						}
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		} else {
			// The parent goes first so that position 0 holds it; IconAdapter shows it as "..".
			if (location.getParentFile()!=null && showDirectories)
				mFiles.add(mCurrentDir.getParentFile());
			int N;
			int pos;
			ArrayList<File> tmpFiles = new ArrayList<File>();
			File []files = mCurrentDir.listFiles();
			if (showDirectories) {
				if (files!=null) {
					for (File file : files) {
						if (file.isDirectory()) {
							N = tmpFiles.size();
							// Insertion sort: the entry goes before the first one whose name
							// compares greater. Inserting b into [a, c] puts it at position 1.
							// String.compareTo is case-sensitive, so uppercase names sort before
							// lowercase.
							for (pos = 0; pos<N; pos++) {
								if (tmpFiles.get(pos).getName().compareTo(file.getName())>0) {
									tmpFiles.add(pos, file);
									break; 
								}
							}
							// If the loop did not insert the entry, it is appended at the end.
							if (!tmpFiles.contains(file))
								tmpFiles.add(file);
						}
					}
				}
				mFiles.addAll(tmpFiles);
			}
			// Files come after all directories, sorted the same way in their own group.
			if (!directoryOnly) {
				// The directory entries were already copied into mFiles, so the same list is
				// reused for files.
				tmpFiles.clear();
				if (files!=null) {
					for (File file : files) {
						if (!file.isDirectory()) {
							N = tmpFiles.size();
							for (pos = 0; pos<N; pos++) {
								if (tmpFiles.get(pos).getName().compareTo(file.getName())>0) {
									tmpFiles.add(pos, file);
									break; 
								}
							}
							if (!tmpFiles.contains(file))
								tmpFiles.add(file);
						}
					}
				}
				mFiles.addAll(tmpFiles);
			}
			
			if (mGrid!=null)
				mGrid.setAdapter(new IconAdapter());
		}
	}
	
	private Handler browserHandler = new Handler() { 
		@Override
		public void handleMessage(Message message) { 
			// obj holds the raw ls -l lines that the listing thread collected.
			ArrayList<String> output = (ArrayList<String>)message.obj;
			// Only the latest listing is kept.
			mFiles.clear();
			if (mCurrentDir.getParentFile()!=null && showDirectories)
				mFiles.add(mCurrentDir.getParentFile());
			if (output!=null) {
				int N = output.size();
				// A single line containing "Failed" is taken as the shell being unable to list, so
				// the directory is listed directly.
				if (N==1 && output.get(0).contains("Failed")) {
					//reset root browsing
					useRootBrowsing = false;
					browseTo(mCurrentDir);
					return;
				}
				
				ArrayList<File> directories = new ArrayList<File>();
				ArrayList<File> files = new ArrayList<File>();
				
				String currentPath = mCurrentDir.getAbsolutePath();
				for (int i = 0; i< N; i++) {
					String line = output.get(i);
					// A link's line ends "name -> target", so the target is cut off to leave the name
					// last.
					if (line!=null && line.startsWith("l") && line.indexOf(" -> ")!=-1)
						line = line.substring(0, line.indexOf(" -> "));
					if (line!=null) {
						// Splits on runs of spaces. The length check skips short lines: "total 24"
						// gives two tokens.
						String []data = line.split(" +");
						if (data.length>2) {
							char type = data[0].charAt(0);
							// A name without spaces is the last token.
							File f = new File(currentPath+"/"+data[data.length-1]);
							if (!f.exists()) {
								//try to resolve spaces by appending names
								int last = data.length-2;
								String name = data[data.length-1];
								while (last>0) {
									name = data[last]+" "+name;;
									File tmpf = new File(currentPath+"/"+name);
									if (tmpf.exists()) {
										f=tmpf;
										break;
									}
									last--;
								}
							}
							
							// The first mode letter sets the group: d is a directory, l follows
							// the link through isDirectory, and anything else is a file. Root
							// listings keep ls order inside each group.
							if (type=='d') {
								directories.add(f);
							} else if (type == 'l') {
								if (f.isDirectory()) {
									directories.add(f);
								} else {
									files.add(f);
								}
							} else {
								files.add(f);
							}
						}
					}
				}
				int dirN = directories.size();
				for (int i=0; i<dirN; i++) {
					mFiles.add(directories.get(i));
				}
				int fileN = files.size();
				for (int i=0; i<fileN; i++) {
					mFiles.add(files.get(i));
				}		
				if (mGrid!=null)
					mGrid.setAdapter(new IconAdapter());
			}
		}
	};	
	
	//root shell
	private static Process su_process = null;
	private static BufferedWriter su_in = null;
	private static BufferedReader su_out = null;
	
	/**
	 * Starts su and wraps its stdin and stdout in 128-character buffers; on failure any started
	 * process is destroyed and the field cleared.
	 */
	private static void loadShell() {
		Log.i("process_monitor_widget", "Loading browser shell...");
		try {
			su_process = Runtime.getRuntime().exec("su");
			su_in = new BufferedWriter(new OutputStreamWriter(su_process.getOutputStream()),128);
			su_out = new BufferedReader(new InputStreamReader(su_process.getInputStream()),128);
		} catch (Exception e) {
			if (su_process!=null) {
				su_process.destroy();
				su_process = null;
			}
		}
	}
		
	/**
	 * Internal adapter class for file icons
	 */
    private class IconAdapter extends BaseAdapter { 
		public int getCount() { 
			return mFiles.size(); 
		} 

		public Object getItem(int position) { 
			return mFiles.get(position); 
		} 

		public long getItemId(int position) { 
			return position; 
		} 

		public View getView(int position, View convertView, ViewGroup parent) {
			File currentFile = mFiles.get(position);
			int theIcon = browserEvents.getIcon(currentFile);
			String name = currentFile.getName();
			// Entry 0 is shown as ".." when it is not a child of the current directory. At
			// /sdcard/a the entry /sdcard has parent /, which differs, so it becomes "..". At / no
			// parent entry is added, and /system keeps its own name.
			if (position==0) {
				if (currentFile.getParentFile()==null || 
				 currentFile.getParentFile().getAbsolutePath().compareTo(mCurrentDir.getAbsolutePath())!=0) {
					//need `..`
					theIcon = browserEvents.getIcon(null);
					name = "..";
				}
			}
			
			// A recycled view is assumed to be a ccc71_browser_item made by this adapter, and it
			// is updated in place.
			if (convertView==null) {
				return new ccc71_browser_item(context, theIcon, name);
			} else {
				ccc71_browser_item bi = (ccc71_browser_item)convertView;
				bi.setIconResId(theIcon);
				bi.setFileName(name);
				return bi;
			}
		} 
	}
}
