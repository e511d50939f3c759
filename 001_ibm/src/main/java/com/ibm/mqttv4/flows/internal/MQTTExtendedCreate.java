package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Asks the server to create a session, consumer, listener, browser, producer or temporary
 * destination. The session and resource ids say whose and which; the encoding is that of
 * MQTTResourceMessage.
 */
public class MQTTExtendedCreate extends MQTTResourceMessage {

	/**
	 * @param resourceType the kind of resource, 1 to 9.
	 * @throws MQTTException if the resource type is unknown.
	 */
	public MQTTExtendedCreate(int msgId, int resourceType) throws MQTTException {
		super(CREATE, msgId, resourceType);
	}

	/**
	 * Parses a received create.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no create or is cut short.
	 */
	public MQTTExtendedCreate(MqttPayload packet) throws MQTTException {
		super(CREATE);
		parse(packet);
	}

	/**
	 * Asks for exclusive use of the destination.
	 */
	public void setExclusive() {
		exclusive = true;
	}
}
