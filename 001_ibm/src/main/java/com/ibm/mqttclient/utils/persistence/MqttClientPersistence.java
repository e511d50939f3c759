package com.ibm.mqttclient.utils.persistence;

import java.util.Enumeration;

/**
 * Defines the interface for persistent storage of MQTT messages while they
 * are in the process of being delivered.
 * <p>
 * Message persistence follows these rules:
 * <ul>
 *  <li>A message MUST be added to the persistent store before being sent.</li>
 *  <li>A message MUST be kept in the persistent store until its delivery
 *  (at the requested QOS) is complete.</li>
 *  <li>A message MUST be deleted from the persistent store once it has been
 *  delivered.</li>
 *  <li>Any in flight messages that are in the persistent store after a
 *  restart MUST be delivered when a client successfully reconnects to
 *  the server, using the same client ID.</li>
 *  <li>Only one application will attempt to use the same persistent store
 *  for storing MQTT messages, hence keys do not need to be unique between
 *  clients.</li>
 * </ul>
 * <p>
 * The aim of these rules is to provide once and only once delivery.
 * <p>
 * An implementation of this interface MUST provide the guarantees of not
 * losing a message before it has been successfully delivered and also MUST
 * act as a consistent store in the event of the client failing and
 * restarting.
 * <p>
 * Storage implementations MUST keep disk based replica of the data they have
 * been asked to persist, ie the Store API does not return until the data
 * has actually been persisted using whatever mechanism is appropriate for
 * the storage medium. If for example, an implementation is persisting to the
 * file system it must ensure that data has been flushed from the OS buffers
 * to disk, preferrably using a forced write to ensure that the data is on
 * the persistent storage.
 * <p>
 * A "persistence key" is used to allow multiple applications to each use a
 * single persistent store (eg to persist to a single database). Each
 * application MUST specify a different key so that if each application
 * uses the same persistence implementation eg file persistence then different
 * files are used.
 * <p>
 * Persistence implementations must either create a new persistent store if
 * one does not already exist or re-open an existing store. Any data within
 * an existing store (from a previous run of the client) should be
 * retained.
 *
 */
public interface MqttClientPersistence {
    /**
     * Persistence type codes stored in MqttProperties. Its default persistenceType is the literal
     * 2, so renumbering these constants would silently change that default.
     */
    public static final int NO_PERSISTENCE = 0;
    /**
     * Implemented by MqttShutdownPersistence, which keeps messages in memory and writes them to
     * file only in close(). Anything still in memory when the process stops without close() is
     * lost.
     */
    public static final int SHUTDOWN_PERSISTENCE = 1; // Only good during normal client shutdown - otherwise, Client will treat any msgs in memory as lost
    /**
     * Value 2 is the default persistence type in MqttProperties.
     */
    public static final int FULL_PERSISTENCE = 2; // Full persistence - data safely written to log (or NFS)
    /**
     * The handler class name is held in MqttProperties.userDefinedPersistence, which defaults to
     * an empty string.
     */
    public static final int USER_DEFINED_PERSISTENCE = 3; // user define own Persistence handler
    
    /**
     * Initialize the persistent store, actually open one up associated with the
     * key and populate the caches with any persisted messages. A different
     * persistence key allows a separate persistent store to be opened. An
     * application may have multiple MQTT clients engaged in conversations
     * that will need to be persisted.
     * </p><p>
     * If the persistent store for the key is already open then just return.
     * </p>
     * @param key the key for the persistence store that should be created.
     * @param serverURI the serverURI for the connection we want to persist.
     * @throws MqttPersistenceException
     */
    public void open(String key, String serverURI) throws MqttPersistenceException;
    
    /**
     * Close the persistent store referred to. An application MUST call this
     * method when it has done with the persistence store but it still wants
     * the store to exist. For a file based store, it would close the file
     * handles for example. </br>
     * Closing a persistence storage can unintentionally affect other clients 
     * that are using the storage.
     * Persistence eventually needs to be closed after all use of the storage has completed. 
     * @throws MqttPersistenceException if no key had been used to open the store.
     */
    public void close() throws MqttPersistenceException;
    
    /**
     * Puts the specified data into the persistent store.
     * @param key the key for the data being persisted.
     * @param persistable The data to be persisted
     * @throws MqttPersistenceException
     */
    public void put(String key, MqttPersistable persistable) throws MqttPersistenceException;
    
    /**
     * Gets the specified data out of the persistent store.
     * @param key the key for the data being restored.
     * @return the persistable data
     * @throws MqttPersistenceException
     */
    public MqttPersistable get(String key) throws MqttPersistenceException;
    
    /**
     * Remove the data for the specified key. It is used both to remove
     * individual client data and remove a clients persistent store when
     * it is closed.
     * @param key the key for the data which should be removed.
     * @throws MqttPersistenceException
     */
    public void remove(String key) throws MqttPersistenceException;
    
    /**
     * Returns an enumeration of all the keys in the persistent store. This
     * API is used when warm restarting the client to check for any
     * outstanding messages that need to be delivered.
     * @return an enumeration containing all the keys in the store
     * @throws MqttPersistenceException
     */
    public Enumeration keys() throws MqttPersistenceException;
    
    /**
     * Clear all the data from the persistent store, deleting any claimed
     * file handles or other storage.
     * @throws MqttPersistenceException if it does not have a key that is can use
     * to clear the store.
     */
    public void clear() throws MqttPersistenceException;
    
    /**
     * Checks if a given key is in the persistent store
     * @param key the key to find in the persistent store
     * @return true if the key was found
     * @throws MqttPersistenceException
     */
    public boolean containsKey(String key) throws MqttPersistenceException;
}
