package ccc71.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a file and/or a text to the app the user picks.
 */
public class ccc71_share {
	public void shareData(Activity activity, Uri uri, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(uri != null ? "application/zip" : "text/plain");
		if (uri != null)
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
