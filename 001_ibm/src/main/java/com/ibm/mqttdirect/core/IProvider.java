package com.ibm.mqttdirect.core;

import java.util.Hashtable;

/**
 * A module that serves the module above it.
 */
public interface IProvider extends IBaseModule {
	public void setUpModule(IRequestor up);

	/**
	 * The properties of the service offered, e.g. "InOrder", "Reliable" (Boolean) and "MTU"
	 * (Integer).
	 */
	public Hashtable getServiceProperties();
}
