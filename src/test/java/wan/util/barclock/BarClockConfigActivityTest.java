/*
 * Drives BarClockConfigActivity under Robolectric through open() from BarClockTestBase. Each test
 * writes the preferences it needs, opens the screen, and acts by calling the preference listeners
 * directly through click or change. It then reads the shadows for what resulted: summaries, theme,
 * locale, the RUN counter, started services and activities, dialogs, toasts and ad shows. Timed
 * behaviour is checked by advancing the main looper's clock instead of waiting.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.text.format.DateFormat;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BarClockConfigActivityTest extends BarClockTestBase {
	/**
	 * Gives null for no summary so it can be compared with assertNull, and a String so it compares
	 * equal to literals whatever CharSequence the summary is.
	 */
	private static String summary(BarClockConfigActivity activity, String key) {
		CharSequence summary = activity.findPreference(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	/**
	 * Calls the registered click listener as a tap would; a preference without one throws
	 * NullPointerException.
	 */
	private static void click(BarClockConfigActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Consumes the intent: each call returns the next activity start recorded by the shadow, or
	 * null when none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensWithTheDefaultsCountsTheRunAndStartsTheService() {
		BarClockConfigActivity activity = open();
		assertEquals(R.style.MyWhiteTheme, (int) shadowOf(activity).callGetThemeResId());
		assertEquals("Cyan", summary(activity, "key_barclock_text_color"));
		assertEquals("Transparent", summary(activity, "key_barclock_back_color"));
		assertEquals("White", summary(activity, "key_barclock_theme"));
		assertEquals("Device language", summary(activity, "config_language_type"));
		assertEquals("Every 6 hours", summary(activity, "key_auto_sync_interval"));
		assertEquals(2, prefs.getInt("RUN", 0));
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric's device has no accelerometer.
		assertNull(activity.findPreference("key_barclock_shake_on"));
	}

	@Test
	public void opensInTheSavedThemeAndLanguageAndStartsNoServiceWhenAllSwitchesAreOff() {
		// Theme "1" and language "8" are the black theme and French, as the asserts below show.
		// key_barclock_on off leaves the service unstarted.
		prefs.edit().putString("key_barclock_theme", "1").putString("config_language_type", "8")
				.putBoolean("key_barclock_on", false).putInt("RUN", 5).commit();
		// Once the device reports an accelerometer, the shake preferences exist, unlike in the
		// test above.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		BarClockConfigActivity activity = open();
		assertEquals(R.style.MyBlackTheme, (int) shadowOf(activity).callGetThemeResId());
		assertEquals("French", summary(activity, "config_language_type"));
		// The language setting reaches the process-wide default Locale, not only this screen.
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals("Normal", summary(activity, "key_barclock_shake_level"));
		assertEquals(6, prefs.getInt("RUN", 0));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void colourCyclingDisablesTheFixedColourList() {
		// Stored before opening, so the back colour list must start disabled; the text colour
		// switch is then flipped through its listener.
		prefs.edit().putBoolean("key_barclock_back_color_change", true).commit();
		BarClockConfigActivity activity = open();
		assertFalse(activity.findPreference("key_barclock_back_color").isEnabled());
		change(activity.findPreference("key_barclock_text_color_change"), true);
		assertFalse(activity.findPreference("key_barclock_text_color").isEnabled());
		change(activity.findPreference("key_barclock_text_color_change"), false);
		assertTrue(activity.findPreference("key_barclock_text_color").isEnabled());
	}

	@Test
	public void themeAndLanguageChangesRecreateTheScreen() {
		change(open().findPreference("key_barclock_theme"), "1");
		// The recreation runs on the main looper, so the screen is read again through the
		// controller after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.style.MyBlackTheme, (int) shadowOf(activityController.get()).callGetThemeResId());

		// Drops the start recorded by the first open, so getNextStartedService below sees only the
		// restart caused by the language change.
		shadowOf(app).clearStartedServices();
		change(activityController.get().findPreference("config_language_type"), "2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Korean", summary(activityController.get(), "config_language_type"));
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(BarClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The deprecated Date constructor counts years from 1900 and months from 0; only the time
		// 15:04:05 matters to the asserts.
		BarClockService.currentTime = new Date(126, 11, 15, 15, 4, 5);
		assertEquals(DateFormat.format("M/d(E) aa h:mm:ss", BarClockService.currentTime).toString(),
				BarClockService.formatClock(app, 0));
		// Format 2 shows the hour as 3, not 15, so it is a 12-hour clock.
		assertTrue(BarClockService.formatClock(app, 2).endsWith(" 3:04:05"));
	}

	@Test
	public void mailChooserCarriesSubjectMessageAndDeviceDetails() {
		click(open(), "config_etc_email");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(app.getString(R.string.str_config_etc_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The device details follow the message string directly, starting with the package line.
		assertTrue(text.contains(app.getString(R.string.str_config_etc_email_message) + "Package : wan.util.barclock\n"));
		assertTrue(text.contains("App Version : 1.0\nAndroid Version : "));
		assertTrue(text.contains("\nDevice : ") && text.contains("\nScreen Size : "));
	}

	@Test
	public void shareChooserCarriesTheStoreLink() {
		click(open(), "config_etc_share");
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("[Bar Clock]\n" + app.getString(R.string.str_config_etc_google_url) + "\n"
				+ app.getString(R.string.str_config_etc_share_message), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeLinksFallBackToTheWebAndCountARun() {
		BarClockConfigActivity activity = open();
		click(activity, "config_etc_rate");
		// Each store link opened adds one to RUN: 2 after opening, 3 here, 4 below.
		assertEquals(Uri.parse(app.getString(R.string.str_config_etc_market_url)), nextStarted().getData());
		assertEquals(3, prefs.getInt("RUN", 0));

		// Where no app takes the market link, the web page opens instead.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.str_config_etc_google_other_url)));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(activity, "config_etc_other");
		assertEquals(web.getData(), nextStarted().getData());
		assertEquals(4, prefs.getInt("RUN", 0));
	}

	@Test
	public void tenthRunAsksForARatingUntilItIsDone() {
		prefs.edit().putInt("RUN", 9).commit();
		open();
		// The positive button postpones the request: RUN goes back to 5, so the dialog comes again
		// after later runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs.getInt("RUN", 0));
		// Each round closes its screen before open() replaces the controller, so no two screens
		// are alive at once.
		activityController.pause().stop().destroy();

		prefs.edit().putInt("RUN", 9).commit();
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The neutral button sets RATING_DONE, and the third round shows that a later tenth run
		// then asks nothing.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("RATING_DONE", false));
		activityController.pause().stop().destroy();

		// Clears the last recorded dialog, so the null check below can only see one shown by this
		// open.
		ShadowAlertDialog.reset();
		prefs.edit().putInt("RUN", 9).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineTenthRunPostponesTheRatingWithoutADialog() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// Removing both network infos makes the device look offline.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		prefs.edit().putInt("RUN", 9).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Offline, RUN is set back to 5, as after a postponing answer, without showing a dialog.
		assertEquals(5, prefs.getInt("RUN", 0));
	}

	@Test
	public void backClosesOnlyOnASecondPressWithinTwoSeconds() {
		BarClockConfigActivity activity = open();
		activity.onBackPressed();
		assertEquals(app.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		// The first press only shows the toast; a second within two seconds finishes.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adsRefreshEveryTwentySecondsWhileShownAndAreReleased() throws Exception {
		open();
		// wanAds is static, so it is read with a null receiver.
		Field field = BarClockConfigActivity.class.getDeclaredField("wanAds");
		field.setAccessible(true);
		WanAds ads = (WanAds) field.get(null);
		// One show on opening, then one per 20 s of looper time.
		assertEquals(1, ads.shows);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(2, ads.shows);
		activityController.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		// Forty seconds paused add nothing, because pausing removes the pending refresh.
		assertEquals(2, ads.shows);
		activityController.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The count goes from 2 to 4: one show on resuming, then one from the timer 20 s later.
		assertEquals(4, ads.shows);
		activityController.pause().stop().destroy();
		// Nulled so tearDown does not destroy the screen a second time.
		activityController = null;
		assertTrue(ads.destroyed);
		assertNull(field.get(null));
		// The refresh task holds the screen, so it is let go with it.
		Field loader = BarClockConfigActivity.class.getDeclaredField("adRefreshTask");
		loader.setAccessible(true);
		assertNull(loader.get(null));
	}
}
