package com.ibm.micro.modules.spi;

import com.ibm.micro.registry.Provider;

/**
 * Makes the instances of one stack module class; its name is that class's name.
 */
public interface ModuleFactory extends Provider {
	public static final String TYPE = "ModuleFactory";

	public Object createInstance() throws InstantiationException, IllegalAccessException;
}
