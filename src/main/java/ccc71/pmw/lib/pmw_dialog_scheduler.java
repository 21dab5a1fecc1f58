package ccc71.pmw.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TimePicker;

import ccc71.pmw.data.pmw_backup_schedule;

/**
 * Edits the backup schedule: the day (never, every day or a day of the week) and the time. OK
 * saves it in the settings and sets the alarm for it.
 */
public class pmw_dialog_scheduler extends Dialog {
	public pmw_dialog_scheduler(final Activity activity) {
		super(activity);
		setContentView(R.layout.pmw_dialog_scheduler);
		setTitle(R.string.title_backup_schedule);
		final pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(activity);
		final Spinner day = (Spinner) findViewById(R.id.schedule_day);
		final TimePicker time = (TimePicker) findViewById(R.id.schedule_time);
		// array_schedule_days: never, every day, then Sunday to Saturday
		day.setSelection(pbs.day + 1);
		time.setIs24HourView(true);
		time.setCurrentHour(pbs.hour);
		time.setCurrentMinute(pbs.minute);
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pbs.day = day.getSelectedItemPosition() - 1;
				pbs.hour = time.getCurrentHour();
				pbs.minute = time.getCurrentMinute();
				pmw_settings.setBackupSchedule(activity, pbs);
				pmw_backup_scheduler.registerScheduler(activity);
				dismiss();
			}
		});
	}
}
