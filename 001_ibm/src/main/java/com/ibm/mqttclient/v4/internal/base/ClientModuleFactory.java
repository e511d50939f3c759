package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.modules.spi.ModuleFactory;

/**
 * Module factory of a client stack module class, made with its no-argument constructor.
 */
public class ClientModuleFactory implements ModuleFactory {
	private Class moduleClass;

	public ClientModuleFactory(Class moduleClass) {
		this.moduleClass = moduleClass;
	}

	public String getName() {
		return moduleClass.getName();
	}

	public String getType() {
		return TYPE;
	}

	public Object createInstance() throws InstantiationException, IllegalAccessException {
		return moduleClass.newInstance();
	}
}
