package com.ibm.mqttdirect.core;

import java.util.Hashtable;

/**
 * A module that uses the module below it.
 */
public interface IRequestor extends IBaseModule {
	public void setDownModule(IProvider down);

	/**
	 * Throws if the properties offered by the module below do not meet this module's needs.
	 */
	public void checkServiceProperties(Hashtable offered) throws MqttDirectException;
}
