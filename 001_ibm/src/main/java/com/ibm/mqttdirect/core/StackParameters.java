package com.ibm.mqttdirect.core;

import com.ibm.micro.modules.spi.ModuleFactory;
import com.ibm.micro.modules.spi.ModuleRegistry;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A stack definition and the parameters of one stack. The definition is
 * "Name;AnchorClass:key=value,...;ModuleClass;...;TopModuleClass": the stack name, the anchor,
 * then the modules bottom to top, each with optional parameters after the first ':'. Besides each
 * entry's own parameters there is one table of stack-wide parameters.
 * The object is passed on by reference: the anchor and the modules share it.
 */
public class StackParameters {
	private String stackName;
	/** The class names: entry 0 is the anchor, then the modules bottom to top. */
	private Vector classNames;
	/** The parameters of each entry (Hashtable of String to String), in the same order. */
	private Vector entryParams;
	private Hashtable stackParams;

	/**
	 * Parses a definition; a definition without a name, an anchor and a module, or with an option
	 * that is not key=value, throws 1010.
	 */
	public StackParameters(String definition) throws MqttDirectException {
		classNames = new Vector();
		entryParams = new Vector();
		stackParams = new Hashtable();
		String[] entries = definition.split(";");
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i].trim();
			if (entry.length() == 0) {
				continue;
			}
			if (stackName == null) {
				stackName = entry;
				continue;
			}
			int colon = entry.indexOf(':');
			String className = (colon < 0 ? entry : entry.substring(0, colon)).trim();
			Hashtable params = new Hashtable();
			String[] options = (colon < 0) ? new String[0] : entry.substring(colon + 1).split(",");
			for (int j = 0; j < options.length; j++) {
				String option = options[j].trim();
				if (option.length() == 0) {
					continue;
				}
				int equals = option.indexOf('=');
				if (equals <= 0) {
					throw new MqttDirectException(1010L, new Object[] {definition});
				}
				params.put(option.substring(0, equals).trim(), option.substring(equals + 1).trim());
			}
			if (className.length() == 0) {
				throw new MqttDirectException(1010L, new Object[] {definition});
			}
			classNames.addElement(className);
			entryParams.addElement(params);
		}
		if (classNames.size() < 2) {
			throw new MqttDirectException(1010L, new Object[] {definition});
		}
	}

	private StackParameters(StackParameters other) {
		stackName = other.stackName;
		classNames = other.classNames;
		entryParams = new Vector();
		for (int i = 0; i < other.entryParams.size(); i++) {
			entryParams.addElement(((Hashtable) other.entryParams.elementAt(i)).clone());
		}
		stackParams = (Hashtable) other.stackParams.clone();
	}

	/**
	 * A copy with its own tables, so that merges into it leave this object as it is. The values
	 * themselves are shared.
	 */
	public StackParameters copy() {
		return new StackParameters(this);
	}

	public String getStackName() {
		return stackName;
	}

	/**
	 * True if the class is the anchor or one of the modules of this definition.
	 */
	public boolean usesModule(String className) {
		return classNames.contains(className);
	}

	/**
	 * A new anchor of the class of entry 1 of the definition.
	 */
	public IStackAnchor instantiateAnchor() throws InstantiationException, IllegalAccessException {
		return (IStackAnchor) newInstance((String) classNames.elementAt(0));
	}

	/**
	 * New instances of the modules, bottom to top; a module that can't be made throws 1001 or 1002.
	 */
	public Stack instantiateStack(IStackAnchor anchor, String localAddr, String peerAddr) throws MqttDirectException {
		IBaseModule[] modules = new IBaseModule[classNames.size() - 1];
		try {
			for (int i = 0; i < modules.length; i++) {
				modules[i] = (IBaseModule) newInstance((String) classNames.elementAt(i + 1));
			}
		} catch (InstantiationException e) {
			throw new MqttDirectException(1001L, new Object[] {stackName}, e);
		} catch (IllegalAccessException e) {
			throw new MqttDirectException(1002L, new Object[] {stackName}, e);
		}
		return new Stack(modules, localAddr, peerAddr);
	}

	/**
	 * Made by the factory registered for the class in the ModuleRegistry, else by the class's
	 * no-argument constructor. A class that can't be found throws InstantiationException.
	 */
	private static Object newInstance(String className) throws InstantiationException, IllegalAccessException {
		ModuleFactory factory = ModuleRegistry.INSTANCE.getModuleFactory(className);
		if (factory != null) {
			return factory.createInstance();
		}
		try {
			return Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			InstantiationException ie = new InstantiationException(className);
			ie.initCause(e);
			throw ie;
		}
	}

	/**
	 * The parameter of the entry whose class is the module's class, or null.
	 */
	public Object getParamValue(Object module, String key) {
		int index = classNames.indexOf(module.getClass().getName());
		return index < 0 ? null : ((Hashtable) entryParams.elementAt(index)).get(key);
	}

	public Object getStackParamValue(String key) {
		return stackParams.get(key);
	}

	/**
	 * Sets a stack-wide parameter; a null value is ignored.
	 */
	public void mergeParams(String key, Object value) {
		if (value != null) {
			stackParams.put(key, value);
		}
	}

	/**
	 * Sets a parameter of the anchor's entry; a null value is ignored.
	 */
	public void mergeAnchorParams(String key, Object value) {
		if (value != null) {
			((Hashtable) entryParams.elementAt(0)).put(key, value);
		}
	}
}
