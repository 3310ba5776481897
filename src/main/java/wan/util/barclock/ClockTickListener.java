/*
 * Runnable that, on every run, casts its context to BarClockService and calls
 * updateForegroundState; any other context throws ClassCastException.
 */
package wan.util.barclock;

import android.content.Context;

/**
 * The clock service's per-second task: each tick rebuilds the notification.
 */
public class ClockTickListener implements Runnable {
	private final Context context;

	/**
	 * context is the BarClockService that runs the clock.
	 */
	public ClockTickListener(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		((BarClockService) context).updateForegroundState();
	}
}
