package com.ibm.mqttv4.types.internal;

/**
 * What a get or a browse asks of the server.
 */
public class MQTTGetContext {
	private boolean all = false;
	private boolean copy = false;
	// 0 = no limit.
	private int messagesToRetrieve = 0;
	private int retrieveOffset = 0;
	// Milliseconds; -1 = wait for ever, 0 = do not wait.
	private long timeout = 0;

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	/**
	 * @return whether the messages are copied (browsed) rather than removed.
	 */
	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public int getMessagesToRetrieve() {
		return messagesToRetrieve;
	}

	public void setMessagesToRetrieve(int messagesToRetrieve) {
		this.messagesToRetrieve = messagesToRetrieve;
	}

	public int getRetrieveOffset() {
		return retrieveOffset;
	}

	public void setRetrieveOffset(int retrieveOffset) {
		this.retrieveOffset = retrieveOffset;
	}

	/**
	 * @return how long the server waits for a message, in milliseconds; -1 = for ever.
	 */
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
