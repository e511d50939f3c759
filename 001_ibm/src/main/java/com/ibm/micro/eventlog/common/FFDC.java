package com.ibm.micro.eventlog.common;

/**
 * First failure data capture: records the state around an unexpected exception.
 */
public interface FFDC {
	public void performFFDC(Thread theThread, Throwable theException, boolean fatal);
}
