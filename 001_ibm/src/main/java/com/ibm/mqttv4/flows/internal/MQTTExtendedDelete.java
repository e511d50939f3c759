package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Asks the server to delete a session, consumer, listener or producer, or (type 1 with resource
 * id 0 and a destination naming only the durable subscription) a durable subscription. The
 * encoding is that of MQTTResourceMessage.
 */
public class MQTTExtendedDelete extends MQTTResourceMessage {

	/**
	 * @param resourceType the kind of resource, 1 to 9.
	 * @throws MQTTException if the resource type is unknown.
	 */
	public MQTTExtendedDelete(int msgId, int resourceType) throws MQTTException {
		super(DELETE, msgId, resourceType);
	}

	/**
	 * Parses a received delete.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no delete or is cut short.
	 */
	public MQTTExtendedDelete(MqttPayload packet) throws MQTTException {
		super(DELETE);
		parse(packet);
	}
}
