package app.depot;

/**
 * Holds a concurrency limit.
 */
public final class TaskLimits {

	public int maxConcurrent;

	public TaskLimits() {
		this.maxConcurrent = 8;
	}

	/** Leaves {@link #maxConcurrent} at 0. */
	public TaskLimits(int i) {
	}
}
