package ccc71.pmw.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's recording service, as far as the boot service needs it: started at boot.
 */
public class pmw_recorder_service extends Service {

	public static void StartService(Context c) {
		c.getApplicationContext().startService(new Intent(c, pmw_recorder_service.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
