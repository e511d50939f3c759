package com.ibm.micro.internal.tc;

import com.ibm.micro.logging.Logger;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Transmission control: decides from a {@link TCPolicy}, the outbound messages waiting, the link
 * events and the time at which level (see {@link TCState}) the client should be. Only levels 0
 * and 2 are used.
 * <p>
 * Modes: by default, and after transmitAsPolicy, the policy decides. transmitStart gives level 2
 * until transmitStop or transmitAsPolicy, or until its idle timeout expires, which hands back to
 * the policy. transmitStop gives level 0. The mode is kept while not started, and across a stop
 * and start.
 * <p>
 * The connection is idle while no outbound message is waiting and no outbound or inbound message
 * notification has come for the idle timeout. The idle timeout and the maximum connection duration
 * run only while connected at level 2. Changes found by the timer go to
 * {@link TCCallbackHandler#handleTimerEvent(TCState)}, never while this object's lock is held.
 */
public class TCManager {

	private static final String CLASS_NAME = TCManager.class.getName();

	/**
	 * Milliseconds in one minute of connection delay. Tests in this package shorten it.
	 */
	static long delayUnit = 60000L;

	private static final long NEVER = Long.MAX_VALUE;
	private static final int WEEK_MINUTES = 7 * 24 * 60;
	private static final int MODE_POLICY = 0;
	private static final int MODE_START = 1;
	private static final int MODE_STOP = 2;
	private static final String[] MODE_NAMES = { "POLICY", "START", "STOP" };
	private static final TCState STOPPED = new TCState(0, 30, -2);

	private final Logger logger;
	private final TCCallbackHandler handler;
	private final boolean daemon;

	private boolean started = false;
	private TCPolicy policy = null;
	private TCState state = STOPPED;
	/**
	 * Counts the state changes, so that the timer can tell whether a newer state was made while
	 * it reported one.
	 */
	private int version = 0;

	private int mode = MODE_POLICY;
	private boolean overrideRetry = false;
	private int overrideRetryInterval;
	private int overrideRetryDuration;
	private int overrideIdleTimeout = -1;

	private long messageCount;
	private int highestPriority;
	private boolean connected;
	private long connectedAt;
	private long lastActivity;
	private long pendingSince;
	private long lastDisconnect;
	/**
	 * Set while a high watermark, the connection delay or the tariff rule asks for a connection.
	 */
	private boolean triggered;
	/**
	 * Set when the idle timeout ended a connection; cleared by the next outbound message.
	 */
	private boolean idled;
	private boolean windowOpen;
	private long windowCheckAt;

	private Timer timer = null;
	private TimerTask task = null;
	private long taskAt;
	private String timerType;

	/**
	 * @param daemon true runs the timer thread as a daemon thread.
	 */
	public TCManager(Logger logger, TCCallbackHandler handler, boolean daemon) {
		this.logger = logger;
		this.handler = handler;
		this.daemon = daemon;
	}

	/**
	 * Starts following the policy (always connected with retry 30 seconds, forever, if null).
	 * @return the first state, level 0 or 2.
	 * @throws TCException type 11 if already started.
	 */
	public synchronized TCState start(TCPolicy policy, long totalNumberOfOutboundMessages, int highestMessagePriority) throws TCException {
		if (started) {
			throw TCException.newTCStartedException();
		}
		long now = System.currentTimeMillis();
		this.policy = (policy != null) ? policy : TCPolicy.createAlwaysConnected(30, -2);
		messageCount = totalNumberOfOutboundMessages;
		highestPriority = highestMessagePriority;
		connected = false;
		triggered = false;
		idled = false;
		windowOpen = false;
		windowCheckAt = now;
		lastActivity = now;
		pendingSince = now;
		lastDisconnect = 0;
		timer = new Timer("TCManager", daemon);
		started = true;
		return update(now);
	}

	/**
	 * Cancels the timer. No state is reported afterwards.
	 */
	public synchronized void stop() {
		if (started) {
			started = false;
			timer.cancel();
			timer = null;
			task = null;
			state = STOPPED;
		}
	}

	public synchronized void notifyConnected() throws TCException {
		if (started) {
			long now = System.currentTimeMillis();
			connected = true;
			connectedAt = now;
			lastActivity = now;
			reschedule(now);
		}
	}

	public synchronized void notifyDisconnected() throws TCException {
		disconnected();
	}

	public synchronized void notifyDisconnectedAbnormally() throws TCException {
		disconnected();
	}

	public synchronized void notifyInboundMessageReceived() throws TCException {
		lastActivity = System.currentTimeMillis();
	}

	public synchronized TCState notifyOutboundMessageAvailable(long totalNumberOfOutboundMessages, int highestMessagePriority) throws TCException {
		idled = false;
		return counted(totalNumberOfOutboundMessages, highestMessagePriority);
	}

	public synchronized TCState notifyOutboundMessageSent(long totalNumberOfOutboundMessages, int highestMessagePriority) throws TCException {
		return counted(totalNumberOfOutboundMessages, highestMessagePriority);
	}

	/**
	 * Level 2 with the policy's retry values, until transmitStop or transmitAsPolicy.
	 */
	public synchronized TCState transmitStart() throws TCException {
		mode = MODE_START;
		overrideRetry = false;
		overrideIdleTimeout = -1;
		return changed();
	}

	/**
	 * Level 2 with these retry values, until transmitStop or transmitAsPolicy, or until idle for
	 * idleTimeout seconds (-1 never), when the policy decides again.
	 * @throws TCException type 5 if a value is out of range.
	 */
	public synchronized TCState transmitStart(int retryInterval, int retryDuration, int idleTimeout) throws TCException {
		TCPolicy.checkRetry(retryInterval, retryDuration);
		TCPolicy.checkIdleTimeout(idleTimeout);
		mode = MODE_START;
		overrideRetry = true;
		overrideRetryInterval = retryInterval;
		overrideRetryDuration = retryDuration;
		overrideIdleTimeout = idleTimeout;
		return changed();
	}

	/**
	 * Level 0 until transmitStart or transmitAsPolicy.
	 */
	public synchronized TCState transmitStop() throws TCException {
		mode = MODE_STOP;
		return changed();
	}

	public synchronized TCState transmitAsPolicy() throws TCException {
		mode = MODE_POLICY;
		idled = false;
		return changed();
	}

	public synchronized void writeStateSnapshot(Writer out, int level, String indent) throws IOException {
		out.write(indent + "TCManager: started=" + started + ", policy=" + (policy == null ? null : policy.getName())
				+ ", mode=" + MODE_NAMES[mode] + ", state=" + state + "\n");
		if (level > 0) {
			out.write(indent + "  messages=" + messageCount + ", highestPriority=" + highestPriority + ", connected=" + connected
					+ ", triggered=" + triggered + ", idle=" + idled + ", windowOpen=" + windowOpen
					+ ", timer=" + (task == null ? "none" : timerType) + "\n");
		}
	}

	private void disconnected() {
		if (started && connected) {
			connected = false;
			lastDisconnect = System.currentTimeMillis();
		}
	}

	private TCState counted(long totalNumberOfOutboundMessages, int highestMessagePriority) throws TCException {
		if (started && messageCount == 0 && totalNumberOfOutboundMessages > 0) {
			pendingSince = System.currentTimeMillis();
		}
		messageCount = totalNumberOfOutboundMessages;
		highestPriority = highestMessagePriority;
		return changed();
	}

	/**
	 * Activity: the idle time starts again and the state is worked out anew. While not started
	 * only the mode and counts are kept.
	 */
	private TCState changed() throws TCException {
		if (!started) {
			return state;
		}
		long now = System.currentTimeMillis();
		lastActivity = now;
		return update(now);
	}

	private TCState update(long now) throws TCException {
		setState(evaluate(now));
		reschedule(now);
		return state;
	}

	private TCState setState(TCState stateNew) {
		if (stateNew.getLevel() != state.getLevel() || !stateNew.retryEquals(state)) {
			state = stateNew;
			version++;
			if (stateNew.getLevel() == 0) {
				// The client is asked to disconnect, so the connection timers stop here.
				connected = false;
			}
			logger.finer(CLASS_NAME, "setState", "17343", new Object[] { policy.getName(), MODE_NAMES[mode], state });
		}
		return state;
	}

	private TCState evaluate(long now) {
		if (policy.kind == TCPolicy.CALENDAR && now >= windowCheckAt) {
			updateWindow(now);
		}
		if (mode == MODE_START) {
			return overrideRetry ? new TCState(2, overrideRetryInterval, overrideRetryDuration)
					: new TCState(2, policy.retryInterval, policy.retryDuration);
		}
		return new TCState(mode == MODE_POLICY ? policyLevel(now) : 0, policy.retryInterval, policy.retryDuration);
	}

	private int policyLevel(long now) {
		if (policy.kind == TCPolicy.ALWAYS_CONNECTED) {
			return 2;
		}
		if (policy.kind == TCPolicy.MANUAL || idled) {
			return 0;
		}
		if (policy.kind == TCPolicy.TARIFF_BASED) {
			triggered = triggered || (messageCount > 0 && now >= lastDisconnect + policy.connectionDelay * delayUnit);
		} else if (highWatermarkReached() || (policy.kind == TCPolicy.MESSAGE_BASED && messageCount > 0 && now >= delayAt())) {
			triggered = true;
		} else if (lowWatermarkReached()) {
			triggered = false;
		}
		return (triggered || windowOpen) ? 2 : 0;
	}

	private boolean highWatermarkReached() {
		return messageCount > 0 && ((policy.priorityHighWatermark >= 0 && highestPriority >= policy.priorityHighWatermark)
				|| (policy.volumeHighWatermark > 0 && messageCount >= policy.volumeHighWatermark));
	}

	/**
	 * No more messages than the volume low watermark, and none at or above the priority low
	 * watermark (-1 ignores priority, -2 wants no message at all).
	 */
	private boolean lowWatermarkReached() {
		int low = policy.priorityLowWatermark;
		return messageCount <= policy.volumeLowWatermark
				&& (low == -1 || messageCount == 0 || (low >= 0 && highestPriority < low));
	}

	private long idleAt() {
		int idle = (mode == MODE_START) ? overrideIdleTimeout : (mode == MODE_POLICY) ? policy.idleTimeout : -1;
		return (connected && state.getLevel() == 2 && idle >= 0 && messageCount == 0) ? lastActivity + idle * 1000L : NEVER;
	}

	private long durationAt() {
		boolean limited = mode == MODE_POLICY && policy.kind != TCPolicy.CALENDAR && policy.maximumConnectionDuration >= 1;
		return (limited && connected && state.getLevel() == 2) ? connectedAt + policy.maximumConnectionDuration * 1000L : NEVER;
	}

	private long delayAt() {
		if (mode != MODE_POLICY || triggered || messageCount == 0) {
			return NEVER;
		}
		if (policy.kind == TCPolicy.MESSAGE_BASED) {
			return pendingSince + policy.connectionDelay * delayUnit;
		}
		return (policy.kind == TCPolicy.TARIFF_BASED) ? lastDisconnect + policy.connectionDelay * delayUnit : NEVER;
	}

	/**
	 * Sets the timer for the earliest time the state may change. A timer already set for an
	 * earlier time is kept; it works the state out again when it fires.
	 */
	private void reschedule(long now) throws TCException {
		long at = NEVER;
		String type = null;
		long[] times = { idleAt(), durationAt(), delayAt(), (policy.kind == TCPolicy.CALENDAR) ? windowCheckAt : NEVER };
		String[] types = { "idle", "connectionDuration", "connectionDelay", "calendar" };
		for (int i = 0; i < times.length; i++) {
			if (times[i] < at) {
				at = times[i];
				type = types[i];
			}
		}
		if (at == NEVER || (task != null && taskAt <= at)) {
			return;
		}
		if (task != null) {
			task.cancel();
		}
		task = new TimerTask() {
			public void run() {
				fired(this);
			}
		};
		taskAt = at;
		timerType = type;
		try {
			timer.schedule(task, Math.max(0, at - now));
		} catch (IllegalStateException e) {
			throw TCException.newTimerException(e, type);
		}
	}

	private void fired(TimerTask fired) {
		String type = timerType;
		try {
			TCState forced = null;
			TCState stateNew;
			int seen;
			synchronized (this) {
				if (!started || fired != task) {
					return;
				}
				task = null;
				int before = version;
				long now = System.currentTimeMillis();
				if (now >= idleAt()) {
					idled = true;
					triggered = false;
					lastDisconnect = now;
					if (mode == MODE_START) {
						mode = MODE_POLICY;
					}
				} else if (now >= durationAt()) {
					// The connection is broken, and made again at once if the policy still wants it.
					forced = setState(new TCState(0, state.getRetryInterval(), state.getRetryDuration()));
					if (policy.kind == TCPolicy.TARIFF_BASED) {
						triggered = false;
						lastDisconnect = now;
					}
				}
				stateNew = setState(evaluate(now));
				reschedule(now);
				if (version == before) {
					return;
				}
				seen = version;
			}
			while (true) {
				if (forced != null && forced != stateNew) {
					handler.handleTimerEvent(forced);
				}
				forced = null;
				handler.handleTimerEvent(stateNew);
				synchronized (this) {
					// A newer state made meanwhile may have been reported before this one.
					if (!started || version == seen) {
						return;
					}
					stateNew = state;
					seen = version;
				}
			}
		} catch (TCException tce) {
			handler.handleTimerException(tce);
		} catch (RuntimeException e) {
			handler.handleTimerException(TCException.newTimerException(e, type));
		}
	}

	/**
	 * Finds whether a calendar window is open now: a window opens at the start of each minute
	 * that matches the days, hours and minutes, and lasts the maximum connection duration (one
	 * minute if none). Also finds when to look again: the end of the window, or the next opening
	 * within a week.
	 */
	private void updateWindow(long now) {
		long length = (policy.maximumConnectionDuration >= 1) ? policy.maximumConnectionDuration * 1000L : 60000L;
		Calendar minute = Calendar.getInstance();
		minute.setTimeInMillis(now);
		minute.set(Calendar.SECOND, 0);
		minute.set(Calendar.MILLISECOND, 0);
		boolean wasOpen = windowOpen;
		windowOpen = false;
		windowCheckAt = NEVER;
		Calendar c = (Calendar) minute.clone();
		for (int i = 0; !windowOpen && i <= WEEK_MINUTES && c.getTimeInMillis() + length > now; i++) {
			if (matches(c)) {
				windowOpen = true;
				windowCheckAt = c.getTimeInMillis() + length;
			}
			c.add(Calendar.MINUTE, -1);
		}
		for (int i = 0; !windowOpen && windowCheckAt == NEVER && i < WEEK_MINUTES; i++) {
			minute.add(Calendar.MINUTE, 1);
			if (matches(minute)) {
				windowCheckAt = minute.getTimeInMillis();
			}
		}
		if (windowOpen && !wasOpen) {
			idled = false;
		}
	}

	private boolean matches(Calendar c) {
		return contains(policy.days, c.get(Calendar.DAY_OF_WEEK)) && contains(policy.hours, c.get(Calendar.HOUR_OF_DAY))
				&& contains(policy.minutes, c.get(Calendar.MINUTE));
	}

	private static boolean contains(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == -1 || values[i] == value) {
				return true;
			}
		}
		return false;
	}
}
