package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTNack;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Implementation of the MqttProducer interface
 * {@link com.ibm.mqttclient.v4.extended.MqttProducer}
 */
public class MqttProducerImpl implements MqttProducer {

	/**
	 * The session on which this producer will send its messages
	 */
	private MqttSessionImpl session = null;
	/**
	 * The MQTT resourceID that will be associated with this message producer
	 */
	private int producerId = 0;
	/**
	 * object used to coordinate everything to do with this producer
	 */
	private Object producerSync = null;
	/**
	 * the name of the resource associated with this messageProducer
	 */
	private String resourceName = null;
	MqttMessageImpl rcvdMessage = null;
	MQTTNack nackRcvd = null;
	/**
	 * Identifies the type of destination to which this message will be sent: 0 (queue) or 1 (topic)
	 */
	private byte destType = 1;
	/**
	 * Indicates whether the message producer will have an associated name with a well known resourceID
	 */
	private boolean identified = true;
	/**
	 * Holds unidentified producers for this session
	 */
	private HashMap unidentifiedProducers = null;
	/**
	 * Indicates whether messages published will be sent to a single or, in the case of a
	 * queue only, multiple message consumers
	 */
	private boolean exclusivePut = false;

	/**
	 * Creates an MQTT Message Producer. This MQTT
	 * Message Producer is responsible for sending
	 * messages through MQTT to the IBM WebSphere MQ Telemetry 
	 * Transport. The producer associates a queue name to the MQTT
	 * resource ID.
	 * @param session the messageProducer's session
	 * @param producerId the id of the messageProducer
	 * @param resourceName the name associated with the MQTT resourceID
	 * @param destType the type of destination associated with the resourceName ie 0 (queue) or 1 (topic)
	 */  
	public MqttProducerImpl(MqttSessionImpl session, int producerId, String resourceName, byte destType) {

		// A null resourceName makes this an unidentified producer. Such a producer creates and
		// caches one child producer per destination on send.
		this.session = session;
		this.producerId = producerId;
		this.resourceName = resourceName;
		identified = this.resourceName != null;
		this.destType = destType;
		producerSync = new Object();
		// Children are keyed by destination type followed by name. For example, type 1 and name
		// "a/b" give the key "1a/b".
		unidentifiedProducers = new HashMap();
	}

	/**
	 * Send an envelope-style message to the session.
	 * @exception MqttClosedException the producer is closed
	 * @exception MqttException if there is an internal
	 * unspecified error in the MQTTU client
	 */
	public void send(MqttMessage message) throws MqttException {
		// Check that the producer hasn't been closed
		isClosed();

		// Check if this session is part of a transacted session & in rollback
		// only state. If not just send message
		session.isRollbackOnly();
		// The cast requires a message built by this client's MqttMessageImpl; any other
		// MqttMessage fails with ClassCastException.
		MqttMessageImpl msg = (MqttMessageImpl) message;

		// Set the msg resource ID
		msg.getMQTTMessage().setResourceID(getProducerId());

		// serialize sends through this producer
		synchronized (producerSync) {

			MqttProducer mqttProducer = null;
			// check if this producer was create with an identified resourceID
			if (!identified) {
				// its an unidentified producer so do something about it
				String destinationKey = Byte.toString(message.getDestinationType()) + message.getDestinationName();
				// One child is created for each distinct destination and reused afterwards. The
				// map only grows and is never pruned.
				if (unidentifiedProducers.containsKey(destinationKey)) {
					mqttProducer = (MqttProducer) unidentifiedProducers.get(destinationKey);
				} else {
					byte destType = (message.getDestinationType() == 1) ? (byte) 0 : (byte) 1;
					// exclusivePut is passed by value. Changing it later does not affect children
					// already in the map.
					mqttProducer = session.createProducer(message.getDestinationName(), destType, (byte) 2, exclusivePut);
					unidentifiedProducers.put(destinationKey, mqttProducer);
				}
				// This overrides the resource ID set above, so the child's ID is the one sent with
				// the message.
				msg.getMQTTMessage().setResourceID(mqttProducer.getProducerId());
			}

			// Now call send on the session
			session.send(msg);
		}
	}

	/**
	 * Close the producer and tell the broker
	 * @exception MqttNegativeAckException interaction with broker caused the post of a negative ack
	 * @exception MqttException if there is an internal
	 * unspecified error in the MQTTU client
	 */
	public void close() throws MqttNegativeAckException, MqttClosedException, MqttException {
		close(true);
	}

	/**
	 * Close the producer
	 * @param sendCloseMessage indicates whether the "close" message should be sent to the broker
	 * @exception MqttNegativeAckException interaction with broker caused the post of a negative ack
	 * @exception MqttException if there is an internal
	 * unspecified error in the MQTTU client
	 */
	protected void close(boolean sendCloseMessage) throws MqttNegativeAckException, MqttClosedException, MqttException {

		// The ID is copied before clearing so the delete message and the session cleanup still use
		// the real ID. A zero producerId makes repeated closes do nothing.
		int theProducerId = producerId;
		// Check that the producer hasn't been closed
		if (theProducerId != 0) {
			//check this to prevent double closes
			producerId = 0;
			// send close to MQTT broker
			if (sendCloseMessage == true) {

				// close the producer on the server
				int msgId = session.getNextMessageId();
				// Now send close to the MQTT broker
				try {
					MQTTExtendedDelete deleteProducer = new MQTTExtendedDelete(msgId, 8);
					if (deleteProducer != null) {
						deleteProducer.setSessionID(session.getSessionId());
						deleteProducer.setResourceID(theProducerId);
						session.sendAndWaitForAck(deleteProducer);
					}
				} catch (MQTTException mqtte) {
					throw new MqttException(mqtte);
				} finally {
					// The message ID is released in finally, so it is returned even when the send
					// or the ack wait throws.
					session.releaseMessageIds(new int[] {msgId});
				}

				//if this is a unidentified producer then close all of the child producers created by it.
				if (!identified) {
					// Children are closed only on this path. Closing with sendCloseMessage false
					// leaves them open.
					closeUnidentifiedProducers();
				}
			}
			// remove the producer from the session
			session.producerClosed(theProducerId);
			// Clearing the session makes later send calls throw MqttClosedException through
			// isClosed.
			session = null;
		}
	}

	/**
	 * Gets the ID for this producer.
	 * @return the identifier for this message producer instance
	 */
	public int getProducerId() {
		return producerId;
	}

	/**
	 * Gets the name of the resource associated with this producer
	 * @return the name of the resource associated with this producer
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Indicates whether this producer is a queue producer
	 * @return true for queue producers and false otherwise
	 */
	public boolean isQueue() {
		// Any destType other than 0 or 1 makes both isQueue and isTopic false.
		return (destType == MqttSession.TYPE_QUEUE);
	}

	/**
	 * Indicates whether this producer is a topic producer
	 * @return true for topic producers and false otherwise
	 */
	public boolean isTopic() {
		return (destType == MqttSession.TYPE_TOPIC);
	}

	/**
	 * Checks whether the producer is still open
	 * @exception MqttClosedException if the producer is closed
	 */
	private void isClosed() throws MqttClosedException {
		// Check that the producer hasn't been closed
		if (session == null)
			throw new MqttClosedException();
	}

	/**
	 * Called by the session to set the exclusive put flag associated with
	 * @param exclusivePut indicates whether a queue message producer should send messages to a single
	 * or multiple message consumers
	 */
	protected void setExclusivePut(boolean exclusivePut) {
		this.exclusivePut = exclusivePut;
	}

	/**
	 * Returns true if the message producer was created with a well known
	 * resourceID
	 */
	protected boolean isIdentified() {
		return identified;
	}

	/**
	 * close the child unidentified producers for this session
	 */
	protected void closeUnidentifiedProducers() throws MqttException {
		// Children are closed but stay in the map.
		Iterator upIter = unidentifiedProducers.keySet().iterator();
		while (upIter.hasNext()) {
			MqttProducer producer = (MqttProducer) unidentifiedProducers.get(upIter.next());
			producer.close();
		}
	}
}
