package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Rolls back a session: its pending sends are discarded and its unconfirmed receipts become
 * redeliverable.
 */
public class MQTTUndo extends MQTTMessage {

	public MQTTUndo(int msgId, int sessionId) {
		super(UNDO);
		messageID = msgId;
		sessionID = sessionId;
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no undo flow or is cut short.
	 */
	public MQTTUndo(MqttPayload packet) throws MQTTException {
		super(UNDO);
		parse(packet);
	}
}
