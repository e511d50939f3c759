package com.ibm.mqttclient.utils.persistence;

/**
 * An application may receive an MqttPersistenceException when using a
 * {@link MqttClientPersistence} based Object to persist Mqtt messages to the store.
 * 
 * @see MqttClientPersistence
 * @see MqttFilePersistence
 */
public class MqttPersistenceException extends Exception {
	/**
	 * A fixed serialVersionUID keeps already serialized instances readable. Changing it breaks
	 * their deserialization.
	 */
	private static final long serialVersionUID = 300L;

    /**
     * Constructs an instance of
     * <code>MqttPersistenceException</code> with no detail message.
     */
    public MqttPersistenceException() {
        super();
    }
    
    /**
     * Constructs an instance with the specified cause.
     * @param cause
     */
    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }

    /**
     * Detail message only. No cause is set.
     */
    public MqttPersistenceException(String msg) {
        super(msg);
    }
}
