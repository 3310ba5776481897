/*
 * Runs BarClockService through start() from the base class and steps its one-second clock with
 * tick(), which advances the main looper. Each check reads the last foreground notification,
 * whether foreground was stopped, the preferences, or views inflated from the notification and
 * widget. Preferences committed mid-run take effect in the live service without a restart.
 * Broadcasts are delivered when the looper is idled.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class BarClockServiceTest extends BarClockTestBase {
	@Test
	public void tickRebuildsTheNotificationAndTurningOffHidesIt() {
		BarClockService service = start();
		Notification first = shown();
		tick();
		Notification notification = shown();
		// Each tick builds a new Notification object instead of changing the old one.
		assertNotSame(first, notification);
		assertEquals("Bar Clock", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(DateFormat.format("dd E h:mm:ss aa", BarClockService.currentTime).toString(),
				notification.extras.getString(Notification.EXTRA_TEXT));
		// The icon name ends with the current second as two digits.
		assertEquals(String.format("sec_t_c_2_%02d", BarClockService.currentTime.getSeconds()), iconName(notification));

		prefs.edit().putBoolean("key_barclock_on", false).commit();
		// Turning key_barclock_on off drops the foreground at once, without waiting for a tick,
		// and later ticks keep it hidden.
		assertTrue(shadowOf(service).isForegroundStopped());
		tick();
		assertTrue(shadowOf(service).isForegroundStopped());

		prefs.edit().putBoolean("key_barclock_on", true).commit();
		assertFalse(shadowOf(service).isForegroundStopped());
		assertNotSame(notification, shown());
	}

	@Test
	public void iconNameFollowsTheLookAndCyclesTheSixColours() {
		prefs.edit().putString("key_barclock_text_color", "2").putString("key_barclock_back_color", "4")
				.putInt("key_barclock_font_size", 0).commit();
		start();
		assertTrue(iconName(shown()).startsWith("sec_g_r_4_"));

		prefs.edit().putBoolean("key_barclock_text_color_change", true).putBoolean("key_barclock_back_color_change", true).commit();
		// With cycling on, each tick moves both colour letters, at positions 4 and 6 of the name,
		// one step along this string and wraps at the end: g becomes c, and m becomes r.
		String cycle = "rygcbm";
		String previous = iconName(shown());
		for (int i = 0; i < 6; i++) {
			tick();
			String name = iconName(shown());
			assertEquals(cycle.charAt((cycle.indexOf(previous.charAt(6)) + 1) % 6), name.charAt(6));
			assertEquals(cycle.charAt((cycle.indexOf(previous.charAt(4)) + 1) % 6), name.charAt(4));
			previous = name;
		}
	}

	@Test
	public void lockScreenAndScreenOffHideTheClockUntilBack() {
		prefs.edit().putBoolean("key_barclock_lock_on", false).commit();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// Restricted input mode makes the keyguard report locked. With key_barclock_lock_on off,
		// the next tick hides the clock.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		BarClockService service = start();
		tick();
		assertTrue(shadowOf(service).isForegroundStopped());

		shadowOf(keyguard).setinRestrictedInputMode(false);
		// USER_PRESENT shows the clock again as soon as the broadcast is delivered, with no tick
		// needed.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service).isForegroundStopped());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isForegroundStopped());
		// While the screen is off, a tick does not bring the notification back.
		tick();
		assertTrue(shadowOf(service).isForegroundStopped());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// This broadcast is not idled, so it is delivered inside the tick's looper run, and the
		// clock shows again after that tick.
		tick();
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void notificationToggleTurnsTheClockOffAndOn() {
		prefs.edit().putBoolean("key_barclock_switch_on", true).commit();
		start();
		// key_barclock_switch_on gives the custom layout that carries the toggle image.
		assertEquals(R.layout.barclock_notibar, shown().contentView.getLayoutId());

		tapToggle();
		assertFalse(prefs.getBoolean("key_barclock_on", true));
		// apply inflates the RemoteViews into real views so the toggle's drawable can be read.
		assertEquals(R.drawable.toggle_off, imageOf(shown().contentView.apply(app, new FrameLayout(app)), R.id.imageToggle));

		tapToggle();
		assertTrue(prefs.getBoolean("key_barclock_on", false));
		assertEquals(R.drawable.toggle_on, imageOf(shown().contentView.apply(app, new FrameLayout(app)), R.id.imageToggle));
	}

	private void tapToggle() {
		// The click goes through the toggle's action in the inflated view; idling delivers what it
		// sends.
		shown().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int imageOf(View view, int id) {
		// Gives the resource id the drawable was loaded from, for comparing with R.drawable ids.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetTapFlipsTheClockItsIconAndTheService() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Registers one widget instance so its current views can be read back with getViewFor.
		int widget = shadowOf(widgets).createWidget(BarClockWidget1x1.class, R.layout.barclock_widget1x1);

		// Each ACTION_CLICK flips key_barclock_on, swaps the widget icon, and stops or starts the
		// service.
		app.sendBroadcast(new Intent("wan.util.barclock.ACTION_CLICK"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("key_barclock_on", true));
		assertEquals(R.drawable.icon_off, imageOf(shadowOf(widgets).getViewFor(widget), R.id.icon));
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		app.sendBroadcast(new Intent("wan.util.barclock.ACTION_CLICK"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("key_barclock_on", false));
		assertEquals(R.drawable.icon_on, imageOf(shadowOf(widgets).getViewFor(widget), R.id.icon));
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void shakePastTheLevelFlipsTheClockOnceWithin700Ms() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		prefs.edit().putBoolean("key_barclock_shake_on", true).commit();
		start();

		// Level 2 needs a change over 1000, that is over 20 in the summed axes.
		shake(sensors, accelerometer, 0);
		shake(sensors, accelerometer, 19);
		assertTrue(prefs.getBoolean("key_barclock_on", true));
		// From 19 to 40 is a change of 21, past 20, so the clock turns off.
		shake(sensors, accelerometer, 40);
		assertFalse(prefs.getBoolean("key_barclock_on", true));
		// The jump back to 0 is bigger still, but no time passes between events, so it falls
		// within the 700 ms and the clock is not flipped again.
		shake(sensors, accelerometer, 0);
		assertFalse(prefs.getBoolean("key_barclock_on", true));
	}

	private static void shake(SensorManager sensors, Sensor accelerometer, float x) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).setTimestamp(1).build());
	}

	@Test
	public void serviceDestroyedWhileEnabledIsRestartedWhenRestartIsOn() {
		start();
		// A destroy while enabled sends the restart broadcast; idling delivers it to
		// BarClockRestartReceiver, which starts the service.
		serviceController.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		prefs.edit().putBoolean("key_barclock_restart_on", false).commit();
		start();
		serviceController.destroy();
		// Already destroyed, so tearDown must not destroy it again.
		serviceController = null;
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
