package com.ibm.micro.internal.tc;

/**
 * Receives what {@link TCManager} finds out on its own, from its timers. The manager never calls
 * a handler while holding its own lock, so a handler may call back into the manager.
 */
public interface TCCallbackHandler {

	/**
	 * A timer changed the state (calendar window, idle timeout, connection duration or delay).
	 * @return true if the state was taken.
	 */
	public boolean handleTimerEvent(TCState tcState);

	/**
	 * A timer failed (type 12, with the cause and the timer type). Transmission control no
	 * longer follows its policy, so this is fatal.
	 */
	public void handleTimerException(TCException tce);
}
