package com.ibm.mqttclient.utils.persistence;

import java.util.Enumeration;

/** Persistence for SHUTDOWN_PERSISTENCE.
 *  Messages are held in memory and written to a file persistence when this
 *  persistence is closed. When it is opened again, the messages stored in
 *  the file persistence are loaded back into memory.
 *
 */
public class MqttShutdownPersistence extends MqttMemoryPersistence {
	
	/**
	 * Disk copy of the in-memory store. Entries reach it only through close(), and are read from
	 * it only in open().
	 */
	private MqttFilePersistence file;
	private String directory;
	
	/** Create a Mqtt File Persistence object and store the directory for later use
	 * @param dir - the data directory used by the Mqtt File Persistence object
	 * @throws MqttPersistenceException if there is a problem reading persisted data
	 */
	public MqttShutdownPersistence (String dir) throws MqttPersistenceException {
		this.directory = dir;
		// Created in the constructor, so a failure to set up the file store is thrown from the
		// constructor, not from open().
		file = new MqttFilePersistence (directory);
	}
	
	/**
	 * Closes file and memory handles 
	 * @throws MqttPersistenceException if there is a problem closing either store.
	 */
	public void close() throws MqttPersistenceException {
		//dump all messages in memory to file
		Enumeration keys = keys();
		// Copies every in-memory entry to the file store. Messages put after open() reach disk
		// only here.
		while (keys.hasMoreElements() ) {
			String key  = (String) keys.nextElement();			
			file.put(key, get(key)); //dump all information in memory persistence to file
		}
        // Both stores are still open during the copy above. The file store is closed first, and
        // the memory store last.
        file.close();
        super.close();
	}
	
	/**
	 * Open file and memory handles 
	 * @param clientId the key for the persistence store that should be created.
     * @param serverURI the serverURI for the connection we want to persist.
	 * @throws MqttPersistenceException if there is a problem opening either store.
     */
	public void open(String clientId, String serverURI) throws MqttPersistenceException {
		// The memory store is opened first so that the put() calls in the loading loop have an
		// open store to write to.
		super.open(clientId, serverURI);
		file.open(clientId, serverURI);
		//load all file based information back to memory
		Enumeration keys = file.keys();
		while (keys.hasMoreElements() ) {
			String key  = (String) keys.nextElement();			
			// This put() goes to the memory store, not the file. The entry stays in the file store
			// until remove() or clear().
			put(key, file.get(key));
		}
	}

	/**
	 * Removes the data for the specified key.
	 * @param key the key for the data which should be removed.
	 * @throws MqttPersistenceException if there is a problem removing either store.
	 */
	public void remove(String key) throws MqttPersistenceException {
		// Removed from the file store as well, so a delivered message is not loaded again on the
		// next open().
		file.remove(key);
		super.remove (key);
	}
	
	/**
	 * Clears all the data from both stores 
     * @throws MqttPersistenceException 
	 */
	public void clear() throws MqttPersistenceException {
		// Both stores are cleared, so nothing is loaded again on the next open().
		file.clear();
		super.clear();
	}
}
