package unnamed;

import java.util.Vector;

/**
 * Work runs on one thread at a time. A thread keeps looping only while it is still the current
 * thread and this worker is still the host's tick thread.
 */
final class BackgroundWorker implements Runnable {

	private RecordSetMidlet owner;

	private final RecordSetMidlet host;
	private int runCount;

	BackgroundWorker(RecordSetMidlet host, RecordSetMidlet owner) {
		queue = new Vector();

		this.host = host;
		this.owner = owner;
	}

	/**
	 * Tracks whether the most recent worker thread has initialized.
	 * Synchronized on this.
	 * <br>Guarded By("this")
	 */
	private boolean ready;

	/**
	 * The current worker thread. It exits when it discovers a replacement.
	 * Synchronized on this.
	 * <br>Guarded By("this");
	 */
	private Thread thread;

	public final void start() {
		Thread old = thread;

		thread = new Thread(this);

		// Wakes the replaced thread so it rechecks the loop condition and exits.
		if (old != null) {
			synchronized (this) {
				notifyAll();
			}
		}

		// Ensure that the new thread has at least started before it is used.
		ready = false;
		thread.start();
		synchronized (this) {
			Thread workingThread = thread;

			// Waits up to about 1000 ms, in 10 ms steps, for the new thread to set ready. It stops
			// early if another start has already replaced the thread.
			for (int i = 0; i < 1000 && !ready && thread == workingThread; i += 10) {
				try {
					wait(10);
				} catch (java.lang.InterruptedException e) {
				}
			}
		}
	}

	public final void stop() {
		// Clearing thread before notifyAll lets a waiting worker see it is no longer current,
		// leave its loop and stop the player.
		thread = null;
		synchronized (this) {
			notifyAll();
		}
	}

	private void ensureStarted() {
		if (thread == null) {
			start();
		}
	}

	private final Vector             queue;

	/**
	 * The requested action - true to make a player.
	 */
	private boolean     prepareRequested    = false;

	private boolean     startRequested      = false;
	private boolean     stopRequested       = false;

	private final Integer      ZERO                = new Integer(0);
	private       Integer      ONE                 = new Integer(1);
	private final Integer      TWO                 = new Integer(2);

	private       Integer      state               = ZERO;

	final void requestPrepare(boolean start) {
		ensureStarted();

		prepareRequested = true;
	}

	final void requestStart(boolean start) {
		ensureStarted();

		startRequested = true;
	}

	final void requestStop(boolean start) {
		ensureStarted();

		stopRequested = true;
	}

	public final void run() {
		// State is compared by reference, so only the ZERO and ONE instances match.
		if (state != ZERO) {
			// Perform any pending player creation or destruction.
			synchronized (queue) {
				if (state == ONE) {
					requestPrepare(true);
				} else {
					requestStart(true);
				}
			}

			synchronized (this) {
				notify();
			}
			state = ZERO;
			return;
		}

		int inactivityInterval;
		// The idle reset comes after 300000 ms (5 minutes), or after 5000 ms when loopCount is
		// exactly 1.
		if (owner.loopCount != 1) {
			inactivityInterval = 1000 * 60 * 5;
		} else {
			inactivityInterval = 5000;
		}

		/**
		 * If using an inactivityInterval != 0, the next inactivity time which will cause a reset. This will be refreshed after every action.
		 */
		long inactivityReset = 0;

		while (Thread.currentThread() == thread && this == RecordSetMidlet.getTickThread(host)) {
			final long now = System.currentTimeMillis();
			try {
				// Each pass handles one request, in the order prepare, start, stop. Prepare and start
				// also push the reset time to now plus the interval.
				if (prepareRequested) {
					runCount++;
					prepareRequested = false;
					RecordSetMidlet.getOrCreatePlayer(host);
					if (inactivityInterval != 0) {
						inactivityReset = now + inactivityInterval;
					}
				} else if (startRequested) {
					runCount++;
					startRequested = false;
					RecordSetMidlet.getOrCreatePlayer(host);
					RecordSetMidlet.startPlayerOf(host, RecordSetMidlet.getPlayerField(host), false);
					if (inactivityInterval != 0) {
						inactivityReset = now + inactivityInterval;
					}
				} else if (stopRequested) { 
					stopRequested = false;
					RecordSetMidlet.stopPlayerOf(host);
				} else {
					synchronized (this) {
						ready = true;
						// With no reset due it waits a minute. Otherwise it waits until the reset
						// time and flags a reset if that time has passed.
						if (inactivityInterval == 0 || now >= inactivityReset) {
							wait(1000 * 60);
						} else {
							wait(inactivityReset - now);
							if (System.currentTimeMillis() >= inactivityReset) {
								stopRequested = true;
							}
						}
					}
				}
			} catch (Exception ignored) {
			} catch (Throwable thr) {
				LicensedMidlet.rethrowRuntime(thr);
			}
		}
		RecordSetMidlet.stopPlayerOf(host);
	}
}
