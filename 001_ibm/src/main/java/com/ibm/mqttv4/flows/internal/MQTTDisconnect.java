package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Tells the server the client is going; it has no variable header and gets no reply.
 */
public class MQTTDisconnect extends MQTTMessage {

	public MQTTDisconnect() {
		super(DISCONNECT);
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no disconnect flow.
	 */
	public MQTTDisconnect(MqttPayload packet) throws MQTTException {
		super(DISCONNECT);
		parse(packet);
	}

	protected void writeVariableHeader(DataOutputStream out) {
	}

	protected void readVariableHeader(DataInputStream in, int flags) {
	}
}
