package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClientFactory;
import com.ibm.mqttclient.v4.internal.base.ClientStackDescription;
import com.ibm.mqttclient.v4.internal.base.PredefinedProtocolStacks;
import com.ibm.mqttclient.v4.internal.extended.MqttExtendedClientFactoryImpl;

/**
 * The implementation of the buffered client factory functionality.
 */
public class MqttBufferedExtendedClientFactoryImpl extends MqttExtendedClientFactoryImpl implements MqttBufferedExtendedClientFactory {
	/**
	 * Constructor. Register the standard MQTT stacks.
	 */
	public MqttBufferedExtendedClientFactoryImpl() {
		// The standard MQTT protocol stacks are registered with this factory when it is
		// constructed, before any client is created from it.
		PredefinedProtocolStacks.registerMqttProtocolStacks(this);
	}
	
	
	/*
	 * Create a buffered extended MQTT client.
	 */
	public MqttExtendedClient createMqttBufferedExtendedClient(String clientId, String connectionUri, MqttProperties connProps) throws MqttException {
		// The cast expects the base factory to return an extended client. The instance built by
		// createClientInstance below is one.
		return (MqttExtendedClient) super.createMqttClient(clientId, connectionUri, connProps);
	}


	/**
	 * Creates a buffered extended client instance required for the specified stack.
	 * 
	 * @param clientId the client identifier.
	 * @param stack the stack description.
	 * @param connectionUri the URI required to connect to the server.
	 * @param connProps the connection properties required by the client.
	 * @return an instance of the buffered extended client.
	 * @exception MqttException if an internal problem occurs or one of the 
	 * required connection properties is missing or invalid.
	 */
	protected MqttBaseClient createClientInstance(String clientId, ClientStackDescription stack, String connectionUri, MqttProperties connProps) throws MqttException {
		// Every client built for a stack by this factory is a buffered extended client. It
		// receives this factory as its creator along with the caller's identifier, URI and
		// properties.
		return new MqttBufferedExtendedClientImpl(this, clientId, stack, connectionUri, connProps);
	}
}
