package com.ibm.micro.registry;

/**
 * Told when a Provider of the type it listens to is registered or unregistered.
 */
public interface ProviderListener {
	public void serviceRegistered(Provider provider) throws RegistryException;

	public void serviceUnregistered(Provider provider) throws RegistryException;
}
