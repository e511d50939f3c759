package com.ibm.mqttclient.utils.persistence;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Persistence for NO_PERSISTENCE: the data is held in memory only, from open() until close().
 * Each entry is a copy with the header and the payload joined.
 */
public class MqttMemoryPersistence implements MqttClientPersistence {

	private Hashtable data = null;

	public MqttMemoryPersistence() {
	}

	public synchronized void open(String key, String serverURI) throws MqttPersistenceException {
		if (data == null) {
			data = new Hashtable();
		}
	}

	/**
	 * Drops the data.
	 */
	public synchronized void close() throws MqttPersistenceException {
		checkOpen();
		data = null;
	}

	public synchronized void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		checkOpen();
		data.put(key, MqttPersistentData.join(key, persistable));
	}

	/**
	 * @return the data, or null if there is none for the key.
	 */
	public synchronized MqttPersistable get(String key) throws MqttPersistenceException {
		checkOpen();
		return (MqttPersistable) data.get(key);
	}

	public synchronized void remove(String key) throws MqttPersistenceException {
		checkOpen();
		data.remove(key);
	}

	/**
	 * @return the keys at the time of the call.
	 */
	public synchronized Enumeration keys() throws MqttPersistenceException {
		checkOpen();
		return ((Hashtable) data.clone()).keys();
	}

	public synchronized void clear() throws MqttPersistenceException {
		checkOpen();
		data.clear();
	}

	public synchronized boolean containsKey(String key) throws MqttPersistenceException {
		checkOpen();
		return data.containsKey(key);
	}

	private void checkOpen() throws MqttPersistenceException {
		if (data == null) {
			throw new MqttPersistenceException("Persistence is not open");
		}
	}
}
