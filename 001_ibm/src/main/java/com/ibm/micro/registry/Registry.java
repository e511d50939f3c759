package com.ibm.micro.registry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of the components in this JVM, by type and name. Listeners of a type are told when
 * a component of that type comes and goes.
 */
public class Registry {
	private static final Registry registry = new Registry();

	/** type -> (name -> Provider) */
	private final Hashtable components = new Hashtable();
	/** type -> Vector of ProviderListener */
	private final Hashtable listeners = new Hashtable();

	private Registry() {
	}

	public static Registry getRegistry() {
		return registry;
	}

	public void registerComponent(Provider provider) throws RegistryException {
		synchronized (this) {
			Hashtable named = (Hashtable) components.get(provider.getType());
			if (named == null) {
				named = new Hashtable();
				components.put(provider.getType(), named);
			}
			if (named.containsKey(provider.getName())) {
				throw new AlreadyRegisteredException(provider.getType() + ": " + provider.getName());
			}
			named.put(provider.getName(), provider);
		}
		tellListeners(provider, true);
	}

	public void unregisterComponent(Provider provider) throws RegistryException {
		synchronized (this) {
			Hashtable named = (Hashtable) components.get(provider.getType());
			if (named == null || named.remove(provider.getName()) == null) {
				throw new RegistryException("not registered: " + provider.getType() + ": " + provider.getName());
			}
		}
		tellListeners(provider, false);
	}

	/**
	 * Every listener of the provider's type is told, then the first RegistryException a listener
	 * threw is rethrown.
	 */
	private void tellListeners(Provider provider, boolean registered) throws RegistryException {
		Vector list;
		synchronized (this) {
			list = (Vector) listeners.get(provider.getType());
			list = (list == null) ? new Vector() : (Vector) list.clone();
		}
		RegistryException first = null;
		for (Enumeration e = list.elements(); e.hasMoreElements();) {
			ProviderListener listener = (ProviderListener) e.nextElement();
			try {
				if (registered) {
					listener.serviceRegistered(provider);
				} else {
					listener.serviceUnregistered(provider);
				}
			} catch (RegistryException re) {
				first = (first == null) ? re : first;
			}
		}
		if (first != null) {
			throw first;
		}
	}

	/**
	 * The listener is told of the components of the type registered so far, as of those to come:
	 * a client factory made after a stack was registered knows that stack.
	 */
	public void addTypeListener(String type, ProviderListener listener) {
		Provider[] present;
		synchronized (this) {
			Vector list = (Vector) listeners.get(type);
			if (list == null) {
				list = new Vector();
				listeners.put(type, list);
			}
			if (list.contains(listener)) {
				return;
			}
			list.addElement(listener);
			present = listComponents(type);
		}
		for (int i = 0; i < present.length; i++) {
			try {
				listener.serviceRegistered(present[i]);
			} catch (RegistryException e) {
				// the listener turned this one down; it still hears of the others
			}
		}
	}

	public synchronized void removeTypeListener(String type, ProviderListener listener) {
		Vector list = (Vector) listeners.get(type);
		if (list != null) {
			list.removeElement(listener);
		}
	}

	public synchronized Provider[] listComponents(String type) {
		Hashtable named = (Hashtable) components.get(type);
		if (named == null) {
			return new Provider[0];
		}
		Provider[] all = new Provider[named.size()];
		int i = 0;
		for (Enumeration e = named.elements(); e.hasMoreElements();) {
			all[i++] = (Provider) e.nextElement();
		}
		return all;
	}
}
