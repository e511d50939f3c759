package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttInvalidDestinationException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientImpl;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTUndo;
import com.ibm.mqttv4.types.internal.MQTTDestination;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * MqttSessionImpl
 *
 * 
 */
public abstract class MqttSessionImpl implements MqttSession, Runnable {
	// An instance of the connection
	private MqttExtendedClientImpl
		connection = null;

	// The instance of the session id 
	private int
		sessionId = 0;
	
	// To synchronize the incoming messages and the waiting threads
	// sending us messages
	private Object
		syncSession = null;

	// Used for determining whether the session has been notified of a message
	private boolean
		sessionNotified = false;
		
	// This keeps track of the extended nack received synchronously by send
	// and various other calls
	private MQTTNack
		nackRcvd = null;	
		
	// This keeps track of the ack received synchronously by send
	// and various other calls
	private MQTTAck
		ackRcvd = null;				
	
	// Keep track of which messages were sent and received in the current tranaction
	private Vector
		sentMsgIds = null;			
		
	/**
	 * Ids of received messages still to be confirmed or undone. Id 0 is never added.
	 */
	private Vector
		rcvdMsgIds = null;
		
	// The consumers owned by this session
	private Hashtable
		consumers = null;
		
	// The durable consumers owned by this session
	private Hashtable
		durableConsumers = null;	
	
	/* The producers owned by this session */
	private Hashtable 
	    producers = null;
	   
	// The valid range of identifiers
	private static final int
		MIN_OBJ_ID = 1,
		
		MAX_OBJ_ID = 65535;
		
	// The next consumer identifier
	private int
		nextConsumerId = MIN_OBJ_ID;
	
	/* The next producer identifier */
	private int
	    nextProducerId = MIN_OBJ_ID;
	    
	// Determine the number of listeners for this session
	private int
		listenerCount = 0;		
		
	// This represents the thread that messages get posted to
	// for delivering messages to the call listeners
	private Thread 
		listenerThread = null;	
		
	// Used to post messages to the thread waiting
	private Object
		listenerThreadSync = null;	
		
	// A message queue for the listener thread to access
	// when it is busy processing other messages
	// Can be either MQTTExtendedSend or MQTTExtendedAck
	private Vector 
		listenerMessageQueue = null;
		
	// Determine if a certain Mqtt-specific method got called in
	// in a message listener
	private boolean
		asyncCommitCalled = false;	
		
	// The message currently being processed in the MessageListener onMessage method
	private int
		currentAsyncMessageID = -1;		
		
	// The acknowledge mode of this session
	private int
		ackMode = 0;
		
	// Some internal state info - whether undo may be successful
	private boolean
		mustRollback = false;
		
	// Whether the session is being closed in an asynchronous
	// fashion
	private boolean
		isClosing = false;	

	/** 
	 * This constructor initializes the generic session information
	 * @param connection The connection instance that owns the session
	 * @param sessionId The new session identifier
	 * @param ackMode The acknowledge mode
	 */
	protected MqttSessionImpl(MqttExtendedClientImpl connection, 
							  int sessionId,
							  int ackMode) {
		// Initialize synchronizing objects
		syncSession = new Object();
		listenerThreadSync = new Object();
		sentMsgIds = new Vector();
		rcvdMsgIds = new Vector();
		
		// Initialize ack mode
		this.ackMode = ackMode;
		
		// Save generic awareness
		this.connection = connection;
		this.sessionId = sessionId;
		
		// Initialize listeners and consumers
		this.consumers = new Hashtable();
		this.durableConsumers = new Hashtable();
		this.producers = new Hashtable();
	}

	/** 
	 * This method will throw and exception if the
	 * connection was closed. 
	 * @exception MqttClosedException Thrown if the connection was closed
	 */
	private void isClosed() throws MqttClosedException {
		// connection becomes null only at the end of a completed close. A forced close that is
		// deferred for a running onMessage leaves it set.
		if (connection == null) {
			throw new MqttClosedException();
		}
	}
	
	/** 
	 * This method will throw an exception if the
	 * session is in the rollback only state.
	 * @exception IllegalStateException Thrown if the session is in the rollback only state
	 */
	protected void isRollbackOnly() throws IllegalStateException {
		// mustRollback is set by send on reason code 5 and cleared only by undoAll.
		if (mustRollback) {
			throw new IllegalStateException();
		}
	}
	
	/** 
	 * This method will get a new consumer number for this session
	 * @return A new consumer identifier
	 */
	private int getNextConsumerId() {
		int
			consumerId = 0;
		// This locks the consumers table itself, the same monitor its Hashtable methods use, so
		// concurrent creates get distinct ids.
		synchronized (consumers) {
			consumerId = nextConsumerId;
			nextConsumerId++;
			// Ids run from 1 to 65535 and wrap back to 1, so 0 is never issued. After 65535
			// creations the numbering repeats, and put replaces any entry still stored under a
			// reused id.
			if (nextConsumerId > MAX_OBJ_ID) {
				nextConsumerId = MIN_OBJ_ID;
			}
		}
		return consumerId;
	}		
	
	/**
	 * Creates a MQTTConsumer for the specified destination.
	 * @param destName The destination to create the consumer on
	 * @param destType The type of destination (0 = queue, 1 = topic)
	 * @param selector The message selector string
	 * @param noLocal Prevent echoing messages from own connection
	 * @param qos The quality of service to use with this destination
	 * @return The consumer to use to receive messages from this consumer
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create consumer
	 * @exception MqttInvalidDestinationException Thrown if the destination cannot be found
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
 	public MqttConsumer createConsumer(String destName, 
 									   byte destType, 
 									   String selector, 
 									   boolean noLocal, 
 									   byte qos,
 									   boolean exclusiveGet)
 		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 		
 		// The new consumer instance
 		MqttConsumer
 			consumer = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId(),
 			
 			// Get the next consumer number if applicable
 			consumerId = getNextConsumerId();	
 		try {
	 		// Create the extended create
	 		MQTTExtendedCreate
	 			createConsumer = new MQTTExtendedCreate(msgId, 1);
	 		if (exclusiveGet == true) {
	 			createConsumer.setExclusive();
	 		}
	 		
	 		// Determine the session awareness
	 		createConsumer.setSessionID(sessionId);
	 		createConsumer.setResourceID(consumerId);
	 		
	 		// Determine the destination information including selector
	 		MQTTDestination
	 			dest = new MQTTDestination();
	 		// The wire destination type is the inverse of the destType argument: argument 0
	 		// (queue) is sent as 1, and anything else as 0. createDurableConsumer always sends 0,
	 		// and createBrowser always sends 1.
	 		if (destType == TYPE_QUEUE) {
	 			dest.setDestinationType((byte) 1);
	 		}
	 		else {
	 			dest.setDestinationType((byte) 0);
	 		}
	 		
	 		// Determine the id of the consumer to create
	 		// Save the message selector on the consumer
	 		if ((selector != null) && (selector.trim().equals(""))) {
	 			selector = null;
	 		}
	        // A selector that is empty or only whitespace, such as "  ", has been turned into null
	        // above. The server and the local consumer therefore see no selector rather than a
	        // blank one.
	        dest.setMessageSelector(selector);
	        dest.setName(destName);
	        dest.setNoLocal(noLocal);
	        dest.setQoS(qos);
	        createConsumer.setDestination(dest);
	
	        // Now make the creation call and wait for the ack and if
	        // we get an ack that means we have already successfully created
	        // the consumer on the server side
	        sendAndWaitForAck(createConsumer);
	        	
	        // Now lets make our Mqtt consumer side of things
	        // Hit the exception notification in case we get closed
	        consumer = new MqttConsumerImpl(this, consumerId, destType, destName, selector, noLocal);
	        // The consumer is registered only after the server's ack, so a failed create leaves no
	        // local entry. receive routes incoming messages by this id.
	        consumers.put(new Integer(consumerId), consumer);
	        return consumer;
 		}
 		catch (MQTTException mqtte) {
 			// Only MQTTException is wrapped here. MqttException and its subclasses from
 			// sendAndWaitForAck propagate unchanged.
 			throw new MqttException(mqtte);
 		}
 		finally {
 			// Release the message id on every path, a nack included
        	connection.releaseMessageIds(new int[] { msgId });
 		}
 	}		
 	
	/**
	 * Creates a durable consumer
	 * @param topicName The topic to create the consumer on
	 * @param subName The name of the subscription
	 * @param selector The message selector string
	 * @param noLocal Prevent echoing messages from own connection
	 * @param qos The quality of service to use with this destination
	 * @return The consumer to use to receive messages from this consumer
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create consumer	 
	 * @exception MqttInvalidDestinationException Thrown if the name is specified invalid
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
 	 */
 	public MqttConsumer createDurableConsumer(String topicName, String subName, String selector, 
											 boolean noLocal, byte qos)
 		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 		
 		// The new consumer instance
 		MqttConsumer
 			consumer = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId(),
 			
 			// Get the next consumer number if applicable
 			consumerId = getNextConsumerId();	
 		
 		try {
	 		// Create the extended create
	 		MQTTExtendedCreate
	 			createConsumer = new MQTTExtendedCreate(msgId, 1);
	 		
	 		// Determine the session awareness
	 		createConsumer.setSessionID(sessionId);
	 		createConsumer.setResourceID(consumerId);
	 		
	 		// Determine the destination information including selector
	 		MQTTDestination
	 			dest = new MQTTDestination();
 			dest.setDestinationType((byte) 0);
	 		
	 		// Determine the id of the consumer to create
	 		// Save the message selector on the consumer
	 		if ((selector != null) && (selector.trim().equals(""))) {
	 			selector = null;
	 		}
	        // A blank selector is sent as null, as in createConsumer.
	        dest.setMessageSelector(selector);
	        dest.setName(topicName);
	        dest.setNoLocal(noLocal);
	        dest.setQoS(qos);
	        dest.setDurableSubscription(subName);
	        createConsumer.setDestination(dest);
	
	        // Now make the creation call and wait for the ack and if
	        // we get an ack that means we have already successfully created
	        // the consumer on the server side
	        sendAndWaitForAck(createConsumer);
	        	
	        // Now lets make our Mqtt consumer side of things
	        // Hit the exception notification in case we get closed
	        consumer = new MqttConsumerImpl(this, consumerId, subName, (byte) 1, topicName, selector, noLocal);
	        consumers.put(new Integer(consumerId), consumer);
	        
	        // Record this as a durable subscriber
	        durableConsumers.put(subName, consumer);
	        return consumer;
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	// Release this message id
	       	connection.releaseMessageIds(new int[] { msgId });
 		}
 	}			
 	
	/**
	 * Removes a durable consumer from the server.  Note that you have to create a
	 * consumer first before you can remove it
	 * @param durableName The durable consumer name to remove
	 * @exception MqttInvalidTopicException Thrown if the name is specified as a wildcard
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
 	public void removeDurableConsumer(String durableName)
 		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 			
 		// Use this message id 
 		int
 			msgId = getNextMessageId();
 		
 		try {
	 		// Create the extended delete of a consumer
	 		MQTTExtendedDelete
	 			deleteConsumer = new MQTTExtendedDelete(msgId, 1);
	 		
	 		// Determine the session awareness
	 		deleteConsumer.setSessionID(sessionId);
	 		
	 		// Determine the durable name and dest type
	 		MQTTDestination
	 			dest = new MQTTDestination();
	        dest.setDurableSubscription(durableName);
	        deleteConsumer.setDestination(dest);	        	        
	
	        // Now make the deletion call and wait for the ack and if
	        // we get an ack that means we have already successfully deleted
	        // the consumer on the server side
	        sendAndWaitForAck(deleteConsumer);
	        	
	        // Now close our Mqtt consumer side of things
	        MqttConsumerImpl 
	        	durableConsumer = (MqttConsumerImpl)durableConsumers.remove(durableName);
	        // The subscription has already been deleted on the server at this point. A local
	        // consumer is closed only if this session created it.
	        if (durableConsumer != null) {
	        	// Close the consumer that was found
	        	durableConsumer.close(false);
	        }
 		}
 		catch (MqttInvalidDestinationException mide) {
 		  	throw new MqttInvalidDestinationException(mide);
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	// Release this message id, whether or not this session created the consumer
	       	connection.releaseMessageIds(new int[] { msgId });
 		}
 	}

	/**
	 * Creates a temporary consumer.
	 * @param destType The type of destination (0 = queue, 1 = topic)
	 * @param selector The message selector string
	 * @param noLocal Prevent echoing messages from own connection
	 * @param qos The quality of service to use with this destination
	 * @return The consumer to use to receive messages from this consumer
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create consumer
	 * @exception MqttInvalidDestinationException Thrown if the destination cannot be found
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
 	public MqttConsumer createTemporaryConsumer(byte destType, 
 												String selector, 
 												boolean noLocal, 
 												byte qos,
 												boolean exclusiveGet) 
 		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 		
 		// The new consumer instance
 		MqttConsumer
 			consumer = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId(),
 			
 			// Get the next consumer number if applicable
 			consumerId = getNextConsumerId();	
 		try {
	 		// Create the extended create
	 		MQTTExtendedCreate
	 			createConsumer = new MQTTExtendedCreate(msgId, 2);
	 		if (exclusiveGet == true) {
	 			createConsumer.setExclusive();
	 		}
	 		
	 		// Determine the session awareness
	 		createConsumer.setSessionID(sessionId);
	 		createConsumer.setResourceID(consumerId);
	 		
	 		// Determine the destination information including selector
	 		MQTTDestination
	 			dest = new MQTTDestination();
	 		// Same inversion as in createConsumer: destType 0 is sent as 1, anything else as 0.
	 		if (destType == TYPE_QUEUE) {
	 			dest.setDestinationType((byte) 1);
	 		}
	 		else {
	 			dest.setDestinationType((byte) 0);
	 		}
	 		
	 		// Determine the id of the consumer to create
	 		// Save the message selector on the consumer
	 		if ((selector != null) && (selector.trim().equals(""))) {
	 			selector = null;
	 		}
	        // A blank selector is sent as null, as in createConsumer.
	        dest.setMessageSelector(selector);
	        dest.setNoLocal(noLocal);
	        dest.setQoS(qos);
	        createConsumer.setDestination(dest);
	
	        // Now make the creation call and wait for the ack and if
	        // we get an ack that means we have already successfully created
	        // the consumer on the server side
	        sendAndWaitForAck(createConsumer);
	        	
	        // Get the name of the temporary destination from the ack
	        String
	        	tempTopicName = ((MQTTExtendedAck)ackRcvd).getTemporaryTopicName();
	        	
	        // Now lets make our Mqtt consumer side of things
	        // Hit the exception notification in case we get closed
	        consumer = new MqttConsumerImpl(this, consumerId, destType, tempTopicName, selector, noLocal);
	        // tempTopicName is read from ackRcvd, the ack that unblockSession stored for this
	        // create. The cast requires that reply to be an MQTTExtendedAck.
	        consumers.put(new Integer(consumerId), consumer);
	        return consumer;
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	// Release this message id
	       	connection.releaseMessageIds(new int[] { msgId });
 		}
 	}	
	
 	/**
 	 * The consumer got closed
 	 * @param consumerId The id of the consumer to close
 	 */
 	protected void consumerClosed(int consumerId) {
 		// Remove the respective consumer
		MqttConsumer
			consumer = (MqttConsumer)consumers.remove(new Integer(consumerId));
		
		// If it is durable, remove the durable, so that
		// it can be created again after it was closed
		if ((consumer != null) && (consumer.isDurable() == true)) {		
			durableConsumers.remove(consumer.getDurableName());
		}
 	}
 	 
	/**
	 * Creates a MqttMessage for sending to Mqtt.
	 * @param destinationName The name of a queue, topic or durable subscription
	 * @param payload The contents of the message
	 * @param qos The quality of service for the message
	 * @param retain The retain flag of the message
	 * @param userProps A set of user-defined parameters to associate with the message.
	 * @return A new MqttMessage
	 * @exception MqttException Thrown if there was a problem creating the message
 	 */
	public MqttMessage createMqttMessage(String destinationName, 
										 byte[] payload, 
										 int qos, 
										 boolean retain, 
										 java.util.Hashtable userProps) throws MqttException {
		// Must not be closed or in rollback state to be valid
		isClosed();
		isRollbackOnly();	
		
		int
			msgId = 0;
		// QoS 0 messages get id 0 and draw nothing from the connection. receive likewise skips id
		// 0, so such messages never enter the confirm lists.
		if (qos > 0) {
			msgId = connection.getNextMessageId();
		}
		
		return new MqttMessageImpl(sessionId, msgId, 
							   	   destinationName, payload, 
							   	   qos, retain,
							   	   userProps);
	}
	
	/**
	 * Publishes a message to the specified destination.
	 * @param message The message to send
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create a producer	 
	 * @exception MqttInvalidDestinationException Thrown if the name is specified invalid
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
	public void send(MqttMessage message) 
		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
		// Must not be closed or in rollback state to be valid
		isClosed();
		isRollbackOnly();	  
		
		MqttMessageImpl
			msgImpl = (MqttMessageImpl)message;
			
		if (msgImpl.getMQTTMessage().getQoS() > 0) {
			int
				msgId = msgImpl.getMQTTMessage().getMessageID();
			
			// Record the submitted msg id
			sentMsgIds.add(new Integer(msgId));
		}
		try {
			sendAndWaitForAck(msgImpl.getMQTTMessage());
		}
		catch (MqttException me) {
			// Undo whatever this method did
			if (msgImpl.getMQTTMessage().getQoS() > 0) {
				int
					msgId = msgImpl.getMQTTMessage().getMessageID();
				
				// Clean out the submitted msg id
				sentMsgIds.remove(new Integer(msgId));
				
				// Release this msg id if the connection is still up
				if ((!(me instanceof MqttNotConnectedException)) && (connection != null)) {
					connection.releaseMessageIds(new int[] { msgId });
				}
			}
			
			// If the send got rejected then we have to set the session
			// as rollback only
			if (me instanceof MqttNegativeAckException) {
				if (((MqttNegativeAckException)me).getReasonCode() == 5) {
					// sendAndWaitForAck also throws reason code 5 when no reply came, so a
					// timed-out send leaves the session rollback-only too. Every guarded method
					// then throws IllegalStateException until undoAll clears the flag.
					mustRollback = true;
				}
			}
			throw me;
		}
	}

	/**
	 * This get called when the connection was closed forcibly
	 * @exception MqttNegativeAckException Thrown if the session is closed with undo errors
	 * @exception MqttException Thrown if the session is closed with undo errors
	 */
	protected void connectionClosed() 
		throws MqttNegativeAckException, MqttException {	
		// Notify any threads waiting for a nack/ack - they will not get it
		synchronized (syncSession) {
			// Wakes any thread in sendAndWaitForAck without setting sessionNotified, so that call
			// ends with reason code 5.
			syncSession.notifyAll();
		}
			
		// Close the session locally without telling the server
		close(-1);
	}
	 	
	/**
	 * Closes the session.
	 * @exception MqttNegativeAckException Thrown if the session is closed with undo errors
	 * @exception MqttException Thrown if the session is closed with undo errors
	 */
	public abstract void close() throws MqttNegativeAckException, MqttException;
	
	/**
	 * Closes the session.
	 * @param sessionType The delete type sent to the server, or -1 for a forced local close
	 * @exception MqttNegativeAckException Thrown if the session is closed with undo errors
	 * @exception MqttException Thrown if the session is closed with undo errors	 
	 */
	protected synchronized void close(int sessionType) 
		throws MqttNegativeAckException, MqttException {
		// Save the session awareness before we reset it
		int
			theSessionId = sessionId;
		
		// Initialize closing state
		isClosing = false;
			
		// Only activate closing logic if the session is still aware
		if (theSessionId != 0) {
			// Close all the consumers
			Iterator
				conIter = consumers.values().iterator();
				
			// Get rid of the consumers in this session
			while (conIter.hasNext()) {
				MqttConsumerImpl
					consumer = (MqttConsumerImpl)conIter.next();
					
				// A consumer whose onMessage is still running stays in the table and is only
				// flagged, so its close completes after onMessage returns. isClosing records that
				// at least one such consumer exists.
				if (consumer.isOnMessage() == false) {
					// Get rid of this consumer immediately
					conIter.remove();
					
					// Also get rid of the consumer in the session list
					if (sessionType == -1) {
						consumer.close(false);
					}
					else {
						consumer.close();
					}
				}
				else {
					// Aware that a consumer needs to be closed after
					// onMessage exits
					isClosing = true;
					
					// Let the consumer know that a synchronous close should
					// be completed when its onMessage exits
					consumer.setClosing(isClosing);
				}
			}
			
			// A forced close can't go on while a consumer is still
			// in onMessage, so the close is completed asynchronously
			if ((sessionType == -1) && (isClosing == true)) {
				// sessionId stays non-zero on this path, so a later close call runs the whole
				// sequence again.
				return;
			}
			
			/* Stop all the producers */
			Iterator 
			   producersIter = producers.values().iterator();
				   
			// Get rid of the producers in this session
			while (producersIter.hasNext()) {
			    MqttProducerImpl
			      producer = (MqttProducerImpl)producersIter.next();
			    //Always remove the producer from the session	
			    producersIter.remove();
	                    
	            // Close the producer
                if (sessionType == -1) {
                	producer.close(false);
                }
                else {
                	producer.close();
                }
			}
			
			// Mark this session as closed so that users from now on
			// can't access any methods
			sessionId = 0;
			
			// If there is a listener thread associated with this, we have
			// to tell that the session is closed and wait for the thread to die so
			// we don't contribute to a leak of threads
			if (listenerThread != null) {
				// sessionId is already 0, so the woken listener thread leaves its run loop and
				// join returns. If join is interrupted, the thread reference is dropped without
				// waiting further. A listener that closes the session from onMessage runs on that
				// thread, which then leaves the loop once onMessage returns.
				synchronized (listenerThreadSync) {
					listenerThreadSync.notifyAll();
				}
				
				// Wait for this session to join
				try {
					if (listenerThread != Thread.currentThread()) {
						listenerThread.join();
					}
				} 
				catch (InterruptedException ie) {} 
				listenerThread = null;
			}	
			
			// If this is not a forced close, delete the session itself
			// on the server
			if (sessionType > 0) {
				// Now we tell the server we are gone
				int
					msgId = connection.getNextMessageId();		
				try {				
					// Now tell the server the session is being deleted
					MQTTExtendedDelete deleteSession = 
						new MQTTExtendedDelete(msgId, sessionType);
					// theSessionId is used because sessionId was reset to 0 above. The session id
					// also serves as the resource id of the delete.
					deleteSession.setSessionID(theSessionId);
					deleteSession.setResourceID(theSessionId);
					sendAndWaitForAck(deleteSession);
				}
				catch (MQTTException mqe) {
					throw new MqttException(mqe);
				}
				finally {
					connection.releaseMessageIds(new int[] { msgId });
				}
			}
			
			// This is also reached for sessionType 0 and -1, which send the server nothing.
			// Clearing connection last makes isClosed throw from now on, and a second close finds
			// sessionId 0 and does nothing.
			connection.sessionClosed(theSessionId);
			isClosing = false;
			connection = null;
		}
	}	
	
	/**
	 * Obtains the session identifier.
	 * @return The session identifier
	 */
	public int getSessionId() {
		return(sessionId);
	}
	
	/**
	 * Determine if the session we are talking about is transacted
	 * @return true if the session is transacted
	 */
	public abstract boolean isTransacted();

	/**
	 * Get the next valid message identifier
	 * @return The next message identifier
	 */
	protected int getNextMessageId() throws MqttNotConnectedException, MqttException {
		return(connection.getNextMessageId());
	}

	/**
	 * Release the list of message identifiers
	 * @param msgIds The list of message identifiers to release
	 */
	protected void releaseMessageIds(int[] msgIds) {
		// After close the connection is null and this does nothing.
		if (connection != null) {
			connection.releaseMessageIds(msgIds);
		}
	}
	
	/**
	 * This call is used to send a message over
	 * the connection.  It just gets sent and 
	 * does not wait for a reply.
	 * @param message The message to send
	 * @exception MqttException An exception if something goes wrong
	 */
	protected void sendNoWait(MQTTMessage message) 
		throws MqttException, MqttNegativeAckException {
		// Simply make the send call
		connection.send(message);
	}

	/**
	 * This call is used when the caller wants to send an
	 * extended message and synchronously wait for an ack.
	 * @param message The message to send
	 * @exception MqttNotAuthorizedException Thrown if not authorized to make this call
	 * @exception MqttInvalidDestinationException Thrown if the name is specified invalid
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException An exception if something goes wrong
	 */
	protected void sendAndWaitForAck(MQTTMessage message) 
		throws MqttException, MqttNegativeAckException {
		try {
			// The lock is held from the send through to the wait. unblockSession needs the same
			// lock, so a reply that arrives early can only be stored once this thread is waiting.
			// The reply fields are cleared first, so a reply that came after an earlier call timed
			// out is not taken for the reply to this call.
			synchronized (syncSession) {
				// Initialize the ack received.  This way we are sure that we
				// certainly are synchronously waiting for the nack or ack.
				ackRcvd = null;
				nackRcvd = null;
				sessionNotified = false;
				
				// Make the send call
				connection.send(message);
				
				// Wait for a nack or ack to be received so we can complete
				syncSession.wait(connection.getRetryInterval());
				
				// Check to see if we got a nack
				MQTTNack
					theNack = nackRcvd;
					
				// Check to see if we got the session notified
				boolean
					isSessNotified = sessionNotified;
					
				// Clear out the nack and notify to prepare for the next wait
				nackRcvd = null;
				// ackRcvd is left as stored, because createTemporaryConsumer, createTemporaryTopic
				// and createTemporaryQueue read the temporary name from it after this returns.
				sessionNotified = false;
					
				// Now if we got notified, we need to determine whether
				// it was an ack or nack and deal appropriately
				if (theNack != null) {
					// Now map the nack to an exception
			 		MqttBaseClientImpl.mapNackToException(theNack);
				}
					 					 
				// There is one timed wait, for the connection's retry interval. If it ends without
				// unblockSession having run, either from a timeout or from the notifyAll in
				// connectionClosed, reason code 5 is thrown. send turns that code into the
				// rollback-only state.
				if (isSessNotified == false) {
					// The session hasn't been notified,
					// Probably because we were closed
					throw new MqttNegativeAckException((short) 5, null);
				}
			}
		}
		catch (InterruptedException ie) {
			throw new MqttException(ie);
		}        
	}
	
	/**
	 * This method will allow asynchronous processes
	 * to unblock a session waiting synchronously
	 */
	protected void unblockSession(MQTTAck ack, MQTTNack nack) {
		synchronized (syncSession) {
			sessionNotified = true;
			nackRcvd = nack;
			ackRcvd = ack;
			syncSession.notifyAll();
		}
	}
	
	/**
	 * This is a method call which gets called when an asynchronous ack is
	 * received from the other end
	 * @param ack The ack asynchronously received 
	 */
	protected void receive(MQTTAck ack) {
		unblockSession(ack, null);
	}	
	
	/**
	 * This is a method call which gets called when an asynchronous nack is
	 * received from the other end
	 * @param nack the nack asynchronously received
	 */
	protected void receive(MQTTNack nack) {
		// A nack both releases the waiting caller and is forwarded to the consumer named by its
		// resource id, if that consumer is registered in this session.
		unblockSession(null, nack);
		
		// Hit the exception notification in case we get closed
		MqttConsumerImpl
			consumer = (MqttConsumerImpl)consumers.get(new Integer(nack.getResourceID()));
		if (consumer != null) {			
			consumer.nackReceived(nack);
		}
	}
	
	/**
 	 * A message was received asynchronously by the connection.
 	 * @param resourceId The resource identifier to receive the message on
 	 * @param message The message received
 	 */
 	protected void receive(int resourceId, MQTTExtendedSend message) {		
		// Lookup the consumer we intend the message to be delivered to
		MqttConsumerImpl
			consumer = (MqttConsumerImpl)consumers.get(new Integer(resourceId));
		// A message for a consumer that was just closed or is unknown is neither delivered nor
		// recorded, so it is not confirmed as received.
		if (consumer == null) {
			return;
		}
			
		// A null message is not recorded, and with a listener it is not queued either. Without a
		// listener it is still passed to messageArrived.
		if (message != null) {
			int
				msgId = message.getMessageID();
			// Id 0 is never recorded, matching createMqttMessage, which gives QoS 0 messages id 0.
			if (msgId != 0) {
				rcvdMsgIds.add(new Integer(msgId));
			}
		}	
 		
		// If we are a listener, give it to the listener
        if (consumer.hasListener()) {
        	// Now lookup the target consumer
 			if (message != null) {
 				// The queue is appended under listenerThreadSync, the monitor run waits on.
 				// Because of that, the notifyAll cannot slip in between run's empty check and its
 				// wait.
 				synchronized (listenerThreadSync) {
 					message.setResourceID(resourceId);
 					// Remembered so confirm can recognise a confirm of just this message and skip
 					// waiting for it in a non-transacted session. The next queued message
 					// overwrites it.
 					currentAsyncMessageID = message.getMessageID();

					listenerMessageQueue.add(message);
		        	listenerThreadSync.notifyAll();
 				}
 			}
 		}
 		else {
 			// Don't use a listener mechanism, just post it as consumed
 			// when the listener is not around and it is explicitly receive type
 			consumer.messageArrived(message);
 		}
	}
	
	/**
 	 * A message ack was received asynchronously by the connection. If the
 	 * extended ack received is not intended for an explicit receive
 	 * and rather is supposed to be delivered to a message listener,
 	 * this method will convert this ack to a send and give it to the client.
 	 * @param resourceId The resource identifier to receive the message on
 	 * @param ack the ack containing the received message
   	 */
 	protected void receive(int resourceId, MQTTExtendedAck ack) {		
		// Lookup the consumer we intend the message to be delivered to
		MqttConsumerImpl
			consumer = (MqttConsumerImpl)consumers.get(new Integer(resourceId));
		// As for a send, an ack for a consumer that is gone is dropped
		if (consumer == null) {
			return;
		}
		
		// Determine if the expectedmessage type is for ack
		// If it is for ack it will just processed as is 		
		if (consumer.expectedMessageType == MqttConsumerImpl.MESSAGE_TYPE_BROWSE) {
			// Pass the ack on as is, either to the listener thread
			// or directly to the consumer
        	if (consumer.hasListener()) {
 				// With expectedMessageType 2 the consumer expects the ack itself, so the ack is
 				// queued or delivered unchanged.
 				synchronized (listenerThreadSync) {
 					ack.setResourceID(resourceId);
					listenerMessageQueue.add(ack);
		        	listenerThreadSync.notifyAll();
 				}
 			}
	 		else {
	 			// Don't use a listener mechanism, just post it as consumed
	 			// when the listener is not around and it is explicitly receive type
	 			consumer.messageArrived(ack);
	 		}
		}
		else {
			// This is a receive message and we should just receive this as is
        	// Now make a pseudo send message
			MQTTExtendedSend
				message = (MQTTExtendedSend)ack.getSentMessages()[0];
			// Otherwise only the first message carried in the ack is unwrapped. It is handled as
			// an incoming send, which also records its id for confirm.
			receive(resourceId, message);
		}
	}
	
 	/**
 	 * Confirms all the unconfirmed messages and their acknowledgements
 	 * @exception MqttNegativeAckException Thrown if not authorized to confirm an unconfirmed message or acknowledgement
 	 * @exception MqttException Thrown if some other problem occurs
 	 */
 	protected void confirm() throws MqttNegativeAckException, MqttException {
 		confirm(true, true);
 	}	
 	
 	/**
 	 * Confirms all the unconfirmed messages and their acknowledgements.  In Mqtt 4.0,
 	 * this method is only valid for confirming local messages and acks which are being
 	 * explicitly processed by the callee.
 	 * @param msgsSent Determine whether to confirm messages sent in this session
 	 * @param msgsReceived Determine whether to confirm messages received in this session
 	 * @exception MqttNegativeAckException Thrown if not authorized to confirm an unconfirmed message or acknowledgement
 	 * @exception MqttException Thrown if some other problem occurs
 	 */
 	protected void confirm(boolean msgsSent, boolean msgsReceived)
 		throws MqttNegativeAckException, MqttException {
 		// The list of message ids local client would like confirmed
 		int[]
 			sentIds = null,
 			rcvdIds = null;
 			
 		// Must not be closed or in rollback state to be valid
 		isClosed();
		// These checks run before a message id is drawn, so a failure here leaves nothing to
		// release.
		isRollbackOnly();  		
 		
 		// Get a new message id for the confirm
 		int
			msgId = connection.getNextMessageId();
			
 		// When msgsSent or msgsReceived is false, that list goes to the server as null.
 		if (msgsSent == true) {
			// Convert the list of sent message ids to a list
			sentIds = integerVectorToArray(sentMsgIds);
 		}
 		if (msgsReceived == true) {
 			// Convert the list of received message ids to a list
			rcvdIds = integerVectorToArray(rcvdMsgIds);
 		}
 		
 		// Create the confirm
 		MQTTExtendedConfirm 
 			confirm = new MQTTExtendedConfirm(msgId, sessionId, sentIds, rcvdIds);
 			
 		// Record that a confirm was made, e.g. from a message listener
 		asyncCommitCalled = true;
 			
 		// If the only received message id is the one currently being delivered
 		// asynchronously, don't wait for the response unless the session is
 		// transacted. Otherwise always wait.
 		try {
 			if ((rcvdIds != null) && (rcvdIds.length == 1) && 
 				(rcvdIds[0] == currentAsyncMessageID)) {

 				// We have used our asynchronous slot so we can't use it again
 				currentAsyncMessageID = -1;
 					
 				// Example: a listener confirms message 42 while currentAsyncMessageID is 42, so
 				// rcvdIds is {42}. In a non-transacted session the confirm is sent without waiting,
 				// and the slot is reset to -1, so a second confirm waits like any other.
 				if (isTransacted()) {
 					// We must wait for the confirm in transacted sessions
 					sendAndWaitForAck(confirm);
 				}
 				else {
 					// For asynchronous messages in non-transacted sessions
 					// we don't have to wait for the confirm
 					sendNoWait(confirm);
 				}
 			}
 			else {
 				// Send the confirmation message and wait for the ack
 				sendAndWaitForAck(confirm);	
 			}
 		}
 		finally {
 			// Release the message id of the confirm, also when it was nacked
 			connection.releaseMessageIds(new int[] { msgId });
 		}
 		
 		// Release the sent ids that were confirmed, none when msgsSent is false
 		connection.releaseMessageIds(sentIds);
 		
 		// Release the received ids that were confirmed, none when msgsReceived is false
 		connection.releaseMessageIds(rcvdIds);
 			
 		// Selectively clear out the sent and received ids
 		clearIntsFromVector(sentMsgIds, sentIds);
 		// Only the ids in the sentIds and rcvdIds snapshots are removed. Ids recorded by other
 		// threads after the snapshot stay listed for the next confirm or undo.
 		clearIntsFromVector(rcvdMsgIds, rcvdIds);	
		
		// Should close all of the unidentified producers in the session
		// Precondition: The produces that have being closed should still
		//				 be kept in the sentMsgIds. So this operation should
		//				 always be done after the sentMsgIds is closed.
		closeUnidentifiedProducers();
    }    
 	
 	/**
 	 * Remove the given ints from an integer vector
 	 */
 	private void clearIntsFromVector(Vector v, int [] values) {
		// Null means that side was not part of the confirm, so nothing is removed.
		if (values != null) {
	 		for (int i = 0;
	 			 i < values.length;
	 			 i++) {
				// new Integer makes this call remove(Object), which deletes by value. Passing an
				// int would select Vector.remove(int), which deletes by position.
				v.remove(new Integer(values[i]));
	 		}
	  	}
	}	   
 	
 	/**
 	 * Undoes the list of unconfirmed messages and their acknowledgements
 	 * @exception MqttNegativeAckException Thrown if not authorized to undo an unprocessed message or acknowledgement
 	 * @exception MqttException Thrown if some other problem occurs
 	 */
 	protected void undoAll()
 		throws MqttNegativeAckException, MqttException {
 			
 		// undoAll does not call isRollbackOnly, since undoAll is the only place mustRollback is
 		// cleared, and that happens only after the undo has been acked. A closed session has
 		// nothing to undo.
 		if (connection == null) {
 			// Not connected so there is no undo to perform
 			return;
 		} 		
 		
 		// Get a new message id for the undo
 		int
			msgId = connection.getNextMessageId();
			
 		// Create a scheduled undo command
 		MQTTUndo
 			undo = new MQTTUndo(msgId, sessionId);
 			
 		// Send the undo message and wait for the ack
 		try {
 			sendAndWaitForAck(undo);
 		}
 		finally {
 			// Release the message id of the undo
 			connection.releaseMessageIds(new int[] { msgId });
 		}
 		
 		// Release the list of sent ids
 		connection.releaseMessageIds(integerVectorToArray(sentMsgIds));
 		
 		// Release the list of received ids
 		connection.releaseMessageIds(integerVectorToArray(rcvdMsgIds));
 			
 		// Clear out the list of unconfirmed messages list
 		sentMsgIds.clear();
 		
 		// Clear out the list of unconfirmed received messages
 		rcvdMsgIds.clear();
 			
 		// Legal to perform operations again
 		mustRollback = false;
		
		// Should close all of the unidentified producers in the session
		// Precondition: The produces that have being closed should still
		//				 be kept in the sentMsgIds. So this operation should
		//				 always be done after the sentMsgIds is closed.	
		closeUnidentifiedProducers();
 	}
 	
 	/**
 	 * Get the integer identifiers from the given vector
 	 * @return int[] A list of integer message identifiers
 	 */
 	private int[] integerVectorToArray(Vector v) {
 		// The result to return
 		int[] 
 			values = null;
 			
 		// A null vector yields an empty array, never null.
 		if (v != null) {
 			// Initialize result
 			values = new int[v.size()];
 		
		 	// Now process all these via a synchronized iterator
		 	// This is used instead of copying a vector with add all
		 	synchronized (v) {
			 	// Vector's own methods lock this same object, so no id can be added or removed
			 	// while it is being copied.
			 	Iterator
			 		iter = v.iterator();
			 	int
			 		i = 0;
			 	while (iter.hasNext()) {
			 		values[i] = ((Integer)iter.next()).intValue();
			 		i++;
			 	}
		 	}
 		}
 		else {
 			values = new int[0];
 		}
		return(values);
 	}

 	/**
 	 * A new listener was added to the session (which is a consumer)
 	 */
 	protected void listenerAdded() {
 		// Synchronize for adding a listener
 		// Our listener thread will start too
 		synchronized (syncSession) {
            // Increment the listener count
            listenerCount++;
        	// The thread starts once, for the first listener. The queue is created before the
        	// thread starts, so run never sees a null queue. listenerRemoved only lowers the
        	// count, and the thread stops only when close sets sessionId to 0.
        	if (listenerThread == null) {
        		// Establish the message queue for supporting the listener
        		listenerMessageQueue = new Vector();
            	
            	// Start up the messaging thread that will deliver messages
        		// asynchronously to allow this thread to return to process
        		// incoming messages
            	listenerThread = new Thread(this, "MQTT Session:" + sessionId);
            	listenerThread.start();
            }
 		}
 	}

 	/**
 	 * A listener was removed from the session (which is a consumer)
 	 */
 	protected void listenerRemoved() {
 		// Synchronize for removing a listener
 		synchronized (syncSession) {
            // Decrement the listener count
            listenerCount--;
 		}
 	}
 	
 	/**
 	 * The run method is the actual method the thread will run
 	 * for the sole purpose of posting messages to the MessageListener
	 * of the connection.
 	 */
 	public void run() {
 		// An interrupt ends the delivery thread without any report.
 		try {
 			while (sessionId != 0) {
 				// Synchronize to see if there are any messages queued for processing
 				synchronized (listenerThreadSync) {          
		            // A single wait rather than a loop. After any wake-up the queue is checked
		            // again below, and the outer loop ends once close has set sessionId to 0.
		            if (listenerMessageQueue.isEmpty()) {
		                listenerThreadSync.wait();
		            }
		         }
 				
            	if (listenerMessageQueue.isEmpty() == false) {
            		// This will indicate whether a confirm was
            		// called in the message listener
            		asyncCommitCalled = false;
            		
            		// Get this item off the queue
            		MQTTMessage
            			mqttMessage = (MQTTMessage)listenerMessageQueue.remove(0);
            			
            		// Now determine the list of other consumers by using our own
            		// hashtable protocol
					MqttConsumerImpl
						consumer = (MqttConsumerImpl)consumers.get(new Integer(mqttMessage.getResourceID()));
					if (consumer != null) {
						// Determine the message type
						if (mqttMessage instanceof MQTTExtendedAck) {
			            	consumer.messageArrived((MQTTExtendedAck)mqttMessage);
			            	// Acks are delivered unchanged and never acknowledged automatically;
			            	// continue skips the auto-ack below.
			            	continue;
						}
						else {
			            	consumer.messageArrived((MQTTExtendedSend)mqttMessage);
						}
					}
					
					// If a mqtt commit wasn't made and a non-transacted message comes in
					// then automatically put in an ack
					if ((asyncCommitCalled == false) && (mqttMessage instanceof MQTTExtendedSend) &&
						(connection != null)) {
						// Build an ack for the received message
						MQTTExtendedAck
							ackSend = new MQTTExtendedAck((MQTTExtendedSend)mqttMessage);
						// asyncCommitCalled was cleared before delivery and is true only if the
						// listener called confirm. Otherwise a send is acked without waiting, even
						// when no consumer was registered for the resource id. A queued ack whose
						// consumer is gone is not acked, and nothing is sent once the listener
						// has closed the session.
						ackSend.setSessionID(sessionId);
						ackSend.setResourceID(mqttMessage.getResourceID());	
						try {
							// A failed automatic ack is only reported, so the thread keeps
							// delivering later messages.
							sendNoWait(ackSend);
						}
						catch (MqttException mqtte) {
							// Nothing to do other than report an error
							connection.performFFDC(Thread.currentThread(), mqtte, false);
						}
					}
            	}
 			}
 		}
 		catch (InterruptedException ie) {}
 	}

 	/**
 	 * The browser got closed
 	 * @param browserId The id of the browser to close
 	 */
 	protected void browserClosed(int browserId) {
 		// Close the respective consumer
		consumers.remove(new Integer(browserId));
 	}	

	/**
	 * Creates a queue browser.
	 * @param queueName The queue name to create the browser on
	 * @param selector The message selector string
	 * @param qos The quality of service for the browser
	 * @return The consumer to use to browse messages from this consumer
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create browser
	 * @exception MqttInvalidDestinationException Thrown if the name is specified invalid
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
 	public MqttConsumer createBrowser(String queueName, 
 								 	  String selector, 
 								 	  byte qos) 
 		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 		
 		// The new consumer instance
 		MqttConsumer
 			browser = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId(),
 			
 			// Get the next consumer number if applicable
 			browserId = getNextConsumerId();	
 		
 		try {
	 		MQTTExtendedCreate
	 			createBrowser = new MQTTExtendedCreate(msgId, 7);
	 		
	 		// Determine the session awareness
	 		createBrowser.setSessionID(sessionId);
	 		createBrowser.setResourceID(browserId);
	 		
	 		// Determine the destination information including selector
	 		MQTTDestination
	 			dest = new MQTTDestination();
 			// Browsers always use wire type 1, the value createConsumer sends for destType 0.
 			dest.setDestinationType((byte) 1);
	 		
	 		// Determine the id of the consumer to create
	 		// Save the message selector on the consumer
	 		if ((selector != null) && (selector.trim().equals(""))) {
	 			selector = null;
	 		}
	        // A blank selector is sent as null, as in createConsumer.
	        dest.setMessageSelector(selector);
	        dest.setName(queueName);
	        dest.setQoS(qos);
	        createBrowser.setDestination(dest);
	
	        // Now make the creation call and wait for the ack and if
	        // we get an ack that means we have already successfully created
	        // the consumer on the server side
	        sendAndWaitForAck(createBrowser);
	        	
	        // Now lets make our Mqtt consumer side of things
	        // Hit the exception notification in case we get closed
	        browser = new MqttConsumerImpl(this, browserId, (byte) 0, queueName, selector, false);
	        // Browsers share the consumer id sequence and table, so receive routes to them like
	        // any consumer. browserClosed removes them.
	        consumers.put(new Integer(browserId), browser);
	        return browser;
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	// Release this message id
	       	connection.releaseMessageIds(new int[] { msgId });
 		}
 	}		

	/**
	 * Creates an MqttProducer for the specified destination.
	 * @param destName The name of the queue or topic
	 * @param destType The type of destination (0 = queue, 1 = topic)
	 * @param qos The quality of service for the message
	 * @return The producer to use to send messages to the queue
	 * @exception MqttNotAuthorizedException Thrown if not authorized to create a producer	 
	 * @exception MqttInvalidDestinationException Thrown if the name is specified invalid
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
	 */
 	public MqttProducer createProducer(String destName, byte destType,
 									   byte qos,
 									   boolean exclusivePut)
		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
 		
 		// The new producer instance
 		MqttProducer
 			producer = null;
 			
 		// Get the next producer number if applicable
		int
			producerId = getNextProducerId();
			
		// Use this message id 
 		int
 			msgId = connection.getNextMessageId();
		
		try {
			// With a null destName the producer exists only locally and the server is told
			// nothing. A message id is still drawn, and finally releases it on every path.
			if (destName != null) {
			// Tell the server about the new producer
		 		MQTTExtendedCreate
		 			createProducer = new MQTTExtendedCreate(msgId, 8);
		 		if (exclusivePut == true) {
					createProducer.setExclusive();
		 		}
		 		
					// Determine the session awareness
			 		createProducer.setSessionID(sessionId);
			 		createProducer.setResourceID(producerId);		 		
		 		
			 		// Determine the destination information
			 		MQTTDestination
			 			dest = new MQTTDestination();
			 		// Same inversion as in createConsumer: destType 0 is sent as 1, anything else
			 		// as 0.
			 		if (destType == TYPE_QUEUE) {
			 			dest.setDestinationType((byte) 1);
			 		}
			 		else {
			 			dest.setDestinationType((byte) 0);
			 		}
			 		
			        dest.setName(destName);
			        dest.setQoS(qos);
			        createProducer.setDestination(dest);
			
			        // Now make the creation call and wait for the ack and if
			        // we get an ack that means we have already successfully created
			        // the producer on the server side
			        sendAndWaitForAck(createProducer);
			}	
   			// Now lets make our Mqtt producer side of things
	        producer = new MqttProducerImpl(this, producerId, destName, destType);
	        // Set the exclusive state
	        ((MqttProducerImpl)producer).setExclusivePut(exclusivePut);
	        // The producer is registered only after any server ack. producerClosed removes it by
	        // this id.
	        producers.put(new Integer(producerId), producer);
		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	// Release this message id
        	connection.releaseMessageIds(new int[] { msgId });
		}
 		return(producer);
	}
	
 	/**
 	 * Get the next producer number and increment by one
 	 * @return the next producer number
 	 */
 	private int getNextProducerId() {
 		int
 			producerId = 0;
 		synchronized (producers) {
 			producerId = nextProducerId;
 			nextProducerId++;
 			// Same range and wrap as consumer ids: 65535 is followed by 1.
 			if ( nextProducerId > MAX_OBJ_ID) {
 				nextProducerId = MIN_OBJ_ID;
 			}
 		}
 		return producerId;
 	}

	/**
 	 * The producer got closed
 	 * @param producerId The id of the producer to close
 	 */
 	protected void producerClosed(int producerId) {
 		// Close the respective producer
		producers.remove(new Integer(producerId));
 	}	

	/**
	 * Creates a temporary topic and returns its name
	 * @return The name of the new temporary topic
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
 	 */
	public String createTemporaryTopic() 
		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
	
		String
			tempTopicName = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId();
 		
 		try {
 			// Create a temporary topic, its name comes back in the ack
	 		MQTTExtendedCreate
	 			createTempTopic = new MQTTExtendedCreate(msgId, 9);	
 			createTempTopic.setSessionID(sessionId);
	 		sendAndWaitForAck(createTempTopic);
	 		// The name comes from the ack stored by unblockSession for this create. The cast
	 		// requires that reply to be an MQTTExtendedAck.
	 		tempTopicName = ((MQTTExtendedAck)ackRcvd).getTemporaryTopicName();
			return(tempTopicName);
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	connection.releaseMessageIds(new int[] { msgId });
 		}
	}

	/**
	 * Creates a temporary queue and returns its name
	 * @return The name of the new temporary queue
	 * @exception MqttNotConnectedException Thrown if not connected
	 * @exception MqttException Thrown if some other problem occurs
 	 */
	public String createTemporaryQueue() 
		throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
 		// Can't be closed or rollback only
 		isClosed();
 		isRollbackOnly();
	
		String
			tempQueueName = null;
 			
 		// Use this message id 
 		int
 			msgId = connection.getNextMessageId();
 		
 		try {
 			// Create a temporary queue, its name comes back in the ack
	 		MQTTExtendedCreate
	 			createTempQueue = new MQTTExtendedCreate(msgId, 3);	
 			createTempQueue.setSessionID(sessionId);
	 		sendAndWaitForAck(createTempQueue);
	 		// The name comes from the ack stored by unblockSession for this create. The cast
	 		// requires that reply to be an MQTTExtendedAck.
	 		tempQueueName = ((MQTTExtendedAck)ackRcvd).getTemporaryQueueName();
			return(tempQueueName);
 		}
 		catch (MQTTException mqtte) {
 			throw new MqttException(mqtte);
 		}
 		finally {
        	connection.releaseMessageIds(new int[] { msgId });
 		}
	}
	
	/**
	 * Obtains the acknowledge mode associated with the session
	 * @return The acknowledge mode
	 */
	public int getAckMode() {
		return ackMode;
	}
	
	/**
	 * Get all of the unidentified producers in the session close them
	 * @throws MqttException
	 */
	private void closeUnidentifiedProducers() throws MqttException {
		// The enumeration of all the producers in the session
		Enumeration
			producerEnum = producers.elements();
		// Now process each producer for the session
		while (producerEnum.hasMoreElements() == true) {
			MqttProducerImpl
				producerImpl = (MqttProducerImpl)producerEnum.nextElement();
			producerImpl.closeUnidentifiedProducers();	
		}
	}
	
	/**
	 * Obtains the closing state of the session
	 * @return <code>true</code> if a commit or rollback cannot be performed on 
	 *         the next activity
	 */
	 protected boolean isClosing() {
	 	// True while close is waiting for a consumer's onMessage to return.
	 	return(isClosing);
	 }

}
