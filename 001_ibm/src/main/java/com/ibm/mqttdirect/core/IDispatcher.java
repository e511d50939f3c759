package com.ibm.mqttdirect.core;

/**
 * Passes packets, shutdowns and timer expiries to the modules of a stack. A dispatch to a null
 * target is ignored. Nothing here throws: an error of a handler is logged and closes the stack.
 */
public interface IDispatcher {
	public void dispatchSend(IProvider target, IProtocolHandler source, Packet packet);

	public void dispatchReceive(IRequestor target, IProtocolHandler source, Packet packet);

	/**
	 * The packet is always taken. false means the dispatcher is overloaded: the caller should wait
	 * until fc.overloadCleared() is called, which happens on another thread.
	 */
	public boolean dispatchSendFC(IProvider target, IProtocolHandler source, IFlowControlAware fc, Packet packet);

	/**
	 * As dispatchSendFC, upwards.
	 */
	public boolean dispatchReceiveFC(IRequestor target, IProtocolHandler source, IFlowControlAware fc, Packet packet);

	public void dispatchShutdownSend(IProtocolHandler target, IProtocolHandler source, Throwable cause);

	public void dispatchShutdownReceive(IProtocolHandler target, IProtocolHandler source, Throwable cause);

	/**
	 * Calls handler.handleTimeOut after millis (at once if millis is not positive), again every
	 * millis if repeating. Returns the timer id, 1 or more and not reused.
	 */
	public int addTimer(int millis, boolean repeating, IBaseModule handler, Object token);

	/**
	 * Does nothing for an unknown or expired id.
	 */
	public void removeTimer(int timerId);

	public void unregisterFlowControlModule(IFlowControlAware module);
}
