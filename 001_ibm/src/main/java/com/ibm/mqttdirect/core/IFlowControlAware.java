package com.ibm.mqttdirect.core;

/**
 * A module that waits when the dispatcher reports overload, until it is told the overload has
 * cleared.
 */
public interface IFlowControlAware {
	public void overloadCleared();
}
