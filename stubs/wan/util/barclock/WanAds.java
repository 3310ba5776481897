/*
 * The constructor ignores the activity passed in.
 */
package wan.util.barclock;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt here: it contacts nothing and shows no ad. It
 * only counts the requests to show and notes its release.
 */
public class WanAds {
	int shows = 0;
	boolean destroyed = false;

	public WanAds(Activity activity) {
	}

	public void showAds(Context context) {
		shows++;
	}

	public void destroy() {
		destroyed = true;
	}
}
