package ccc71.pmw.data;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * When the apps are backed up: day -1 never, 0 every day, 1..7 once a week on that
 * Calendar.DAY_OF_WEEK (1 Sunday), at hour:minute. Its text form is "day_hour_minute".
 */
public class pmw_backup_schedule {
	public int day = -1;
	public int hour = 3;
	public int minute = 0;

	public pmw_backup_schedule() {
	}

	public pmw_backup_schedule(String input) {
		try {
			String[] values = input.split("_");
			day = Integer.parseInt(values[0]);
			hour = Integer.parseInt(values[1]);
			minute = Integer.parseInt(values[2]);
		} catch (Exception e) {
			day = -1;
		}
	}

	@Override
	public String toString() {
		return day + "_" + hour + "_" + minute;
	}

	public boolean isDisabled() {
		return day < 0;
	}

	/**
	 * The first scheduled time after now, in ms since 1970.
	 */
	public long nextSchedule(long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (day > 0)
			c.add(Calendar.DAY_OF_MONTH, (day - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		if (c.getTimeInMillis() <= now)
			c.add(Calendar.DAY_OF_MONTH, day > 0 ? 7 : 1);
		return c.getTimeInMillis();
	}

	public String nextScheduleString() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(nextSchedule(System.currentTimeMillis())));
	}
}
