package com.ibm.mqttdirect.modules.local.client.j2se;

import com.ibm.micro.logging.Logger;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.Registry;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A LocalInitiator connects a client to a broker running in the same JVM, found by its
 * BrokerName among the LocalConnectors of the Registry, and runs the stack over the pair of
 * streams the broker hands out.
 */
public class LocalInitiator extends Initiator {
	protected final String NAME = "LocalInitiator";
	public static final String BROKER_NAME = "BrokerName";

	protected String brokerName = null;
	protected InputStream in = null;
	protected OutputStream out = null;

	public String getName() {
		return NAME;
	}

	public void init(int maxThreads, Logger logger, StackParameters config, CommsMgrCallback callBack) throws MqttDirectException {
		super.init(maxThreads, logger, config, callBack);
		brokerName = (String) config.getParamValue(this, BROKER_NAME);
		if (brokerName == null) {
			throw new MqttDirectException(1102L, new Object[] {NAME, BROKER_NAME});
		}
	}

	public String toString() {
		return NAME + "@" + brokerName;
	}

	/**
	 * No broker of that name gives 1105, a broker that can't be connected to gives 1120.
	 */
	public void start() throws MqttDirectException {
		LocalConnector connector = null;
		Provider[] connectors = Registry.getRegistry().listComponents(LocalConnector.TYPE);
		for (int i = 0; i < connectors.length; i++) {
			if (brokerName.equals(connectors[i].getName())) {
				connector = (LocalConnector) connectors[i];
			}
		}
		if (connector == null) {
			throw new MqttDirectException(1105L, new Object[] {NAME, brokerName});
		}
		Object[] params;
		try {
			params = connector.connect();
		} catch (IOException ex) {
			throw new MqttDirectException(1120L, new Object[] {NAME}, ex);
		}
		in = (InputStream) params[0];
		out = (OutputStream) params[1];
		stack = stackParams.instantiateStack(this, NAME, brokerName);
		startStack(new Object[] {params});
	}

	/**
	 * The streams are closed before the superclass is told.
	 */
	public void stackHasStopped(Stack finishedStack, Throwable ex) {
		try {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		} catch (IOException ex2) {
			/* Ignore */
		}
		super.stackHasStopped(finishedStack, ex);
	}

	public boolean isPartOfStack() {
		return false;
	}
}
