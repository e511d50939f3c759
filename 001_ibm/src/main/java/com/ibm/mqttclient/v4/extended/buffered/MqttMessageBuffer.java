package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * Holds outgoing messages through their life cycle. enqueue adds a message. next hands it out for
 * sending. confirm records that it went over the link, and commit records that the server
 * acknowledged it. rollback puts in-flight messages back so they are sent again, and commitAll
 * acknowledges everything. Used and free space are in bytes. Messages keep the session id they had
 * when enqueued. The server issues a real id later, and the session map translates between the two
 * ids in both directions.
 */
public interface MqttMessageBuffer
{
   /**
    *
    * Add the message into the queue and buffer
    *
    * @exception  MqttException
    * @exception  MqttPersistenceException
    * @param      message  The MQTT message to buffer
    */
   public void enqueue(MQTTMessage message) throws MqttException, MqttPersistenceException;


   /**
    *
    * Gets the next message in the queue for sending over the link
    *
    * @exception  MqttPersistenceException
    * @exception  MqttException
    */
   public MQTTMessage next() throws MqttPersistenceException, MqttException;


   /**
    *
    * Confirms that a message has been transmitted over the link.
    *
    * @param      sessionId  Id of the session whose in-flight messages are meant
    */
   public void confirm(int sessionId) throws MqttPersistenceException, MqttException;


   /**
    *
    * Confirms that a message has been acknowledged by the receiving server.
    *
    * @param      sessionId  Id of the session whose in-flight messages are meant
    */
   public void commit(int sessionId) throws MqttPersistenceException;


   /**
    *
    * Confirms that all messages are acknowledged by the receiving server.
    */
   public void commitAll() throws MqttPersistenceException;


   /**
    *
    * Gets in-flight messages to be sent over the link again.
    *
    * @param      sessionId  Id of the session whose in-flight messages are meant
    */
   public void rollback(int sessionId) throws MqttPersistenceException, MqttException;


   /**
    *  This gets the total number of messages in the buffer.
    *
    * @return an int containing the number of messages
    */
   public int getMessageCount();


   /**
    * This gives the highest priority of any message in the queue.
    *
    * @return the highest priority.
    */
   public int getHighestMessagePriority();


   /**
    *
    * get the number of bytes used within the buffer
    *
    * @return  the number of bytes used
    */
   public int getUsedSpace();


   /**
    *
    * get the number of bytes free within the buffer
    *
    * @return  the number of bytes free
    */
   public int getFreeSpace();


   /*************************************************************************
    * Methods to maintain session id mapping.
    *************************************************************************/

   /**
    *
    * maps the sessionId
    *
    * @param      realSessionId  Id issued by the server
    * @param      bufferedSessionId  Id used to identify the message on original enqueue
    */
   public void addSessionMap(int bufferedSessionId, int realSessionId) throws MqttPersistenceException;


   /**
    *
    * Clears the session for realSessionId
    *
    * @param      realSessionId  Id issued by the server
    * @param      bufferedSessionId  Id used to identify the message on original enqueue
    */
   public void clearSessionMap(int bufferedSessionId, int realSessionId) throws MqttPersistenceException;


   /**
    *
    * Clears all the sessions in the map
    *
    */
   public void clearSessionMap() throws MqttPersistenceException;


   /**
    *
    * map a bufferedSessionId to a realSessionId
    *
    * @param      bufferedSessionId  Id used to identify the message on original enqueue
    * @return realSessionId  Id issued by the server
    */
   public int getRealSessionId(int bufferedSessionId);


   /**
    *
    * map a realSessionId  to a bufferedSessionId
    *
    * @param      realSessionId  Id issued by the server
    * @return bufferedSessionId  Id used to identify the message on original enqueue
    */
   public int getBufferedSessionId(int realSessionId);

}
