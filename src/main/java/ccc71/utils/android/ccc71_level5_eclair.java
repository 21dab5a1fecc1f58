package ccc71.utils.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

@TargetApi(5)
public class ccc71_level5_eclair extends ccc71_level4_froyo {

	/**
	 * Total PSS of each pid in kB, through ActivityManager (API 5).
	 */
	public int[] getProcessMemoryInfo(Context context, int[] pids) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] mis = am.getProcessMemoryInfo(pids);
		int[] result = new int[pids.length];
		for (int i = 0; i < result.length && mis != null && i < mis.length; i++)
			result[i] = mis[i].getTotalPss();
		return result;
	}

	public int getProcessMemoryInfo(Context context, int pid) {
		return getProcessMemoryInfo(context, new int[] { pid })[0];
	}

	/**
	 * The service flags themselves: started, foreground, system and persistent.
	 */
	public int get_flags(ActivityManager.RunningServiceInfo rsi) {
		return rsi.flags;
	}
}
