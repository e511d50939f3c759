package com.ibm.mqttdirect.core;

import com.ibm.micro.logging.Logger;

/**
 * Base of the client side anchors. A subclass reads its parameters in init, and in start opens
 * its connection, builds the stack with stackParams.instantiateStack and calls startStack with
 * the start argument of each module. An Initiator owns one stack and one dispatcher.
 */
public abstract class Initiator implements IStackAnchor {
	protected Stack stack = null;
	protected StackParameters stackParams = null;
	/** Guards starting and stopping; stopStack waits on it. */
	protected Object stackLock = new Object();
	/** Told of a stop nobody asked for; null while a requested stop runs. */
	protected CommsMgrCallback activeCallBack = null;
	protected IDispatcher dispatcher = null;
	protected Logger logger = null;
	private CommsMgrCallback callBack = null;
	private volatile boolean started = false;

	/**
	 * Keeps the parameters (not a copy) and sets up the dispatcher, which has one worker thread
	 * whatever maxThreads asks.
	 */
	public void init(int maxThreads, Logger logger, StackParameters params, CommsMgrCallback callBack) throws MqttDirectException {
		this.logger = logger;
		this.stackParams = params;
		this.callBack = callBack;
		this.dispatcher = new QueuedDispatcher(this);
	}

	public abstract void start() throws MqttDirectException;

	public abstract String getName();

	/**
	 * Links the modules of stack, checks the service each one gets from the one below and
	 * initialises them bottom-up, then starts them top-down, module i with args[i] (null past the
	 * end of args). On an error the modules initialised so far are cleaned up and
	 * stackHasStopped is called, so a subclass can close its connection.
	 */
	protected void startStack(Object[] args) throws MqttDirectException {
		synchronized (stackLock) {
			activeCallBack = callBack;
			int size = stack.getSize();
			int initialised = 0;
			try {
				for (int i = 0; i < size - 1; i++) {
					((IProvider) stack.getModule(i)).setUpModule((IRequestor) stack.getModule(i + 1));
					((IRequestor) stack.getModule(i + 1)).setDownModule((IProvider) stack.getModule(i));
				}
				for (; initialised < size; initialised++) {
					IBaseModule module = stack.getModule(initialised);
					if (initialised > 0) {
						((IRequestor) module).checkServiceProperties(((IProvider) stack.getModule(initialised - 1)).getServiceProperties());
					}
					module.initModule(this, stack, stackParams);
				}
				for (int i = size - 1; i >= 0; i--) {
					stack.getModule(i).startModule(i < args.length ? args[i] : null);
				}
				started = true;
			} catch (MqttDirectException e) {
				activeCallBack = null;
				for (int i = 0; i < initialised; i++) {
					stack.getModule(i).cleanUp();
				}
				stackHasStopped(stack, e);
				stack = null;
				throw e;
			}
		}
	}

	/**
	 * Sends a shutdown down from the top module and waits until the stack has stopped.
	 */
	protected void stopStack() throws MqttDirectException {
		synchronized (stackLock) {
			if (isStarted()) {
				activeCallBack = null;
				IBaseModule top = stack.getModule(stack.getSize() - 1);
				if (top == null) {
					throw new IllegalStateException("Malformed stack for anchor " + getName());
				}
				if (!stack.checkAndSetClosing(top)) {
					dispatcher.dispatchShutdownSend(top, null, null);
				}
				try {
					while (isStarted()) {
						stackLock.wait();
					}
				} catch (InterruptedException e) {
					throw new MqttDirectException(1009L, null, e);
				}
			}
		}
	}

	public void stopAllStacks() throws MqttDirectException {
		stopStack();
	}

	/**
	 * Marks the stack stopped and wakes stopStack. Further calls do nothing. A stop that was not
	 * asked for is told to the callback.
	 */
	public void stackHasStopped(Stack finishedStack, Throwable cause) {
		CommsMgrCallback toTell;
		synchronized (stackLock) {
			if (!started || finishedStack != stack) {
				return;
			}
			started = false;
			toTell = activeCallBack;
			activeCallBack = null;
			stackLock.notifyAll();
		}
		if (toTell != null) {
			toTell.stackStopped(this, cause);
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * An Initiator is not one of the modules of its stack.
	 */
	public boolean isPartOfStack() {
		return false;
	}

	/**
	 * Cleans up the modules and ends the dispatcher.
	 */
	public void terminate() throws MqttDirectException {
		if (stack != null) {
			for (int i = 0; i < stack.getSize(); i++) {
				stack.getModule(i).cleanUp();
			}
			stack = null;
		}
		((QueuedDispatcher) dispatcher).stop();
	}

	public IDispatcher getDispatcher() {
		return dispatcher;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * A daemon thread, not started.
	 */
	public Thread createThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}
}
