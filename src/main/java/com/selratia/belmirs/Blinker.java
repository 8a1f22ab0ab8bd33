package com.selratia.belmirs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick over and over on the main thread, every half second, until stopped. The screens use
 * it to blink the elapsed time while the player is paused.
 */
public class Blinker implements Runnable {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; does nothing while it already runs.
	 */
	public void start() {
		if (running)
			return;
		running = true;
		handler.postDelayed(this, PERIOD_MILLIS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running)
			return;
		tick.run();
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
