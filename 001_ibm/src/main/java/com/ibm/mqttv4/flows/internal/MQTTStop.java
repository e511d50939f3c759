package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Asks the server to stop delivery of messages to the client. Its ids are all 0; the last
 * start or stop sent is also resent as the keep-alive ping.
 */
public class MQTTStop extends MQTTMessage {

	/**
	 * @param msgId the message id; 0.
	 */
	public MQTTStop(int msgId) {
		super(STOP);
		messageID = msgId;
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no stop flow or is cut short.
	 */
	public MQTTStop(MqttPayload packet) throws MQTTException {
		super(STOP);
		parse(packet);
	}
}
