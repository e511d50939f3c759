package com.ibm.mqttv4.flows.internal;

/**
 * A message sent to a destination, by the client or delivered by the server (type 3). The form
 * on the wire is MQTTExtendedSend.
 */
public abstract class MQTTSend extends MQTTMessage {

	protected MQTTSend() {
		super(SEND);
	}
}
