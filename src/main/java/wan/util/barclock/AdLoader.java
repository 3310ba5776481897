/*
 * Runnable that, on every run, casts its context to BarClockConfigActivity and asks that screen to
 * show an ad.
 */
package wan.util.barclock;

import android.content.Context;

/**
 * The settings screen's ad refresh task.
 */
public class AdLoader implements Runnable {
	private final Context context;

	/**
	 * context is the BarClockConfigActivity that shows the ad.
	 */
	public AdLoader(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		((BarClockConfigActivity) context).showAd();
	}
}
