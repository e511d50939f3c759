package com.ibm.mqttdirect.core;

/**
 * A module of a protocol stack. The anchor initialises the modules bottom-up, starts them
 * top-down and cleans them up when it is terminated.
 */
public interface IBaseModule extends IProtocolHandler {
	public String getName();

	public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException;

	public void startModule(Object arg) throws MqttDirectException;

	/**
	 * Called by the dispatcher when a timer set with IDispatcher.addTimer expires.
	 */
	public void handleTimeOut(long now, int timerId, Object token) throws MqttDirectException;

	public void cleanUp();
}
