/*
 * A non-transacted session for the buffered client that counts its sends, keeps its consumers and
 * producers, and hands incoming messages to consumers. Each send raises outstandingMessageCount
 * and messageSent lowers it; once close has set closed, isDeletable is true when that count
 * reaches zero. Consumers and producers are held in maps keyed by Integer ids from per-session
 * counters, and durable consumers are also held by subscription name. receive delivers a message
 * straight to a consumer without a listener, or queues it for the thread that listenerAdded
 * starts, which delivers it in run. acknowledge and undo go to the real session first, if one was
 * set by createSession or setRealSession, then to the client for this session id.
 */
package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedNonTransactedSession;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements Runnable so the session itself is the body of its listener thread.
 */
public class MqttBufferedNonTransactedSessionImpl implements MqttBufferedNonTransactedSession, Runnable {

    /**
     * If the session is created with id 0, the listener loop in run ends at once.
     */
    private int sessionId = 0;
    private int ackMode = 0;
    /**
     * Consumer and producer ids both start at 1 and only grow, so an id is never handed out twice
     * within a session.
     */
    private int nextConsumerId = 1;
    private int nextProducerId = 1;
    private HashMap consumers = null;
    private HashMap durableConsumers = null;
    private HashMap producers = null;
    /**
     * Lock for listenerCount and listenerThread; the queue itself is guarded by listenerThreadSync
     * instead.
     */
    private Object syncSession = null;
    private MqttBufferedExtendedClientImpl client = null;
    private MqttSession realSession = null;
    private int listenerCount = 0;
    private Thread listenerThread = null;
    private Object listenerThreadSync = null;
    /**
     * Raised by each send and lowered by messageSent, or by send itself when the client throws.
     */
    public int outstandingMessageCount = 0;
    /**
     * Null until the first listenerAdded creates it together with the listener thread.
     */
    private Vector listenerMessageQueue=null;
    private boolean closed=false;

    public MqttBufferedNonTransactedSessionImpl(MqttBufferedExtendedClientImpl client,  int sessionId, int ackMode) {
        this.client = client;
        this.ackMode = ackMode;
        this.sessionId = sessionId;
        consumers = new HashMap();
        durableConsumers = new HashMap();
        producers = new HashMap();
        syncSession = new Object();
        listenerThreadSync = new Object();
        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "MqttBufferedNonTransactedSessionImpl()", "sessionId = " + sessionId + " ackMode = " + ackMode, "");
    }

    public void send(MqttMessage message) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
    	// The count is raised before the client is called, and lowered again if client.send throws.
    	outstandingMessageCount++;
    	try {
    		// The message must be an MqttMessageImpl; the protocol message it wraps is what the
    		// client buffers.
    		client.send(((MqttMessageImpl)message).getMQTTMessage());
    	} catch (MqttException e) {
    		outstandingMessageCount--;
    		throw e;
    	}
    	Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "send(MqttMessage)", "outstandingMessageCount = " + outstandingMessageCount, "");
    }

    /**
     * Counts the same way as the public send but takes the protocol message directly, without
     * unwrapping.
     */
    protected void send(MQTTMessage message) throws MqttException {
    	outstandingMessageCount++;
    	try {
    		client.send(message);
    	} catch (MqttException e) {
    		outstandingMessageCount--;
    		throw e;
    	}
    	Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "send(MQTTMessage)", "outstandingMessageCount = " + outstandingMessageCount, "");
    }

    public void acknowledge() throws MqttNegativeAckException, MqttException {
    	try {
	    	// The real session is acknowledged first; if it throws, client.confirm is not reached
	    	// and the buffered messages stay unconfirmed.
	    	if  (realSession != null) {
	    		((MqttNonTransactedSession)realSession).acknowledge();
	    	}
	    	client.confirm(sessionId);
	        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "acknowledge()", "", "");
    	} catch (MqttPersistenceException mpe) {
    		Trace.throwing(this, "MqttBufferedNonTransactedSessionImpl", "acknowledge()", mpe);
    		throw new MqttException(mpe);
    	}
    }

    public void undo() throws MqttNegativeAckException, MqttException {
    	try {
	    	if  (realSession != null) {
	    		((MqttNonTransactedSession)realSession).undo();
	    	}
	    	// Same order as acknowledge: the real session is rolled back first, then the client's
	    	// buffered messages for this session.
	    	client.undo(sessionId);
	        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "undo()", "", "");
    	} catch (MqttPersistenceException mpe) {
    		Trace.throwing(this, "MqttBufferedNonTransactedSessionImpl", "undo()", mpe);
    		throw new MqttException(mpe);
    	}
    }

    /**
     * The session is marked closed here and its listener thread, if any, is interrupted so that it
     * ends. It becomes deletable once every outstanding send has been reported through messageSent.
     */
    public void close() throws MqttNegativeAckException, MqttException {
    	closed=true;
    	synchronized (syncSession) {
    		// The interrupt wakes run out of its wait, so the listener thread ends through its
    		// InterruptedException handler.
    		if (listenerThread != null) {
    			listenerThread.interrupt();
    		}
    	}
    	// The client is told after closed is set, so isDeletable can already be true if nothing is
    	// outstanding.
    	client.sessionClosed(this);
    }

    public MqttConsumer createBrowser(String queueName, String selector, byte qos) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        throw new java.lang.UnsupportedOperationException();
    }

    public MqttConsumer createConsumer(String destName, byte destType, String selector, boolean nolocal, byte qos, boolean exclusiveGet) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        int consumerId = getNextConsumerId();
        MqttConsumer consumer = new MqttBufferedConsumerImpl(this, consumerId, destType, destName, selector, nolocal);
        consumers.put(new Integer(consumerId), consumer);
        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "createConsumer()", "destName = " + destName + " selector = " + selector + " noLocal = " + nolocal + " qos = " + qos + " exclusiveGet = " + exclusiveGet + " consumerId = " + consumerId, "");
        return consumer;
    }

     public MqttConsumer createDurableConsumer(String topicName, String subName, String selector, boolean nolocal, byte qos ) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        int consumerId = getNextConsumerId();
        // Durable consumers are created with a destination type of (byte) 1 and are kept in
        // consumers, by id, as well as in durableConsumers.
        MqttConsumer consumer = new MqttBufferedConsumerImpl(this, consumerId, subName, (byte) 1, topicName, selector, nolocal);
        consumers.put(new Integer(consumerId), consumer);
        // Durable consumers are looked up and removed by their subscription name
        durableConsumers.put(subName, consumer);
        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "createDurableConsumer()", "topicName = " + topicName + " selector = " + selector + " noLocal = " + nolocal + " qos = " + qos + " consumerId = " + consumerId, "");
        return consumer;
    }

	public MqttMessage createMqttMessage(String destinationName, byte[] payload, int qos, boolean retained, Hashtable userProps) throws MqttException {
		int msgId = 0;
        // Only QoS 1 and 2 messages take an id from the client; QoS 0 messages are built with id
        // 0.
        if(qos>0) { msgId = client.getNextMessageId(); }
        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "createMqttMessage()", "destinationName = " + destinationName + " msgId = " + msgId, "");
        return new MqttMessageImpl(sessionId,msgId,destinationName,payload,qos,retained,userProps);
	}

    public String createTemporaryQueue() throws MqttNegativeAckException, MqttNotConnectedException, MqttException{
        throw new java.lang.UnsupportedOperationException();
    }

    public MqttConsumer createTemporaryConsumer(byte destType, String selector, boolean noLocal, byte qos, boolean exclusiveGet) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        throw new java.lang.UnsupportedOperationException();
    }

    public String createTemporaryTopic() throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
         throw new java.lang.UnsupportedOperationException();
    }

    public MqttProducer createProducer(String destName, byte destType, byte qos, boolean exclusivePut) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        int producerId = getNextProducerId();
        MqttProducer producer = new MqttBufferedProducerImpl(this, producerId, destName, destType, qos, exclusivePut);
        producers.put(new Integer(producerId), producer);
        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "createProducer()", "queueName = " + destName + " qos = " + qos + " exclusivePut = " + exclusivePut, "");
        return producer;
    }

    public void removeDurableConsumer(String durableName) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        // Removed by subscription name; an unknown name does nothing.
        MqttBufferedConsumerImpl durableConsumer = (MqttBufferedConsumerImpl)durableConsumers.remove(durableName);
        if  (durableConsumer != null) {
            durableConsumer.close();
            Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "removeDurableConsumer()", "durableName = " + durableName, "");
        }
    }

    public int getAckMode() {
        return ackMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isTransacted() {
        return false;
    }

    /**
     * Iterates the live map entries, keyed by Integer id with the consumer as value.
     */
    protected Iterator consumers() {
        return consumers.entrySet().iterator();
    }

    protected Iterator producers() {
        return producers.entrySet().iterator();
    }

    protected void asyncConsumerCreated(MqttBufferedConsumerImpl consumer)
throws MqttException {
    	client.asyncConsumerCreated(this,consumer);
    }

    protected void consumerClosed(MqttBufferedConsumerImpl consumer) {
    	client.consumerClosed(consumer);
    }

    protected void producerClosed(MqttBufferedProducerImpl producer) {
    	client.producerClosed(producer);
    }

    protected MqttBufferedConsumerImpl getConsumer(int id) {
        return (MqttBufferedConsumerImpl) consumers.get(new Integer(id));
    }

    protected MqttBufferedProducerImpl getProducer(int id) {
        return (MqttBufferedProducerImpl) producers.get(new Integer(id));
    }

    private int getNextConsumerId() {
        int consumerId = 0;
        // The lock on the map serialises only the counter, so two threads never get the same id.
        synchronized (consumers) {
            consumerId = nextConsumerId;
            nextConsumerId++;
        }
        return consumerId;
    }

    private int getNextProducerId() {
        int producerId = 0;
        synchronized (producers) {
            producerId = nextProducerId;
            nextProducerId++;
        }
        return producerId;
    }

    protected int getNextMessageId() throws MqttException {
        return client.getNextMessageId();
    }

    protected void listenerAdded() {
        synchronized (syncSession) {
            listenerCount++;
            // Only the first call starts the thread; later calls only count, and listenerRemoved
            // does not stop it.
            if (listenerThread == null) {
                listenerMessageQueue = new Vector();
                listenerThread = new Thread(this,"MQTT Session:" + sessionId);
                listenerThread.start();
            }
        }
    }

    protected void listenerRemoved() {
        synchronized (syncSession) {
            listenerCount--;
        }
    }

    public void run() {
        try {
            // The loop runs while sessionId is non-zero. It ends on the interrupt that close sends.
            while (sessionId != 0) {
                synchronized(listenerThreadSync){
                     // The wait happens only on an empty queue, so a message added before the wait
                     // is not missed.
                     if  (listenerMessageQueue.isEmpty()) {
                         listenerThreadSync.wait();
                    }
                }
                 // Checked again outside the lock, since an interrupt-free wake-up can find the
                 // queue empty.
                 if  (!listenerMessageQueue.isEmpty()) {
                    // Vector removal is synchronized, and index 0 gives first-in, first-out
                    // delivery.
                    MQTTMessage mqttMessage = (MQTTMessage) listenerMessageQueue.remove(0);
                    // The resource id was set to the consumer id by receive; if that consumer was
                    // closed meanwhile, the message is dropped.
                    MqttBufferedConsumerImpl consumer = (MqttBufferedConsumerImpl)consumers.get(new Integer(mqttMessage.getResourceID()));
                    if (consumer != null) {
                        Trace.data(this, "MqttBufferedNonTransactedSessionImpl", "run()", "mqttMessage = " + mqttMessage, "");
                        consumer.messageArrived( (MQTTExtendedSend)mqttMessage);
                    }
                }
            }
        }
        catch (InterruptedException ie) {
        }
    }

    protected void receive(int consumerId, MQTTExtendedSend message) {
        Trace.entry(this, "MqttBufferedNonTransactedSessionImpl", "run()", new Object[]{new Integer(consumerId)});
        // The consumer id must be registered in consumers when this is called.
        MqttBufferedConsumerImpl consumer = (MqttBufferedConsumerImpl)consumers.get(new Integer(consumerId));

        if (consumer.hasListener()) {
            // A null message is not queued for a listener, but it is passed to messageArrived when
            // there is no listener.
            if (message != null) {
                // Queue the message for the listener thread
                synchronized(listenerThreadSync){
                    // Stores the consumer id in the message so run can find the consumer after
                    // dequeuing.
                    message.setResourceID(consumerId);
                    listenerMessageQueue.add(message);
                    // Wakes the listener thread if it is waiting on an empty queue.
                    listenerThreadSync.notifyAll();
                }
            }
        } else {
        	consumer.messageArrived(message);
        }

		// Only real messages are counted as received by the client.
		if (message != null) {
			messageReceived();
		}

        Trace.exit(this, "MqttBufferedNonTransactedSessionImpl", "run()");
    }

    /** Reports a message that a consumer of this session received to the client. */
    protected void messageReceived() {
		try {
			// A failure while the client counts the message is ignored, so delivery still
			// completes.
			client.messageReceived();
		} catch (MqttException e) {}
    }

    protected void setRealSession(MqttSession sess) {
        realSession = sess;
    }

    protected MqttSession getRealSession() {
        return realSession;
    }

    protected MqttSession createSession(MqttExtendedClient realClient) throws MqttNegativeAckException, MqttNotConnectedException, MqttException {
        // The real session gets the same ack mode, and keeping it lets acknowledge and undo
        // forward to it.
        realSession = realClient.createNonTransactedSession(ackMode);
        return realSession;
    }

   	public int getOutstandingMessageCount() { return outstandingMessageCount; }

	public void messageSent() { outstandingMessageCount--; }

    /**
     * For example, a session closed with two sends outstanding becomes deletable only after
     * messageSent has been called twice.
     */
    public boolean isDeletable() { return closed && outstandingMessageCount==0; }

	/**
	 * Removes the consumer by id and, if it is durable, also by its subscription name from
	 * durableConsumers.
	 */
	public void consumerClosed(int consumerId) {
    	// Remove this consumer from the list
    	MqttConsumer consumer = (MqttConsumer)consumers.remove(new Integer(consumerId));
    	// If it's a durable consumer remove it from that list too
    	if(consumer != null && consumer.isDurable()) {
    		durableConsumers.remove(consumer.getDurableName());
    	}
    }

	public void producerClosed(int producerId) {
    	// Remove this producer from the list
    	producers.remove(new Integer(producerId));
    }
}
