package ccc71.pmw.data;

import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;

/**
 * The phone's start time, up time and deep sleep, from the system clocks: deep sleep is the
 * time since boot that the up-time clock did not count.
 */
public class pmw_system_details {
	public String getStartTimeString() {
		return DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
	}

	/** Milliseconds since boot. */
	public long getUpTime() {
		return SystemClock.elapsedRealtime();
	}

	/** Milliseconds asleep since boot. */
	public long getDeepSleep() {
		return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
	}
}
