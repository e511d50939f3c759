package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.utils.MqttPayload;

import java.util.Hashtable;

/**
 * Messages are built through MqttSession.createMqttMessage and passed to MqttSession.send or
 * MqttProducer.send. The JMS setters let the same object also carry JMS header values.
 */
public interface MqttMessage {	
	
	/**
     * Post connection property of the destination
     * 
     * @return
     */    
	String getDestinationName();
	
	/**
	 * Post connection property of the message
	 * 
	 * @return
	 */    
	int getQoS();
	
	/**
	 * Post connection property of the message
	 * 
	 * @return
	 */    
	boolean isRetained();

	/**
	 * Post connection property of the message
	 * 
	 * @return
	 */    
	boolean isDuplicate();
	
	/**
     * @return
	 */
	long getExpiry();
	
	/**
	 * @return
	 */
	byte getPriority();
    
	/**
	 * @param value
	 */
	void setExpiry(long value);
	
	/**
	 * @param value
	 */
	void setPriority(byte value);

	/**
	 * @param type
	 */
	void setMessageType(byte type);
	
	/**
	 * @return
	 */
	byte getMessageType();
	
	/**
	 * Held as a byte, like the MqttSession constants TYPE_QUEUE (0) and TYPE_TOPIC (1).
	 */
	byte getDestinationType();
	void setDestinationType(byte dType);	
	
	/**
	 * This is a raw Hashtable, so entries are untyped and need casting. Hashtable also rejects
	 * null keys and values with NullPointerException, so a property can never map to null.
	 */
	Hashtable getProperties();
    
    /**
     * Post connection property of the message
     * 
     * @return
     */
    MqttPayload getPayload();
    
    /***************************************************** JMS Methods (Extra) *************************************************************/
    
    /**
	 * Sets the message ID.
	 * <p>
	 * 
	 * @param id message ID
	 */
    void setJMSMessageId(String id);
    
    /**
	 * Get the message ID.
	 * <p>
	 * 
	 * @return id message ID
	 */
	String getJMSMessageId();
	
	 /**
	 * Sets the correlation ID
	 * <p>
	 * 
	 * @param id message correlation ID
	 */
    void setJMSCorrelationId(String id);
    
    /**
	 * Returns the correlation ID as a string
	 * <p>
	 * 
	 * @return id message correlation ID
	 */
	String getJMSCorrelationId();

	/**
	 * Sets the message timestamp.
	 * <p>
	 * 
	 * @param t message timestamp
	 */
	void setJMSTimestamp(long t);

	/**
	 * Returns the message timestamp.
	 * <p>
	 * 
	 * @return message timestamp
	 */
	long getJMSTimestamp();
	
	/**
     * Sets the JMSRedelivered Flag.
     * <p>
     * 
     * @param redelivered true/false
     */
	void setJMSRedelivered(boolean redelivered);
	
	/**
	 * Returns the redelivered flag.
	 * <p>
	 * 
	 * @return redelivered or not delivered.
	 */
	boolean getJMSRedelivered();
	
	/**
	 * Sets the replyTo field.
	 * <p>
	 * 
	 * @param replyTo
	 */	
	void setJMSReplyTo(String replyTo);
	
	/**
	 * Returns the replyTo field.
	 * <p>
	 * 
	 * @return replyTo 
	 */
	String getJMSReplyTo();
	
	/**
	 * Sets the JMS Type of this message
	 * <p>
	 * 
	 * @param type 
	 */
	void setJMSType(String type);
	
	/**
	 * Gets the JMS Type of this message
	 * <p>
	 * 
	 * @return type 
	 */
	String getJMSType();
	
	/***************************************************** Payload Methods *************************************************************/
	
	/**
     * Returns whether the payload of this message has been marked as null
     */
	boolean isPayloadNull();
	
	/**
     * Marks the payload of this message as null
     */
	void markPayloadNull();
}
