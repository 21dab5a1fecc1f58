package ccc71.pmw.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the screens. Started from a launcher's shortcut picker (ACTION_CREATE_SHORTCUT), it
 * returns the screen's shortcut and finishes, so screens check isFinishing() after onCreate.
 */
public class pmw_activity extends Activity {
	protected int getShortcutName() {
		return R.string.app_name;
	}

	protected int getShortcutIcon() {
		return R.drawable.icon;
	}

	protected Intent getShortCutIntent() {
		return new Intent(this, getClass());
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			Intent shortcut = new Intent();
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortCutIntent());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(getShortcutName()));
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, getShortcutIcon()));
			setResult(RESULT_OK, shortcut);
			finish();
		}
	}
}
