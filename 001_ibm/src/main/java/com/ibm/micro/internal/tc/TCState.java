package com.ibm.micro.internal.tc;

/**
 * A transmission control state: the level the client should be at and the connection retry
 * values to use. Level 0 is disconnected, level 1 is connected with outbound messages held, and
 * level 2 is connected and transmitting. The retry interval is in seconds (-1 never, 0 at once)
 * and the retry duration in minutes (-2 forever). Instances never change.
 */
public final class TCState {

	private static final String[] LEVEL_NAMES = { "DISCONNECTED", "CONNECTED", "TRANSMITTING" };

	private final int level;
	private final int retryInterval;
	private final int retryDuration;

	public TCState(int level, int retryInterval, int retryDuration) {
		this.level = level;
		this.retryInterval = retryInterval;
		this.retryDuration = retryDuration;
	}

	public int getLevel() {
		return level;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public int getRetryDuration() {
		return retryDuration;
	}

	public String getLevelAsString() {
		return (level >= 0 && level < LEVEL_NAMES.length) ? LEVEL_NAMES[level] : String.valueOf(level);
	}

	/**
	 * @return true if both states have the same retry interval and retry duration.
	 */
	public boolean retryEquals(TCState other) {
		return retryInterval == other.retryInterval && retryDuration == other.retryDuration;
	}

	public String toString() {
		return "TCState[" + getLevelAsString() + ", retryInterval=" + retryInterval + ", retryDuration=" + retryDuration + "]";
	}
}
