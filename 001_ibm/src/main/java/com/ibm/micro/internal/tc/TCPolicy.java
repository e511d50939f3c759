package com.ibm.micro.internal.tc;

/**
 * A transmission control policy: the rule {@link TCManager} follows to decide when the client
 * connects and transmits. Built only by the create methods, which check their arguments.
 * <p>
 * Units: retry interval in seconds (-1 never, 0 at once), retry duration in minutes (-2 forever),
 * idle timeout in seconds (-1 never, 0 as soon as idle), maximum connection duration in seconds
 * (-1 none), connection delay in minutes. Priority watermarks run 0..9; -1 means no priority and,
 * for the low watermark only, -2 means no messages at all. Volume watermarks are message counts.
 * Calendar days run 1..7 (Sunday = 1), hours 0..23, minutes 0..59, and -1 alone means all.
 */
public class TCPolicy {

	static final int ALWAYS_CONNECTED = 0;
	static final int MANUAL = 1;
	static final int CALENDAR = 2;
	static final int MESSAGE_BASED = 3;
	static final int TARIFF_BASED = 4;

	/**
	 * Parameter numbers reported by {@link TCException#getParameterName()}: the position in the
	 * argument list of createMessageBased, then the three calendar arrays.
	 */
	static final int PARAM_RETRY_INTERVAL = 1;
	static final int PARAM_RETRY_DURATION = 2;
	static final int PARAM_IDLE_TIMEOUT = 3;
	static final int PARAM_MAXIMUM_CONNECTION_DURATION = 4;
	static final int PARAM_PRIORITY_HIGH = 5;
	static final int PARAM_PRIORITY_LOW = 6;
	static final int PARAM_VOLUME_HIGH = 7;
	static final int PARAM_VOLUME_LOW = 8;
	static final int PARAM_CONNECTION_DELAY = 9;
	static final int PARAM_DAYS = 10;
	static final int PARAM_HOURS = 11;
	static final int PARAM_MINUTES = 12;

	private static final String[] NAMES = { "AlwaysConnected", "Manual", "Calendar", "MessageBased", "TariffBased" };

	final int kind;
	final int retryInterval;
	final int retryDuration;
	int idleTimeout = -1;
	int maximumConnectionDuration = -1;
	int priorityHighWatermark = -1;
	int priorityLowWatermark = -1;
	int volumeHighWatermark = 0;
	int volumeLowWatermark = 0;
	int connectionDelay = 0;
	int[] days;
	int[] hours;
	int[] minutes;

	private TCPolicy(int kind, int retryInterval, int retryDuration) {
		this.kind = kind;
		this.retryInterval = retryInterval;
		this.retryDuration = retryDuration;
	}

	/**
	 * Connected and transmitting at all times. The values are taken as given.
	 */
	public static TCPolicy createAlwaysConnected(int retryInterval, int retryDuration) {
		return new TCPolicy(ALWAYS_CONNECTED, retryInterval, retryDuration);
	}

	/**
	 * Connects only on transmitStart.
	 */
	public static TCPolicy createManual(int retryInterval, int retryDuration) throws TCException {
		checkRetry(retryInterval, retryDuration);
		return new TCPolicy(MANUAL, retryInterval, retryDuration);
	}

	/**
	 * Connects inside the calendar windows, and outside them when the high watermarks are
	 * reached until the low watermarks are. A window opens at each minute that matches the days,
	 * hours and minutes, and lasts maximumConnectionDuration seconds (one minute if -1).
	 */
	public static TCPolicy createCalendar(int retryInterval, int retryDuration, int idleTimeout, int maximumConnectionDuration,
			int messagePriorityHighWatermark, int messagePriorityLowWatermark, int messageVolumeHighWatermark, int messageVolumeLowWatermark,
			int[] connectDaysOfWeek, int[] connectHours, int[] connectMinutes) throws TCException {
		TCPolicy policy = create(CALENDAR, retryInterval, retryDuration, idleTimeout, maximumConnectionDuration);
		policy.setWatermarks(messagePriorityHighWatermark, messagePriorityLowWatermark, messageVolumeHighWatermark, messageVolumeLowWatermark);
		policy.days = checkArray("connectDaysOfWeek", PARAM_DAYS, connectDaysOfWeek, 1, 7, "ALL_DAYS");
		policy.hours = checkArray("connectHours", PARAM_HOURS, connectHours, 0, 23, "ALL_HOURS");
		policy.minutes = checkArray("connectMinutes", PARAM_MINUTES, connectMinutes, 0, 59, "ALL_MINUTES");
		return policy;
	}

	/**
	 * Connects when the high watermarks are reached or messages have been waiting
	 * connectionDelay minutes, until the low watermarks are reached.
	 */
	public static TCPolicy createMessageBased(int retryInterval, int retryDuration, int idleTimeout, int maximumConnectionDuration,
			int messagePriorityHighWatermark, int messagePriorityLowWatermark, int messageVolumeHighWatermark, int messageVolumeLowWatermark,
			int connectionDelay) throws TCException {
		TCPolicy policy = create(MESSAGE_BASED, retryInterval, retryDuration, idleTimeout, maximumConnectionDuration);
		policy.setWatermarks(messagePriorityHighWatermark, messagePriorityLowWatermark, messageVolumeHighWatermark, messageVolumeLowWatermark);
		policy.connectionDelay = checkDelay(connectionDelay);
		return policy;
	}

	/**
	 * Connects when messages are waiting and connectionDelay minutes have passed since the last
	 * connection ended; the connection ends when idle or after maximumConnectionDuration.
	 */
	public static TCPolicy createTariffBased(int retryInterval, int retryDuration, int idleTimeout, int maximumConnectionDuration,
			int connectionDelay) throws TCException {
		TCPolicy policy = create(TARIFF_BASED, retryInterval, retryDuration, idleTimeout, maximumConnectionDuration);
		policy.connectionDelay = checkDelay(connectionDelay);
		return policy;
	}

	public String getName() {
		return NAMES[kind];
	}

	private static TCPolicy create(int kind, int retryInterval, int retryDuration, int idleTimeout, int maximumConnectionDuration) throws TCException {
		checkRetry(retryInterval, retryDuration);
		checkIdleTimeout(idleTimeout);
		check(maximumConnectionDuration == -1 || maximumConnectionDuration >= 1, PARAM_MAXIMUM_CONNECTION_DURATION);
		TCPolicy policy = new TCPolicy(kind, retryInterval, retryDuration);
		policy.idleTimeout = idleTimeout;
		policy.maximumConnectionDuration = maximumConnectionDuration;
		return policy;
	}

	private void setWatermarks(int priorityHigh, int priorityLow, int volumeHigh, int volumeLow) throws TCException {
		check(priorityHigh >= -1 && priorityHigh <= 9, PARAM_PRIORITY_HIGH);
		check(priorityLow >= -2 && priorityLow <= 9, PARAM_PRIORITY_LOW);
		check(volumeHigh >= 0, PARAM_VOLUME_HIGH);
		check(volumeLow >= 0, PARAM_VOLUME_LOW);
		if (priorityHigh >= 0 && priorityLow > priorityHigh) {
			throw TCException.newWatermarkException(9, priorityLow, priorityHigh);
		}
		if (volumeHigh > 0 && volumeLow >= volumeHigh) {
			throw TCException.newWatermarkException(15, volumeLow, volumeHigh);
		}
		priorityHighWatermark = priorityHigh;
		priorityLowWatermark = priorityLow;
		volumeHighWatermark = volumeHigh;
		volumeLowWatermark = volumeLow;
	}

	static void checkRetry(int retryInterval, int retryDuration) throws TCException {
		check(retryInterval >= -1, PARAM_RETRY_INTERVAL);
		check(retryDuration == -2 || retryDuration >= 1, PARAM_RETRY_DURATION);
	}

	static void checkIdleTimeout(int idleTimeout) throws TCException {
		check(idleTimeout >= -1, PARAM_IDLE_TIMEOUT);
	}

	private static int checkDelay(int connectionDelay) throws TCException {
		check(connectionDelay >= 0, PARAM_CONNECTION_DELAY);
		return connectionDelay;
	}

	private static void check(boolean valid, int parameter) throws TCException {
		if (!valid) {
			throw TCException.newParameterException(5, parameter);
		}
	}

	/**
	 * @return a copy of the values: each in min..max, or -1 (all) alone.
	 */
	private static int[] checkArray(String name, int parameter, int[] values, int min, int max, String allName) throws TCException {
		if (values == null || values.length == 0) {
			throw TCException.newParameterException(3, parameter);
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i] == -1) {
				if (values.length > 1) {
					throw TCException.newAllException(allName, name, values, i);
				}
			} else if (values[i] < min || values[i] > max) {
				throw TCException.newRangeException(name, values, i, min, max);
			}
		}
		return values.clone();
	}
}
