/*
 * Repeats a task on the main looper by reposting one Runnable, tick, an interval after each run.
 * Pausing and stopping both set a flag and remove the pending tick. Resuming reposts it only when
 * paused and not stopped, so a stopped timer stays dead. cancelTimer is the same as stopTimer.
 */
package wan.util.barclock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread. Paused, it runs nothing until resumed; stopped or
 * cancelled, it never runs again.
 */
public class AdRefreshTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final long intervalMs;
	private boolean paused = false;
	private boolean stopped = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// The task may pause or stop this timer; only a running timer schedules the next tick.
			if (!paused && !stopped)
				handler.postDelayed(this, intervalMs);
		}
	};

	public AdRefreshTimer(Runnable task, long intervalMs) {
		this.task = task;
		this.intervalMs = intervalMs;
	}

	public void start() {
		handler.postDelayed(tick, intervalMs);
	}

	public void pauseTimer() {
		paused = true;
		handler.removeCallbacks(tick);
	}

	/**
	 * The first run after a resume comes a full interval later, not after what was left of the
	 * interval when the pause cut it off.
	 */
	public void resumeTimer() {
		if (paused && !stopped) {
			paused = false;
			handler.postDelayed(tick, intervalMs);
		}
	}

	public void stopTimer() {
		stopped = true;
		handler.removeCallbacks(tick);
	}

	public void cancelTimer() {
		stopTimer();
	}
}
