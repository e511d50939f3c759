/*
 * Builds extended clients: the constructor registers the predefined protocol stacks first, then
 * createMqttExtendedClient goes through the base factory's createMqttClient, and this factory's
 * createClientInstance supplies an MqttExtendedClientImpl.
 */
package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttExtendedClientFactory;
import com.ibm.mqttclient.v4.internal.base.ClientStackDescription;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientFactoryImpl;
import com.ibm.mqttclient.v4.internal.base.PredefinedProtocolStacks;

public class MqttExtendedClientFactoryImpl
	extends MqttBaseClientFactoryImpl
	implements MqttExtendedClientFactory
{
	public MqttExtendedClientFactoryImpl()
	{
		// Need to register the default protocol stacks so that any client that
		// uses this factory automatically has the default protocol stacks
		// registered.
		PredefinedProtocolStacks.registerMqttProtocolStacks(this);
	}


	public MqttExtendedClient createMqttExtendedClient(String clientId,
												  	   String connectionUri,
						 		 				  	   MqttProperties connProps)
		throws MqttException
	{
		// The cast throws ClassCastException if the base call returns a client that is not an
		// MqttExtendedClient; the instances built below implement it.
		return (MqttExtendedClient) super.createMqttClient(clientId, connectionUri, connProps);
	}


	protected MqttBaseClient createClientInstance(String               clientId,
			  								      ClientStackDescription   stack,
			  								      String               connectionUri,
			  								      MqttProperties         connProps)
		throws MqttException
	{
		// The new client is handed this factory and begins with an empty session map, so no
		// sessions exist until one is created.
		return new MqttExtendedClientImpl(this, clientId, stack, connectionUri, connProps);
	}

}
