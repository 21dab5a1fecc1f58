package ccc71.pmw.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service, as far as the boot service needs it: started, and whether it runs.
 * Starting, it registers the backup schedule, which pmw_booter_service leaves to it.
 */
public class pmw_service extends Service {
	private static boolean running = false;

	public static void StartService(Context c) {
		c.getApplicationContext().startService(new Intent(c, pmw_service.class));
	}

	public static boolean service_ok(Context c) {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		pmw_backup_scheduler.registerScheduler(this);
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
