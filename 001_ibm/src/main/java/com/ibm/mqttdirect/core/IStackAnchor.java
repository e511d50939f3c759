package com.ibm.mqttdirect.core;

import com.ibm.micro.logging.Logger;

/**
 * The owner of a protocol stack: it sets up the connection, builds, starts and stops the stack,
 * and offers the modules its dispatcher, logger and threads.
 */
public interface IStackAnchor {
	public void init(int maxThreads, Logger logger, StackParameters params, CommsMgrCallback callBack) throws MqttDirectException;

	public void start() throws MqttDirectException;

	public boolean isStarted();

	/**
	 * Stops the stack and waits until it has stopped.
	 */
	public void stopAllStacks() throws MqttDirectException;

	/**
	 * Cleans up the modules and ends the dispatcher. Called on a caller's thread after the stop.
	 */
	public void terminate() throws MqttDirectException;

	public IDispatcher getDispatcher();

	public Logger getLogger();

	/**
	 * Client side anchors have names ending in "Initiator".
	 */
	public String getName();

	/**
	 * Returns a new thread, not yet started.
	 */
	public Thread createThread(Runnable runnable, String name);

	/**
	 * Called by the module that started the shutdown once both its directions are closed.
	 */
	public void stackHasStopped(Stack stack, Throwable cause);
}
