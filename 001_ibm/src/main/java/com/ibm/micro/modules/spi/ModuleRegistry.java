package com.ibm.micro.modules.spi;

import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;

/**
 * The module factories, kept in the Registry under ModuleFactory.TYPE by module class name, so
 * that listeners of that type hear of them coming and going.
 */
public class ModuleRegistry {
	public static final ModuleRegistry INSTANCE = new ModuleRegistry();

	private ModuleRegistry() {
	}

	/**
	 * A factory for the same class is registered already: AlreadyRegisteredException.
	 */
	public void registerModuleFactory(ModuleFactory factory) throws AlreadyRegisteredException {
		try {
			Registry.getRegistry().registerComponent(factory);
		} catch (AlreadyRegisteredException e) {
			throw e;
		} catch (RegistryException e) {
			// Only a listener objected; the factory is registered.
		}
	}

	/**
	 * The factory for the class, or null.
	 */
	public ModuleFactory getModuleFactory(String className) {
		Provider[] factories = Registry.getRegistry().listComponents(ModuleFactory.TYPE);
		for (int i = 0; i < factories.length; i++) {
			if (factories[i].getName().equals(className)) {
				return (ModuleFactory) factories[i];
			}
		}
		return null;
	}
}
