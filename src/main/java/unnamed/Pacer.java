package unnamed;

/**
 * Paces the worker's passes: a pass starts at most maxDelay ms after the one before it (its tick)
 * or at the time asked for if that comes first, and the worker always pauses at least minDelay
 * ms, so that the other threads run.
 */
final class Pacer {

	private final int minDelay;
	private final int maxDelay;
	private long lastTick;

	Pacer(int minDelay, int maxDelay) {
		this.minDelay = minDelay;
		this.maxDelay = maxDelay;
	}

	/** Marks the start of a pass. */
	void tick() {
		lastTick = System.currentTimeMillis();
	}

	/** The pause before the next pass, which is due at time. */
	long delayUntil(long time) {
		long now = System.currentTimeMillis();
		long delay = Math.min(time, lastTick + maxDelay) - now;
		return Math.max(delay, minDelay);
	}
}
