package com.ibm.mqttdirect.core;

/**
 * Told by an anchor when its stack stops without having been asked to.
 */
public interface CommsMgrCallback {
	public void stackStopped(IStackAnchor anchor, Throwable cause);
}
