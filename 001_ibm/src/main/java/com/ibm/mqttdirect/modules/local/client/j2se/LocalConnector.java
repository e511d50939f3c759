package com.ibm.mqttdirect.modules.local.client.j2se;

import com.ibm.micro.registry.Provider;

import java.io.IOException;

/**
 * What a broker running in the same JVM registers in the Registry, under its broker name, so
 * that LocalInitiator can connect to it.
 */
public interface LocalConnector extends Provider {
	public static final String TYPE = "LocalConnector";

	/**
	 * Opens a connection to the broker. Returns the client's ends, {InputStream, OutputStream}:
	 * the client reads the broker's frames from the first and writes its own to the second.
	 * Closing the output tells the broker the client has finished sending.
	 */
	public Object[] connect() throws IOException;
}
