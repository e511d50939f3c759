package com.ibm.msg.client.commonservices.componentmanager;

import java.util.Vector;

/**
 * Stand-in for the component manager of the JMS provider layer: the one instance in the JVM keeps
 * the components registered with it, in the order they came.
 */
public class ComponentManager {
	private static final ComponentManager instance = new ComponentManager();

	private final Vector components = new Vector();

	private ComponentManager() {
	}

	public static ComponentManager getInstance() {
		return instance;
	}

	public void registerComponent(Component component) {
		components.add(component);
	}

	/**
	 * Throws IllegalStateException when the component is not registered.
	 */
	public void unregisterComponent(Component component) {
		if (!components.remove(component)) {
			throw new IllegalStateException("not registered: " + component);
		}
	}

	/**
	 * The components registered now, for the host to list.
	 */
	public Component[] getComponents() {
		return (Component[]) components.toArray(new Component[0]);
	}
}
