package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.preference.Preference;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Syncs against chronyd from stubs/chrony.conf, serving this machine's own clock on 127.0.0.1. */
public class NetworkTimeSyncTest extends BarClockTestBase {
	private static Process chronyd;

	@BeforeClass
	public static void startNtpServer() throws Exception {
		// -x keeps chronyd from setting this machine's clock, and -d keeps it in the foreground,
		// so destroy() ends it.
		chronyd = new ProcessBuilder("chronyd", "-x", "-d", "-f", "stubs/chrony.conf")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Gives the server a second to start listening before the first query.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stopNtpServer() {
		chronyd.destroy();
	}

	@Before
	public void pointAtTheLocalServer() {
		// Seven slots, like the real list, so any index stored in NTP stays in range.
		NtpSyncTask.servers = new String[7];
		Arrays.fill(NtpSyncTask.servers, "127.0.0.1");
		NtpSyncTask.port = 11123;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before the asserts run anyway.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Gives a sync that should not have started the time to answer. */
	private static void settle() throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkingSyncStoresTheRoundedOffsetAndResetsTheAdjustment() throws Exception {
		prefs.edit().putInt("key_barclock_adjust_second", 2).commit();
		BarClockConfigActivity activity = open();
		Preference sync = activity.findPreference("key_barclock_sync_on");
		change(sync, true);
		await(() -> sync.getSummary() != null);

		// The local server's offset is under half a second, and the code rounds it to 500 ms.
		assertEquals(500, prefs.getLong("key_barclock_sync_sec", 0));
		assertEquals(500, BarClockService.syncOffset);
		// A successful sync sets the manual adjustment back to 0.
		assertEquals(0, prefs.getInt("key_barclock_adjust_second", -1));
		assertEquals("0", activity.findPreference("key_barclock_adjust_second").getSummary());
		String[] lines = sync.getSummary().toString().split("\n");
		assertTrue(lines[0].startsWith("Network:") && lines[1].startsWith("System:") && lines[2].startsWith("Synchronized:"));

		change(sync, false);
		assertEquals(0, prefs.getLong("key_barclock_sync_sec", -1));
		// Turning sync off stores offset 0 and sets an empty summary, not null.
		assertEquals("", sync.getSummary());
	}

	@Test
	public void unansweredSyncSaysSoAndMovesToTheNextServer() throws Exception {
		// Nothing listens on this port, so the query times out.
		NtpSyncTask.port = 11124;
		prefs.edit().putInt("NTP", 6).commit();
		Preference sync = open().findPreference("key_barclock_sync_on");
		change(sync, true);
		await(() -> sync.getSummary() != null);
		assertTrue(sync.getSummary().toString().startsWith("Network:Connection failed\nSystem:"));
		// The failure moves from index 6, the last slot, on to 0.
		assertEquals(0, prefs.getInt("NTP", -1));
	}

	@Test
	public void serviceStartedWithSyncOnRunsTheClockOnNetworkTime() throws Exception {
		prefs.edit().putBoolean("key_barclock_sync_on", true).putInt("key_barclock_adjust_second", 2).commit();
		start();
		await(() -> prefs.contains("key_barclock_sync_sec"));
		assertEquals(500, prefs.getLong("key_barclock_sync_sec", 0));
		assertEquals(0, prefs.getInt("key_barclock_adjust_second", -1));
		// The sync at start shows exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());
		tick();
		// The clock reads 500 ms ahead of the system clock, with 200 ms allowed either way.
		assertEquals(500, BarClockService.currentTime.getTime() - System.currentTimeMillis(), 200);
	}

	@Test
	public void autoSyncRunsOnceWhenTheHalfDaySecondsMeetTheInterval() throws Exception {
		prefs.edit().putBoolean("key_barclock_sync_on", true).putBoolean("key_auto_sync_on", true)
				.putString("key_auto_sync_interval", "0").commit();
		start();
		await(() -> ShadowToast.shownToastCount() == 1);
		TimeZone zone = TimeZone.getDefault();
		try {
			// Local time half a minute past, then at the full minute that the 60 s interval meets.
			TimeZone.setDefault(new SimpleTimeZone((int) (90000 - System.currentTimeMillis() % 60000), "half"));
			tick();
			settle();
			assertEquals(1, ShadowToast.shownToastCount());
			// Here the offset puts local time on a full minute, which interval "0", 60 s, meets.
			TimeZone.setDefault(new SimpleTimeZone((int) (60000 - System.currentTimeMillis() % 60000), "full"));
			tick();
			tick();
			settle();
			assertEquals(2, ShadowToast.shownToastCount());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void adjustmentMovesTheClockByHalfASecondAStep() {
		start();
		BarClockProgressFloat adjust = (BarClockProgressFloat) open().findPreference("key_barclock_adjust_second");
		// Bar position 23 with this preference's min of -20 stores 3, and 3 at step 0.5 reads 1.5.
		adjust.onProgressChanged(null, 23, true);
		assertEquals(3, prefs.getInt("key_barclock_adjust_second", 0));
		assertEquals("1.5", adjust.getSummary());

		// Taking the time before and after the tick lets the check pass whichever side of a second
		// boundary the tick falls on.
		long before = System.currentTimeMillis();
		tick();
		long after = System.currentTimeMillis();
		String text = shown().extras.getString(Notification.EXTRA_TEXT);
		assertTrue(text.equals(DateFormat.format("dd E h:mm:ss aa", before + 1500).toString())
				|| text.equals(DateFormat.format("dd E h:mm:ss aa", after + 1500).toString()));
	}
}
