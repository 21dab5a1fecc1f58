package ccc71.pmw.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the phone's BOOT_COMPLETED while pmw_booter_service.updateServiceEnableState has it
 * enabled, and starts the boot-time settings service.
 */
public class pmw_booter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		pmw_booter_service.StartService(context);
	}
}
