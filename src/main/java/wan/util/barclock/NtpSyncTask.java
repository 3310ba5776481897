/*
 * Runs one query per thread. The UDP client times out after timeoutMs and is always closed in
 * finally. The result goes through the handler, so it is read on the handler's looper, not on this
 * thread.
 */
package wan.util.barclock;

import android.os.Handler;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.util.Date;

/**
 * Asks one NTP server for the time on its own thread, then sends the handler what 0 with the
 * network time as a Date in obj, or what 1 when no answer came within the timeout.
 */
public class NtpSyncTask extends Thread {
	/**
	 * The servers a server index picks from; after a failure the callers move to the next one.
	 */
	static String[] servers = { "pool.ntp.org", "time.google.com", "time.windows.com", "time.apple.com",
			"time.cloudflare.com", "time.nist.gov", "asia.pool.ntp.org" };
	/**
	 * Static and non-final, like servers, so it can be reassigned, as NetworkTimeSyncTest does to
	 * reach a local server.
	 */
	static int port = NTPUDPClient.DEFAULT_PORT;

	private final Handler handler;
	private final int timeoutMs;
	private final int serverIndex;

	public NtpSyncTask(Handler handler, int timeoutMs, int serverIndex) {
		this.handler = handler;
		this.timeoutMs = timeoutMs;
		this.serverIndex = serverIndex;
	}

	@Override
	public void run() {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(timeoutMs);
		try {
			TimeInfo info = client.getTime(InetAddress.getByName(servers[serverIndex]), port);
			info.computeDetails();
			// getOffset is the computed difference in ms between the server's clock and this one,
			// so adding it to the local time gives network time.
			handler.sendMessage(handler.obtainMessage(0, new Date(System.currentTimeMillis() + info.getOffset())));
		} catch (Exception e) {
			// Any failure lands here, including an unknown host, a timeout or a serverIndex
			// outside the array.
			handler.sendEmptyMessage(1);
		} finally {
			client.close();
		}
	}
}
