package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Asks the server to start delivery of messages to the client. Its ids are all 0; the last
 * start or stop sent is also resent as the keep-alive ping.
 */
public class MQTTStart extends MQTTMessage {

	/**
	 * @param msgId the message id; 0.
	 */
	public MQTTStart(int msgId) {
		super(START);
		messageID = msgId;
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no start flow or is cut short.
	 */
	public MQTTStart(MqttPayload packet) throws MQTTException {
		super(START);
		parse(packet);
	}
}
