package com.ibm.mqttdirect.core.utils;

/**
 * A simple iterator over the elements of a collection.
 */
public interface Iterator {
	public boolean hasNext();

	public Object next();
}
