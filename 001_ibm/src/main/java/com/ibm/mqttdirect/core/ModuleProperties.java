package com.ibm.mqttdirect.core;

import java.util.Hashtable;

/**
 * Service properties that modules offer to the module above.
 */
public final class ModuleProperties {
	private ModuleProperties() {
	}

	/**
	 * Sets the properties of a reliable, in-order byte stream. An MTU is not set here.
	 */
	public static void setTCPLikeProperties(Hashtable properties) {
		properties.put("InOrder", Boolean.TRUE);
		properties.put("Reliable", Boolean.TRUE);
	}
}
