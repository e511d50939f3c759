/*
 * Describes a client stack built from a stack definition string and listens for that stack's
 * provider. getModuleListener returns this object, and setMqttClient attaches the client whose
 * stack must be terminated when the provider goes away.
 */
package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.internal.modregistry.RegistryStackDescription;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttdirect.core.MqttDirectException;

public class ClientStackDescription extends RegistryStackDescription implements ProviderListener {

	private MqttBaseClientImpl mqttClient = null;
	
	public ClientStackDescription(String stack) throws MqttDirectException {
		super(stack);
	}
	
	protected ProviderListener getModuleListener() {
		return this;
	}
	
	public void setMqttClient(MqttBaseClientImpl mqttClient) {
		this.mqttClient = mqttClient;
	}
	
	public void serviceRegistered(Provider service) {
	}

	/**
	 * With a client attached, its stack is terminated first, and an MqttException is rethrown as a
	 * RegistryException, which skips removed(). Without a client, only removed() runs.
	 */
	public void serviceUnregistered(Provider service) throws RegistryException {
		if (mqttClient != null) {
			try {
				mqttClient.terminateStack();
			} catch (MqttException mqtte) {
				throw new RegistryException(mqtte);
			}
		}
		super.removed();
	}	
}
