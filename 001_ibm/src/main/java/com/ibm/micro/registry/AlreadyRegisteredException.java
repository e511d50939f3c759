package com.ibm.micro.registry;

/**
 * A Provider of the same type and name is registered already.
 */
public class AlreadyRegisteredException extends RegistryException {
	private static final long serialVersionUID = 300L;

	public AlreadyRegisteredException(String msg) {
		super(msg);
	}
}
