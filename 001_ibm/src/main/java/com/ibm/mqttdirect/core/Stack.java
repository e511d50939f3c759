package com.ibm.mqttdirect.core;

/**
 * The modules of one connection, bottom (index 0) to top, and the state of its shutdown.
 */
public class Stack {
	private final IBaseModule[] modules;
	private final String localAddr;
	private final String peerAddr;
	private boolean closing = false;
	private IBaseModule shutdownInitiator = null;

	public Stack(IBaseModule[] modules, String localAddr, String peerAddr) {
		this.modules = modules;
		this.localAddr = localAddr;
		this.peerAddr = peerAddr;
	}

	public IBaseModule getModule(int index) {
		return modules[index];
	}

	public int getSize() {
		return modules.length;
	}

	/**
	 * Returns true if the stack is closing already. Otherwise marks it closing with the module as
	 * the one that drives the shutdown, and returns false.
	 */
	public synchronized boolean checkAndSetClosing(IBaseModule module) {
		if (closing) {
			return true;
		}
		closing = true;
		shutdownInitiator = module;
		return false;
	}

	/**
	 * True for the module that drives the shutdown; only it reports the stack stopped.
	 */
	public synchronized boolean isShutdownInitiator(IBaseModule module) {
		return closing && shutdownInitiator == module;
	}

	public String getPeerAddr() {
		return peerAddr;
	}

	public String toString() {
		return localAddr + " - " + peerAddr;
	}
}
