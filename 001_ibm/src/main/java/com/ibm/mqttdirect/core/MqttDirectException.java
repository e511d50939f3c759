package com.ibm.mqttdirect.core;

import java.util.Arrays;

/**
 * An error of the communications layer: a message id of the comms catalogue with its inserts.
 * The text is formatted from the catalogue by Logger.formatMessage.
 */
public class MqttDirectException extends Exception {
	private static final long serialVersionUID = 300L;

	private final long msgId;
	private final Object[] inserts;

	public MqttDirectException(long msgId, Object[] inserts) {
		this(msgId, inserts, null);
	}

	public MqttDirectException(long msgId, Object[] inserts, Throwable cause) {
		super(msgId + ": " + Arrays.toString(inserts), cause);
		this.msgId = msgId;
		this.inserts = inserts;
	}

	public long getMsgId() {
		return msgId;
	}

	public Object[] getInserts() {
		return inserts;
	}
}
