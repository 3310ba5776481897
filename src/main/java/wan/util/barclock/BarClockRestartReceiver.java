/*
 * Reads key_barclock_restart_on from the default preferences, treating a missing key as on. It
 * starts BarClockService only when the setting is on; otherwise the broadcast is dropped.
 */
package wan.util.barclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the BarClockRestartEvent that BarClockService sends while it is destroyed enabled, and
 * starts the service again when key_barclock_restart_on is on.
 */
public class BarClockRestartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_barclock_restart_on", true))
			context.startService(new Intent(context, BarClockService.class));
	}
}
