package com.ibm.micro.internal.modregistry;

import com.ibm.micro.modules.spi.ModuleFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;

/**
 * A stack definition, parsed into its default parameters. While it is in use, the listener of
 * getModuleListener() hears when a factory of one of its modules is registered or unregistered.
 */
public class RegistryStackDescription {
	private final StackParameters defaultParams;
	/** Passes on the events of this definition's modules only; null without a listener. */
	private final ProviderListener filter;

	public RegistryStackDescription(String stackDefinition) throws MqttDirectException {
		defaultParams = new StackParameters(stackDefinition);
		final ProviderListener listener = getModuleListener();
		if (listener == null) {
			filter = null;
		} else {
			filter = new ProviderListener() {
				public void serviceRegistered(Provider provider) throws RegistryException {
					if (defaultParams.usesModule(provider.getName())) {
						listener.serviceRegistered(provider);
					}
				}

				public void serviceUnregistered(Provider provider) throws RegistryException {
					if (defaultParams.usesModule(provider.getName())) {
						listener.serviceUnregistered(provider);
					}
				}
			};
			Registry.getRegistry().addTypeListener(ModuleFactory.TYPE, filter);
		}
	}

	/**
	 * The listener for the module factories of this stack; none here. Called from the
	 * constructor, before a subclass's fields are set.
	 */
	protected ProviderListener getModuleListener() {
		return null;
	}

	/**
	 * Shared by all users: take a copy before merging into it.
	 */
	public StackParameters getDefaultStackParameters() {
		return defaultParams;
	}

	/**
	 * Stops listening; the description can still be used.
	 */
	public void removed() {
		if (filter != null) {
			Registry.getRegistry().removeTypeListener(ModuleFactory.TYPE, filter);
		}
	}
}
