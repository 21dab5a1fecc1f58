package ccc71.pmw.control;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ccc71.pmw.data.db.pmw_db_helper;

import java.io.File;

public class pmw_sysctl_control extends pmw_boot_control {

	private Context context;
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	
	public static boolean supportedSysCtl = false;
	
	public pmw_sysctl_control(Context ctx) {
		context = ctx;
		checkSysCtlSupport();
	}
	
	/**
	 * Searches each PATH directory for a sysctl binary. The flag is static, and once it is true
	 * the search is skipped.
	 */
	public static void checkSysCtlSupport() {
		if (!supportedSysCtl) {
			String[] paths = System.getenv("PATH").split(":");
			for (int i=0, I=paths.length; i<I; i++) {
				File sysctlFile = new File(paths[i] + "/sysctl");
				if (sysctlFile.exists()) {
					supportedSysCtl = true;
					break;
				}
			}
		}
	}
 
	/**
	 * Builds the boot script that applies the sysctl values stored in the database.
	 * 
	 * @return A string with the script, ready to write to the system files.
	 */
	@Override
	protected String createScript() {
		try {
			
			StringBuilder sb = new StringBuilder();
			sb.append(shCommand);
			//add the sysctl values from the DB to the setup script
			pmw_db_helper DBHelper = new pmw_db_helper(context);
			SQLiteDatabase db = DBHelper.getReadableDatabase();
			// Each row becomes one line. For example, name vm.swappiness with value 60 gives
			// sysctl -w vm.swappiness="60".
			Cursor c = db.query("sysctl_values", 
					new String[] { 
							KEY_NAME, 
							KEY_VALUE}, 
					null, null, null, null, null);
			// A null cursor or an empty table yields a script holding only the shCommand prefix.
			if (c != null) {
				while (c.moveToNext()) {
					sb.append("sysctl -w " + 
									  c.getString(c.getColumnIndex(KEY_NAME)) + 
									  "=\"" + 
									  c.getString(c.getColumnIndex(KEY_VALUE)) + "\"\n");
				}
				c.close();
			}
			db.close();
			
			return sb.toString();
		}
		catch (Exception e) {
			// On any database error the result is null, not a partial script.
			Log.e("process_monitor_widget", "Failed to read source script: " + e);
		}		
		return null;
	}

	@Override
	protected String getFileScript() {
		return "/system/etc/init.d/99pmwsysctl";
	}
}
