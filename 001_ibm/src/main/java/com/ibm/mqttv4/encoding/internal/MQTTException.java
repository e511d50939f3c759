package com.ibm.mqttv4.encoding.internal;

/**
 * A flow that cannot be encoded or parsed, or a message id that cannot be had.
 */
public class MQTTException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param reason a message key of the catalogue or plain text.
	 */
	public MQTTException(String reason) {
		super(reason);
	}

	public MQTTException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
