package com.ibm.micro.registry;

/**
 * A component known to the Registry under a type and a name.
 */
public interface Provider {
	public String getName();

	public String getType();
}
