package com.ibm.mqttclient.v4.base.spi;

import com.ibm.micro.registry.Provider;

/**
 * A protocol stack for a URL scheme: getName() is the scheme, e.g. "tcp://", and
 * getStackDefinition() the stack built for it.
 */
public interface MqttStackProvider extends Provider {
	public static final String TYPE = "MqttStackProvider";

	public String getStackDefinition();
}
