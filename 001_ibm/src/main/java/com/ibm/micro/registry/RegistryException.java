/*
 * Checked failure of a Registry action, built from a message or a cause.
 */
package com.ibm.micro.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 300L;

	public RegistryException(String msg) {
		super(msg);
	}

	public RegistryException(Throwable cause) {
		super(cause);
	}
}
