/*
 * From API 9, preference edits are saved with apply, which writes to disk asynchronously.
 * Executability comes from File.canExecute instead of always being false.
 */
package ccc71.utils.android;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import java.io.File;

@TargetApi(9)
public class ccc71_level9_gingerbread  extends ccc71_level7 {
	
	public void commitEditorChanges(SharedPreferences.Editor edt) {
		edt.apply();
	}
	
	public boolean canExecute(File file) {
		return file.canExecute();
	}
}
