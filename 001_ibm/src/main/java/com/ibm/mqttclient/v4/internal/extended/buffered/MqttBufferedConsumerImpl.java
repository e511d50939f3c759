package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttMessageListener;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedConsumer;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedNonTransactedSession;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

import java.util.Enumeration;

/**
 * The necessary methods associated with a buffered consumer.
 */
public class MqttBufferedConsumerImpl implements MqttBufferedConsumer, MqttMessageListener {
	/**
	 * This stays null until createConsumer or setRealConsumer supplies it.
	 */
	private MqttConsumer realConsumer;

	private int consumerId;
	private MqttBufferedNonTransactedSessionImpl session;
	private byte destType;
	private String destName;
	private String selector;
	private boolean isNoLocal;

	private String durableName = null;
	private boolean closed = false;

	/**
	 * This monitor guards rcvdMessage and the hand-off between get and the arrival callbacks.
	 */
	private Object consumerSync;
	private MqttMessageListener listener = null;
	private boolean listenerRunning = false;
	private MqttMessageImpl rcvdMessage = null;
	private MQTTNack nackRcvd = null;


	/**
	 * Create a non-durable consumer.
	 * @param session the creating session.
	 * @param consumerId the identifier of the consumer created.
	 * @param destType the type of destination.
	 * @param destName the name of destination the consumer is attached to.
	 * @param selector the selector string (may be NULL)
	 * @param isNoLocal if true then locally published messages are not 
	 * received.
	 */
	public MqttBufferedConsumerImpl(MqttBufferedNonTransactedSessionImpl session, int consumerId, byte destType, String destName, String selector, boolean isNoLocal) {
		this(session, consumerId, null, destType, destName, selector, isNoLocal);
	}


	/**
	 * Create a durable consumer.
	 * @param session the creating session.
	 * @param consumerId the identifier of the consumer created.
	 * @param durableName the durable name for the durable consumer.
	 * @param destType the type of destination.
	 * @param destName the name of destination the consumer is attached to.
	 * @param selector the selector string (may be NULL).
	 * @param isNoLocal if true then locally published messages are not 
	 * received.
	 */
	public MqttBufferedConsumerImpl(MqttBufferedNonTransactedSessionImpl session, int consumerId, String durableName, byte destType, String destName, String selector, boolean isNoLocal) {
		Trace.data(this, "MqttBufferedConsumerImpl", "MqttBufferedConsumerImpl()", "session = " + session + " consumerId = " + consumerId + " durableName = " + durableName + " destType = " + destType, "");

		this.session = session;
		this.consumerId = consumerId;
		this.durableName = durableName;
		this.destType = destType;
		this.destName = destName;
		this.selector = selector;
		this.isNoLocal = isNoLocal;

		consumerSync = new Object();
	}


	/**
	 * Actually create the consumer that will be used for sending subscriptions to 
	 * the server and receiving messages.
	 *
	 * @param realSession the session to use to create the consumer from.
	 * @exception MqttNegativeAckException if the message has been rejected by the server.
	 * @exception MqttNotConnectedException if we aren't connected to a broker.
	 * @exception MqttException if there is an internal problem.
	 */
	protected MqttConsumer createConsumer(MqttSession realSession) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
		// Actually create the real consumer.
		realConsumer = realSession.createConsumer(destName, destType, selector, isNoLocal, (byte) 2, false);

		Trace.data(this, "MqttBufferedConsumerImpl", "createConsumer()", "destName = " + destName + " destType = " + destType + " selector = " + selector + " isNoLocal = " + isNoLocal, "");

		// The real consumer delivers to this object, which forwards to the stored listener. It is
		// registered only if a listener was set before the real consumer was created.
		if (listener != null) {
			realConsumer.createListener(this);
		}

		return realConsumer;
	}


	/**
	 * Close the consumer.
	 * @throws MqttNegativeAckException
	 *            if the message has been rejected by the server.
	 * @throws MqttClosedException
	 *            if the consumer has already been closed.
	 * @exception MqttException
	 *                if there is an internal problem.
	 */
	public void close() throws MqttNegativeAckException, MqttClosedException, MqttException {
		// Marked closed here; the client closes the real consumer and removes this one from the
		// session on its worker thread.
		closed = true;
		session.consumerClosed(this);
	}

	
	/**
	 * Closes the listener, but keeps the consumer open, this frees up the listener so you can 
	 * set a new one.
	 * @throws MqttNegativeAckException
	 *            if the message has been rejected by the server.
	 * @throws MqttClosedException
	 *            if the consumer has already been closed.
	 * @exception MqttException
	 *                if there is an internal problem.
	 */
	public void closeListener() throws MqttNegativeAckException, MqttClosedException, MqttException {
	   // Set the listener to null - we can always create a new one.
	   listener = null;
	}
	
	
	/**
	 * Create a the listener for the consumer.
	 * @param listener the listener to use.
	 * @throws MqttNegativeAckException
	 *             if the message has been rejected by the server.
	 * @throws MqttClosedException
	 *             if the consumer has already closed.
	 * @exception MqttException
	 *                if there is an internal problem.
	 */
	public void createListener(MqttMessageListener listener) throws MqttNegativeAckException, MqttClosedException, MqttException {
		// As in get, a closed consumer takes no listener.
		isClosed();

		// We are asking for a listener so set the stored listener.
		this.listener = listener;

		// Let the session know that an asynchronous consumer has been created.
		session.asyncConsumerCreated(this);
	}
	
	
	/**
	 * Return whether the consumer has a listener set.
	 * @return whether the consumer has a listener set.
	 */
	protected boolean hasListener() {
		return listener != null;
	}


	/**
	 * Get a subscription message with the specified timeout.
	 *
	 * @param timeout the length of time to wait for a subscription message arrival.
	 * @return the message received from the broker or null if the timeout has passed.
	 * @throws MqttNegativeAckException if the message has been rejected by the server.
	 * @throws MqttClosedException if the consumer has already been closed.
	 * @throws MqttException if there is an internal problem.
	 * @throws IllegalStateException if there is a listener set on the consumer.
	 */
	public MqttMessage get(int timeout) throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException {
		// Before doing anything - we should check that we haven't already closed the consumer.
		isClosed();

		// Synchronous get is allowed only when no listener is set.
		if (listener == null) {
			// Declare the message that we will be returning.
			MqttMessage msgToReturn = null;

			// The request is sent while holding the monitor. The callbacks need the same monitor,
			// so a reply cannot be stored and notified before this thread is waiting.
			synchronized(consumerSync) { 
				// Allocate the message identifier from the count generator.
				int msgId = session.getNextMessageId();
	
				// Create a get context object to send the get message.
				MQTTGetContext getContext = new MQTTGetContext();
				// The request asks for exactly one message from offset 0, with the same timeout as
				// the local wait below.
				getContext.setAll(true);
				getContext.setMessagesToRetrieve(1);
				getContext.setRetrieveOffset(0);
				getContext.setTimeout(timeout);
	
				// Create the get message to send to the server.
				MQTTGet getMessage = new MQTTGet(msgId, consumerId, session.getSessionId(), getContext);
	
				// Send the get message to the server.
				session.send(getMessage);
	
				Trace.data(this, "MqttBufferedConsumerImpl", "get()", "consumerId = " + consumerId + " msgId = " + msgId + " timeout = " + timeout, "");
	
				// Wait here until we have been notified or the timeout has passed.
				try {
					// The value -1, as passed by get(), waits without limit. A timeout of 0 also
					// waits without limit, because Object.wait(0) does.
					if (timeout > -1) {
						consumerSync.wait(timeout);
					} else {
						consumerSync.wait();
					}
				} catch (InterruptedException ie) {
				}
	
				// If we have received a message then return it from this function.
				msgToReturn = rcvdMessage;
				// This is cleared so that a later get cannot return the same message twice.
				rcvdMessage = null;
			}

			// This will be null if timeout has expired.
			return msgToReturn;
		} else {
			throw new IllegalStateException();
		}
	}

	
	/**
	 * Block until a subscribed message arrives and return that message.
	 *
	 * @return a subscribed message from the broker.
	 * @exception MqttNegativeAckException if the message has been rejected by the server.
	 * @exception MqttClosedException if the consumer has already been closed. 
	 * @exception MqttException if there is an internal problem.
	 * @throws IllegalStateException if there is a listener set on the consumer.
	 */
	public MqttMessage get() throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException {
		return get(-1);
	}
	
	
	/**
	 * Callback to receive any messages when <code>get</code> is called.
	 * @param msg a message received from the broker.
	 */
	public void receive(MqttMessage msg) {
		synchronized(consumerSync) { 
			// The cast requires callers to pass MqttMessageImpl instances.
			rcvdMessage = (MqttMessageImpl) msg;
			consumerSync.notifyAll();
		}
		if (msg != null) {
			session.messageReceived();
		}
	}


	/*
	 * Callback for any incoming messages. If MQTTExtendedSend is null then just notify consumerSync so the get method exits.
	 */
	protected void messageArrived(MQTTExtendedSend message) {
		// Listener delivery runs while holding consumerSync, so a slow listener holds up any other
		// arrival or get on this consumer.
		synchronized(consumerSync) {
			// If we have a listener then we use it otherwise we do a get.
			if (listener != null) {
				MqttMessageImpl msg = new MqttMessageImpl(message);
				Trace.data(this, "MqttBufferedConsumerImpl", "messageArrived()", "JMSMessageID = " + msg.getJMSMessageId(), "");

				listener.messageArrived(msg);
			} else {
				// A null message still wakes a waiting get, which then returns null before its
				// timeout.
				if (message != null) {
					// Set the internal message and notify any threads into get waiting.
					rcvdMessage = new MqttMessageImpl(message);
				}
				consumerSync.notifyAll();
			}
		}
	}

	
	/**
	 * Return the consumer identifier.
	 * @return the consumer identifier.
	 */
	public int getConsumerId() {
		// The consumer id is also sent in each get request to identify this consumer.
		return consumerId;
	}


	/**
	 * If the consumer is a durable consumer then return the durable name, otherwise
	 * this will return null.
	 * @return the durable name for this consumer.
	 */
	public String getDurableName() {
		return durableName;
	}


	/**
	 * Not supported by this consumer.
	 * @throws UnsupportedOperationException always.
	 */
	public Enumeration getEnumeration() throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException {
		throw new UnsupportedOperationException();
	}


	/**
	 * Returns the queue or topic that the consumer is attached to.
	 * @return the queue or topic that the consumer is attached to.
	 */
	public String getResourceName() {
		return destName;
	}


	/**
	 * Returns the selector that is used to determine which messages the consumer
	 * receives.
	 * @return the selector that is used to determine which messages the consumer
	 * receives.
	 */
	public String getSelector() {
		return selector;
	}


	/**
	 * Returns true if the consumer is spawned by a durable subscription.
	 * @return true if the consumer is spawned by a durable subscription.
	 */
	public boolean isDurable() {
		return (durableName != null);
	}


	/**
	 * Returns true if local publications do not deliver messages to the consumer.
	 * @return true if local publications do not deliver messages to the consumer.
	 */
	public boolean isNoLocal() {
		return isNoLocal;
	}


	/**
	 * Returns true is the destination is a queue.
	 * @return true is the destination is a queue.
	 */
	public boolean isQueue() {
		// Destination type 0 is a queue and 1 is a topic. Any other value is neither.
		return destType == MqttSession.TYPE_QUEUE;
	}


	/**
	 * Returns true is the destination is a topic.
	 * @return true is the destination is a topic.
	 */
	public boolean isTopic() {
		return destType == MqttSession.TYPE_TOPIC;
	}


	// Basic method to check if we are closed or not.
	private void isClosed() throws MqttClosedException {
		// close sets the closed marker.
		if (closed) {
			throw new MqttClosedException();
		}
	}


	// Allows messages to be allocated to the consumer.
	public void messageArrived(MqttMessage message) {
		session.messageReceived();
		// Cast the MqttMessage back into an MqttMessageImpl so that we can extract the MQTTExtendedSend and pass it to the
		// other message arrived.
		messageArrived(((MqttMessageImpl) message).getMQTTMessage());
	}


	/**
	 * Return the real consumer associated with this consumer.
	 * @return the real consumer associated with this consumer.
	 */
	public MqttConsumer getRealConsumer() {
		return realConsumer;
	}

	/*
	 * When creating a consumer using a factory we need to set the reference
	 * to underlying stack object.
	 * @param consumer
	 */
	public void setRealConsumer(MqttConsumer consumer) {
		realConsumer = consumer;
	}
	
	/**
	 * Return the session that created the consumer.
	 * @return the session that created the consumer.
	 */
	protected MqttBufferedNonTransactedSession getSession() {
		return session;
	}
}
