/*
 * Each test class extends this base to share the Robolectric runner, the application and its
 * default preferences. open() and start() keep their controllers, so shown() and tearDown() can
 * reach the live screen and service. tearDown destroys whatever is still alive. It also nulls
 * three static preference fields of BarClockConfigActivity, which would otherwise carry a
 * destroyed screen's preferences into the next test.
 */
package wan.util.barclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app's screen and service as the system would, and clears what they leave in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class BarClockTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ActivityController<BarClockConfigActivity> activityController;
	ServiceController<BarClockService> serviceController;

	BarClockConfigActivity open() {
		// setup runs the whole launch, create through resume and visible, so listeners and the ad
		// timer are live on return.
		activityController = Robolectric.buildActivity(BarClockConfigActivity.class).setup();
		return activityController.get();
	}

	BarClockService start() {
		// Creates the service, then delivers one start with flags 0 and start id 1.
		serviceController = Robolectric.buildService(BarClockService.class).create().startCommand(0, 1);
		return serviceController.get();
	}

	Notification shown() {
		// Reads through serviceController, so start() must have run first.
		return shadowOf(serviceController.get()).getLastForegroundNotification();
	}

	String iconName(Notification notification) {
		// Gives the icon's resource entry name, which the service tests compare as text.
		return app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
	}

	static void tick() {
		// One second of looper time runs the clock's per-second work once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** What the framework does when the user sets a preference: ask its listener, then store. */
	static void change(Preference preference, Object value) {
		// The value is stored only when the listener accepts it. Only a ListPreference with a
		// String or a CheckBoxPreference with a Boolean is handled; anything else fails its cast.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference)
				((ListPreference) preference).setValue((String) value);
			else
				((CheckBoxPreference) preference).setChecked((Boolean) value);
		}
	}

	@After
	public void tearDown() {
		if (activityController != null)
			activityController.pause().stop().destroy();
		if (serviceController != null)
			serviceController.destroy();
		BarClockConfigActivity.barClockOnPreference = null;
		BarClockConfigActivity.syncOnPreference = null;
		BarClockConfigActivity.adjustSecondPreference = null;
	}
}
