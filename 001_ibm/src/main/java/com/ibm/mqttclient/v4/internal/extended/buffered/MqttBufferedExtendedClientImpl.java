/*
 * Buffers outbound MQTT sends and gets in a persisted message buffer and drains them through a
 * real, unbuffered extended client on a dedicated worker thread. The constructor opens the
 * persistence chosen by the connection properties and builds the outbound buffer on it.
 * createConnection then starts the connection thread, the transmission-control manager and the
 * worker, in that order. Connection-thread and transmission-control callbacks drive onConnect and
 * onDisconnect, which rebuild or drop the real sessions, consumers and producers behind each
 * buffered one. All of that work, and the worker's sending, happens under the connectionThread
 * monitor. The worker also waits on the outboundBuffer monitor, which send and closeConnection
 * notify.
 */
package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.tc.TCException;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.internal.tc.TCState;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttclient.admin.MqttBufferedClientAdminFactory;
import com.ibm.mqttclient.admin.internal.MqttBufferedClientAdminFactoryImpl;
import com.ibm.mqttclient.utils.persistence.MqttClientPersistence;
import com.ibm.mqttclient.utils.persistence.MqttFilePersistence;
import com.ibm.mqttclient.utils.persistence.MqttMemoryPersistence;
import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.utils.persistence.MqttShutdownPersistence;
import com.ibm.mqttclient.v4.base.MqttAlreadyConnectedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttclient.v4.extended.MqttConnCallback;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.MqttTransactedSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClient;
import com.ibm.mqttclient.v4.extended.buffered.MqttMessageBuffer;
import com.ibm.mqttclient.v4.internal.base.ClientStackDescription;
import com.ibm.mqttclient.v4.internal.base.CommsLogger;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientFactoryImpl;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientImpl;
import com.ibm.mqttclient.v4.internal.extended.MqttExtendedClientFactoryImpl;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;
import com.ibm.mqttv4.flows.internal.MQTTControl;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.msg.client.commonservices.nls.NLSServices;
import com.ibm.msg.client.provider.ProviderExceptionListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Serves as the application-facing buffered client, as the connection callback registered on the
 * real client, and as the Runnable of the "JMS Client Buffer" worker thread.
 */
public class MqttBufferedExtendedClientImpl implements MqttBufferedExtendedClient, MqttConnCallback, 
Runnable, FFDC {

	/**
	 * Initial transmission-control state; it stays in effect until createConnection stores the
	 * state returned by tc.start or a tc callback replaces it.
	 */
	private TCState DEFAULT_TRANSMIT_CONTROL_STATE_STOPPED = new TCState(0, 30, -2);
	/**
	 * Read by the worker, which sends only while its level is 2, and by createConnection, which
	 * connects at once when the level is not 0; written by every tc callback.
	 */
	TCState tcState = DEFAULT_TRANSMIT_CONTROL_STATE_STOPPED;
	
	private MqttBufferedTCManager tc = null;
	
	private TCPolicy tcConnectionPolicy = null;
	private BufferedClientConnectionThread connectionThread = null;
	private MqttMessageBuffer outboundBuffer = null;
	private String mqttClientId;
	private String connectionUrl;
	private MqttProperties connectionProps;
	private MqttClientPersistence persistence;
	/**
	 * Buffered sessions keyed by Integer session id; read and changed under the connectionThread
	 * lock.
	 */
	private HashMap sessions;
	/**
	 * Maps a session id carried by a message already in the buffer at construction to the id of
	 * the session the worker created to resend it; onConnect starts it afresh.
	 */
	private HashMap oldToNewSessionMap;
	/**
	 * Keyed by the string "session.resource" built from a message's ids, giving the Integer id of
	 * the producer created to resend that producer's messages.
	 */
	private HashMap oldToNewProducerMap;
	
	private MqttExtendedClient client = null;
	
	/**
	 * Remembers start/stop while disconnected so onConnect can start the real client after each
	 * (re)connection.
	 */
	private boolean started = false;
	/**
	 * Loop flag for run; cleared only by closeConnection.
	 */
	private boolean workThreadKeepAlive = true;
	/**
	 * Set true only at the end of a successful onConnect and false by onDisconnect; both happen
	 * under the connectionThread lock.
	 */
	private boolean connected = false;
	/**
	 * Sessions, producers and consumers waiting for the worker to close their real counterparts
	 * and unregister them.
	 */
	private Vector deleteQueue;
	
	private ProviderExceptionListener expListener = null;
	
	/**
	 * Count of messages found in the buffer at construction; while it is above zero the worker
	 * remaps their old session and producer ids to newly created objects.
	 */
	private int outstandingMessages = 0;
	private Logger logger = null;
	
	private Thread workThread = null;
	
	/**
	 * Builds the client without connecting. Each persistence failure is rethrown as MqttException,
	 * and the client registers itself with the admin factory only after persistence and buffer are
	 * ready.
	 */
	public MqttBufferedExtendedClientImpl(MqttBaseClientFactoryImpl factory, String mqttClientId, 
								  ClientStackDescription mqttStack, String connectionUrl, MqttProperties props) throws MqttException {
		this.mqttClientId = mqttClientId;
		this.connectionUrl = connectionUrl;
		this.connectionProps = props;
		
		// Created here but started only in createConnection, after the transmission-control
		// manager has started.
		workThread = new Thread(this, "JMS Client Buffer");
		
		logger = new CommsLogger(this);
		tc = new MqttBufferedTCManager(logger, this, mqttClientId);
		connectionThread = new BufferedClientConnectionThread(this);
		
		persistence = null;
		String key = props.getPersistenceKey();
		// A null or empty persistence key falls back to the connection URL, so the same key is
		// used for open and for admin registration.
		if (key == null || key.equals("")) {
			key = connectionUrl;
		}
		try {
			switch (props.getPersistenceType()) {
				case MqttClientPersistence.NO_PERSISTENCE:
					persistence = new MqttMemoryPersistence();
					break;
				case MqttClientPersistence.SHUTDOWN_PERSISTENCE:
					persistence = new MqttShutdownPersistence(props.getDataDirectory());
					break;
				case MqttClientPersistence.FULL_PERSISTENCE:
					persistence = new MqttFilePersistence(props.getDataDirectory());
					break;
				case MqttClientPersistence.USER_DEFINED_PERSISTENCE:
					String classname = props.getUserDefinedPersistence();
					// The class must have a public no-argument constructor and implement
					// MqttClientPersistence; a lookup, instantiation or cast failure is caught by
					// the broad catch and wrapped in MqttException.
					try {
						Class c = Class.forName(classname);
						persistence = (MqttClientPersistence) c.newInstance();
					} catch (Exception e) {
						throw new MqttException(e);
					}
					break;
			}
			
			Trace.data(this,
						"MqttBufferedExtendedClientImpl", 
						"MqttBufferedExtendedClientImpl()",
						"Open persistence",
						new Object[] { mqttClientId, key });
			// Must open before the buffer is created, because the buffer is built on this
			// persistence.
			persistence.open(mqttClientId, key);
		} catch (MqttPersistenceException mpe) {
			Trace.throwing(this, "MqttBufferedExtendedClientImpl", "MqttBufferedExtendedClientImpl()", mpe);
			throw new MqttException(mpe);
		}

		try {
			outboundBuffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 
													   props.getOutboundBufferSize(), 
													   persistence);
		} catch (MqttPersistenceException mpe) {
			Trace.throwing(this, "MqttBufferedExtendedClientImpl", "MqttBufferedExtendedClientImpl()", mpe);
			throw new MqttException(mpe);
		} catch (MqttException me) {
			Trace.throwing(this, "MqttBufferedExtendedClientImpl", "MqttBufferedExtendedClientImpl()", me);
			throw me;
		}
		// A buffer reopened on existing persistence may already hold messages; their count seeds
		// the remapping done by the worker.
		outstandingMessages = outboundBuffer.getMessageCount();
		sessions = new HashMap();
		oldToNewSessionMap = new HashMap();
		oldToNewProducerMap = new HashMap();
		
		// Relies on the factory singleton being the implementation class; the cast fails
		// otherwise.
		MqttBufferedClientAdminFactoryImpl clientFactory = (MqttBufferedClientAdminFactoryImpl) MqttBufferedClientAdminFactory.INSTANCE;
		clientFactory.registerClient(mqttClientId, key, this);
		deleteQueue = new Vector();
	}

// Transmission Control Methods

	public void setTCPolicy(TCPolicy policy) {
		// Kept locally and handed to the manager, which applies it to later transmit decisions.
		tcConnectionPolicy = policy;
		tc.setPolicy(tcConnectionPolicy);
	}
	
// MqttBufferedExtendedClient Methods
	
	public MqttNonTransactedSession createNonTransactedSession(int ackMode) throws MqttException, MqttNegativeAckException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "createNonTransactedSession(ackMode)", new Object[] { new Integer(ackMode) });
		MqttNonTransactedSession session;
		// The connectionThread lock keeps ID allocation and registration atomic. It is the lock
		// under which onConnect, onDisconnect and the worker read and change the sessions map.
		synchronized(connectionThread) {
			int sessionId = getNextSessionId();
			session = new MqttBufferedNonTransactedSessionImpl(this, sessionId, ackMode);
			sessions.put(new Integer(sessionId), session);
			Trace.exit(this, "MqttBufferedExtendedClientImpl", 
					   "createNonTransactedSession(ackMode)", 
					   new Object[] { new Integer(sessionId) });

		}
		return session;
	}

	public MqttTransactedSession createTransactedSession(int ackMode) throws MqttException, MqttNegativeAckException {
		throw new UnsupportedOperationException();
	}

	/**
	 * While disconnected only the flag changes; onConnect starts the real client once a connection
	 * exists.
	 */
	public void start() throws MqttNegativeAckException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "start()", new Object[] { new Boolean(started), new Boolean(connected) });
		started = true;
		if (connected) {
			client.start();
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "start()");
	}

	/**
	 * Like start, stopping the real client is deferred when there is no connection yet.
	 */
	public void stop() throws MqttNegativeAckException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "stop()", new Object[] { new Boolean(started), new Boolean(connected) });
		started = false;
		if (connected) {
			client.stop();
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "stop()");
	}

	/**
	 * Shuts down in dependency order: transmission control stops first so it requests no more
	 * connects, then the connection thread is closed, then both threads are woken and joined, and
	 * persistence is closed last.
	 */
	public void closeConnection() throws MqttException {
		try {
			tc.transmitStop();
			tc.stop();
			
			synchronized (connectionThread) {
				connectionThread.close();
			}
			
			Trace.data(this,
					"MqttBufferedExtendedClientImpl",
					"Connection Thread closed",
					"");

			// Clearing the flag and then calling notifyAll on both monitors wakes a worker blocked
			// in either wait, so it reaches the loop test and exits.
			workThreadKeepAlive = false;
			synchronized (outboundBuffer) {
				outboundBuffer.notifyAll();
			}
			synchronized (connectionThread) {
				connectionThread.notifyAll();
			}
			// An interrupt during either join is ignored, and closing carries on to the
			// persistence.
			try {
				connectionThread.join();
			} catch (InterruptedException ie) {
				// what can you do?
			}
			try {
				workThread.join();
			} catch (InterruptedException ie) {
				// what can you do?
			}
			Trace.data(this,
					"MqttBufferedExtendedClientImpl",
					"Now close the persistence",
					"");
			persistence.close();
		} catch(MqttPersistenceException e) {
			Trace.throwing(this,"MqttBufferedExtendedClientImpl", "closeConnection()", e);
			throw new MqttException(e);
		}		
	}

	/**
	 * The connection thread must be running before tc.start, which can trigger a tc callback that
	 * directs it.
	 */
	public void createConnection() throws MqttAlreadyConnectedException, 
										  MqttNotConnectedException {
		connectionThread.start();
		try {
			// The manager receives the buffered message count and highest priority so it can
			// choose the initial state; on failure the worker is never started.
			tcState = tc.start(outboundBuffer.getMessageCount(), outboundBuffer.getHighestMessagePriority());
		} catch (MqttException e) {
			Trace.throwing(this, "MqttBufferedExtendedClientImpl", "createConnection()", e);
			throw new MqttNotConnectedException(e);
		}
		workThread.start();
		// A start-up state whose level is not 0 asks the connection thread to connect immediately
		// with that state's retry settings.
		if (tcState.getLevel() != 0) {
			tcConnect(tcState);
		}
	}

	/**
	 * The real client is registered with this object in onConnect, so outside callbacks are not
	 * recorded.
	 */
	public void registerConnectionCallback(MqttConnCallback callbackHandler) {
		// do nothing as the callback is the buffered client
	}

	public int getOutboundBufferFreeSpace() {
		return outboundBuffer.getFreeSpace();
	}

	public int getOutboundBufferUsedSpace() {
		return outboundBuffer.getUsedSpace();
	}

	public int getOutboundBufferMessageCount() {
		return outboundBuffer.getMessageCount();
	}
	
	public void transmitAsPolicy() throws MqttException {
		tc.transmitAsPolicy();		
	}
	
	public void transmitStart() throws MqttException {
		tc.transmitStart();
	}
	
	public void transmitStart(int retryInterval, int retryDuration, int idleTimeout) throws MqttException {
		tc.transmitStart(retryInterval, retryDuration, idleTimeout);
	}
	
	public void transmitStop() throws MqttException {
		tc.transmitStop();
	}

// Internal methods for MqttBufferedSession
	
	private int getNextSessionId() throws MqttException {
		return ((MqttMessageBufferImpl) outboundBuffer).getNextSessionId();
	}
	
	/**
	 * Enqueuing and notifyAll happen under the buffer lock, so a worker waiting on an empty buffer
	 * wakes with the message already present.
	 */
	protected void send(MQTTMessage message) throws MqttException {
		try {
			synchronized(outboundBuffer) {
				outboundBuffer.enqueue(message);
				outboundBuffer.notifyAll();
				// Tells transmission control a message is pending, with the new count and highest
				// priority, which may lead it to start transmitting.
				messageToSend();
			}
		} catch (MqttPersistenceException mpe) {
			Trace.throwing(this, "MqttBufferedExtendedClientImpl", "send(message)", mpe);
			throw new MqttException(mpe);
		}
	}
	
	protected int getNextMessageId() throws MqttException {
		return ((MqttMessageBufferImpl) outboundBuffer).getNextMessageId();
	}
	
	/**
	 * Commits the given buffered session's entries in the buffer.
	 */
	protected void confirm(int sessionId) throws MqttPersistenceException, MqttException {
		outboundBuffer.confirm(sessionId);
	}

	/**
	 * Rolls the given buffered session's entries back in the buffer.
	 */
	protected void undo(int sessionId) throws MqttPersistenceException, MqttException {
		outboundBuffer.rollback(sessionId);
	}
	
	/**
	 * Only deletable sessions are queued; the worker closes them later under the connectionThread
	 * lock.
	 */
	protected void sessionClosed(MqttBufferedNonTransactedSessionImpl session) {
		if (session.isDeletable()) {
			synchronized (deleteQueue) {
				deleteQueue.add(session);
			}
		}
	}
	
	/**
	 * Consumers are always queued, with no deletable check.
	 */
	protected void consumerClosed(MqttBufferedConsumerImpl consumer) {
		synchronized (deleteQueue) {
			deleteQueue.add(consumer);			
		}
	}
	
	protected void producerClosed(MqttBufferedProducerImpl producer) {
		if (producer.isDeletable()) {
			synchronized (deleteQueue) {
				deleteQueue.add(producer);
			}
		}
	}
// Internal methods for MqttBufferedExtendedClientImpl
	
	protected void onConnect() throws MqttNotConnectedException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "onConnect()");
		synchronized (connectionThread) {
			if (connected) {
				// It's already connected. Nothing needs to be done.
			} else {
				// The real client is built once and reused across reconnects. Buffering is
				// switched off on the shared properties so the factory returns an unbuffered
				// client, and this object becomes its callback.
				if (client == null) {
					MqttExtendedClientFactoryImpl factory = new MqttExtendedClientFactoryImpl();
					connectionProps.setBuffered(false);
					client = factory.createMqttExtendedClient(mqttClientId, connectionUrl, connectionProps);
					client.registerConnectionCallback(this);
				}
				
				// An already-connected real client is accepted; only a failure to connect is
				// rethrown.
				try {
					client.createConnection();
				} catch(MqttAlreadyConnectedException mace) {
					Trace.catchBlock(this, "MqttBufferedExtendedClientImpl", "onConnect()", mace);
				} catch(MqttNotConnectedException mnce) {
					Trace.throwing(this, "MqttBufferedExtendedClientImpl", "onConnect()", mnce);
					
					throw mnce;
				}
				int[] rolledBackSessions = ((MqttBaseClientImpl) client).getRolledBackSessions();
				
				// A null list means the real client could not report its rolled-back sessions; the
				// connection is closed and the listener is told before the exception is thrown.
				if (rolledBackSessions == null) {
					client.closeConnection();
					String msg = NLSServices.getMessage("JMSTT0071");
					MqttException me = new MqttException(msg);
					handleException(me);
					throw me;
				}
	
				// Each real session id the server rolled back is mapped to its buffered session
				// and rolled back in the buffer, so those messages are sent again. The lookup uses
				// the session map that clearSessionMap empties below, so this loop must come
				// first.
				for (int i=0; i<rolledBackSessions.length; i++) {
					int bufferedSessionId = outboundBuffer.getBufferedSessionId(rolledBackSessions[i]);
					
					try {
						outboundBuffer.rollback(bufferedSessionId);
					} catch (MqttPersistenceException e) {
						performFFDC(Thread.currentThread(), e, true);
						throw new MqttException(e);
					}
				}
				
				// The control flow takes a message id from the buffer's allocator only for the
				// round trip and gives it back once the acknowledgement arrives.
				int msgId = getNextMessageId();
				MQTTControl mqttControl = new MQTTControl(msgId, (short) 1);
				((MqttBaseClientImpl) client).sendAndWaitForAck(mqttControl);
				((MqttMessageBufferImpl) outboundBuffer).releaseMessageId(msgId);
				
				try {
					outboundBuffer.commitAll();
					outboundBuffer.clearSessionMap();
				} catch (MqttPersistenceException mpe) {
					performFFDC(Thread.currentThread(), mpe, true);
					throw new MqttException(mpe);
				}
				
				// Real sessions are recreated for every buffered session, and consumers with
				// listeners get real consumers; other consumers and all producers are recreated
				// lazily by the worker.
				Iterator iter = sessions.entrySet().iterator();
				while (iter.hasNext()) {
					MqttBufferedNonTransactedSessionImpl sess = (MqttBufferedNonTransactedSessionImpl) ((Map.Entry)iter.next()).getValue();
					sess.createSession(client);
					Iterator cons = sess.consumers();
					while (cons.hasNext()) {
						MqttBufferedConsumerImpl consumer = (MqttBufferedConsumerImpl)  ((Map.Entry)cons.next()).getValue();
						if (consumer.hasListener()) {
							asyncConsumerCreated(sess, consumer);
						}
					}
				}
				connected = true;
				oldToNewSessionMap = new HashMap();
				oldToNewProducerMap = new HashMap();
				// Reapplies the user's start request to the new real client.
				if (started) {
					client.start();
				}
				tc.notifyConnected();
			}
			
			// Wakes the worker waiting for a connection and any other thread waiting on this
			// monitor.
			connectionThread.notifyAll();
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "onConnect()");
	}

	/**
	 * A clean disconnect closes the real objects; an unclean one only drops them and asks for a
	 * reconnect. In both cases every buffered session is rolled back in the buffer, so its
	 * messages are sent again after the next connect.
	 */
	protected void onDisconnect(boolean clean) throws MqttException, MqttPersistenceException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "onDisconnect(clean)", new Object[] { new Boolean(clean)});
		synchronized (connectionThread) {
			Iterator iter = sessions.entrySet().iterator();
			while (iter.hasNext()) {
				MqttBufferedNonTransactedSessionImpl session = (MqttBufferedNonTransactedSessionImpl) ((Map.Entry)iter.next()).getValue();
				// On an unclean loss the real session is not closed; its reference is simply
				// dropped.
				if (clean && session.getRealSession() != null) {
					session.getRealSession().close();
				}
				session.setRealSession(null);
				Iterator cons = session.consumers();
				while (cons.hasNext()) {
					MqttBufferedConsumerImpl consumer = (MqttBufferedConsumerImpl) ((Map.Entry)cons.next()).getValue();
					consumer.setRealConsumer(null);
				}
				Iterator pros = session.producers();
				while (pros.hasNext()) {
					MqttBufferedProducerImpl producer = (MqttBufferedProducerImpl) ((Map.Entry)pros.next()).getValue();
					producer.setRealProducer(null);
				}
				outboundBuffer.rollback(session.getSessionId());
			}
		
			// The real client is stopped and closed only when a connection actually existed.
			if (clean && connected) {
				client.stop();
				client.closeConnection();
				tc.notifyDisconnected();
			}
			connected = false;
			// An abnormal loss is reported to transmission control and the connection thread is
			// told to reconnect.
			if (!clean) {
				tc.notifyDisconnectedAbnormally();
				connectionThread.doReconnect();
			}
			connectionThread.notifyAll();
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "onDisconnect(clean)");
	}

	/**
	 * Without a real session nothing is created; onConnect creates real consumers for
	 * listener-bearing consumers once connected.
	 */
	protected void asyncConsumerCreated(MqttBufferedNonTransactedSessionImpl session, MqttBufferedConsumerImpl consumer) throws MqttNegativeAckException, MqttException {
		if (session.getRealSession() != null) {
			try {
				consumer.createConsumer(session.getRealSession());
			} catch (MqttNotConnectedException e) {
				// this is fine, when the connection will be established, the consumer will be recreated as well
			}
		}
	}
	
	/**
	 * Worker loop: wait for a connection, wait for buffered work, then send one message and drain
	 * the delete queue under the connectionThread lock. Failures roll back the current session and
	 * the loop continues; only reason code 6 ends the loop.
	 */
	public void run() {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "run()");
		while (workThreadKeepAlive) {
			// Woken by notifyAll in onConnect, onDisconnect and closeConnection; the state is
			// checked again after waking.
			synchronized(connectionThread) {
				if (!connected) {
					try {
						connectionThread.wait();
					} catch (InterruptedException e) {
						// what can you do?
					}
				}
			}
			if (connected) {
				// Woken by send, tcRestartOutbound and closeConnection.
				synchronized(outboundBuffer) {
					if (outboundBuffer.getMessageCount() == 0) {
						try {
							outboundBuffer.wait();
						} catch (InterruptedException e) {
							// what can you do?
						}
					}
				}
			}
			synchronized(connectionThread) {
				boolean messageSent = false;
				int currentSessionId = -1;
				// Sending happens only while connected and at level 2; otherwise the pass ends and
				// the loop repeats.
				if (connected && tcState.getLevel() == 2) {
					MqttBufferedNonTransactedSessionImpl sess = null;
					MqttBufferedProducerImpl producer = null;
					try {
						if (outboundBuffer.getMessageCount() > 0) {
							MQTTMessage msg = null;
							try {
								messageSent = false;
								currentSessionId = -1;
								
								// If next fails, msg stays null; neither instanceof branch
								// matches, and only the delete queue is processed.
								msg = outboundBuffer.next();
							} catch (MqttPersistenceException mpe) {
								performFFDC(Thread.currentThread(), mpe, true);
							}
							catch (MqttException e) {
								// ignored, msg stays null and nothing is sent
							}
							
							if (msg instanceof MQTTExtendedSend) {
								MQTTExtendedSend extendedSendMsg = (MQTTExtendedSend) msg;
								int msgSession = msg.getSessionID();
								int msgResource = msg.getResourceID();
								currentSessionId = msgSession;
								sess = null;
								producer = null;
								// While old messages remain, the session id in a message belongs
								// to a session from before construction. For example, with three
								// buffered messages from session 7, the first creates a session,
								// say 2, and maps 7 to 2; the other two reuse session 2.
								if (outstandingMessages > 0) {
									if (!oldToNewSessionMap.containsKey(new Integer(msgSession))) {
										sess = (MqttBufferedNonTransactedSessionImpl) createNonTransactedSession(1);
										oldToNewSessionMap.put(new Integer(msgSession), new Integer(sess.getSessionId()));
									} else {
										sess = (MqttBufferedNonTransactedSessionImpl) sessions.get(oldToNewSessionMap.get(new Integer(msgSession)));
									}
								} else {
									sess = (MqttBufferedNonTransactedSessionImpl) sessions.get(new Integer(msgSession));
								}
								if (sess == null) {
									sess = (MqttBufferedNonTransactedSessionImpl) createNonTransactedSession(1);
									oldToNewSessionMap.put(new Integer(msgSession), new Integer(sess.getSessionId()));
								}
								MqttSession realSession = sess.getRealSession();
								// The buffered-to-real session mapping is recorded so onConnect
								// can translate rolled-back real sessions back to buffered ones.
								if (realSession == null) {
									realSession = sess.createSession(client);
									outboundBuffer.addSessionMap(sess.getSessionId(), realSession.getSessionId());
								}
								
								if (outstandingMessages > 0) {
									// Producers are remapped the same way, keyed by
									// "session.resource", for example "7.3"; destination type 1
									// becomes byte 0 and any other value becomes 1.
									if (!oldToNewProducerMap.containsKey(new StringBuffer().append(msgSession).append(".").append(msgResource).toString())) {
										byte destType = extendedSendMsg.getDestinationType() == 1 ? (byte) 0 : (byte) 1;
										producer = (MqttBufferedProducerImpl) sess.createProducer(extendedSendMsg.getDestinationName(), destType, (byte) extendedSendMsg.getQoS(), false);
										oldToNewProducerMap.put(new StringBuffer().append(msgSession).append(".").append(msgResource).toString(), new Integer(producer.getProducerId()));
									} else {
										producer = sess.getProducer((Integer) oldToNewProducerMap.get(new StringBuffer().append(msgSession).append(".").append(msgResource).toString()));
									}
								} else {
									producer = sess.getProducer(msg.getResourceID());
								}
								
								if (producer == null) {
									byte destType = extendedSendMsg.getDestinationType() == 1 ? (byte) 0 : (byte) 1;
									producer = (MqttBufferedProducerImpl) sess.createProducer(extendedSendMsg.getDestinationName(), destType, (byte) extendedSendMsg.getQoS(), false);
									oldToNewProducerMap.put(new StringBuffer().append(msgSession).append(".").append(msgResource).toString(), new Integer(producer.getProducerId()));
								}
								MqttProducer realProducer = producer.getRealProducer();
								
								if (realProducer == null) {
									realProducer = producer.createProducer(realSession);
								}
								// The message is rewritten to carry the real session and producer
								// ids before it is wrapped and sent.
								msg.setSessionID(realSession.getSessionId());
								msg.setResourceID(realProducer.getProducerId());

								MqttMessageImpl msgI = new MqttMessageImpl((MQTTExtendedSend)msg);
								
								try {
									realProducer.send(msgI);
								} catch (MqttNegativeAckException e) {
									// For reason codes 5 and 303 the real producer and session are
									// discarded and their mapping cleared, so the next attempt
									// builds new ones; the exception is rethrown to the rollback
									// handling below.
									if (e.getReasonCode() == 5 || 
										e.getReasonCode() == 303) {
										producer.setRealProducer(null);
										sess.setRealSession(null);
										outboundBuffer.clearSessionMap(sess.getSessionId(), realSession.getSessionId());
										realSession.close();
									}
									throw e;
								}
								// Commits under the session id the message carried in the buffer,
								// not the remapped one.
								outboundBuffer.commit(msgSession);
								messageSent = true;
								sess.messageSent();
								producer.messageSent();
								if (outstandingMessages > 0) {
									outstandingMessages--;
								}
								Trace.data(this, "MqttBufferedExtendedClientImpl", "Message is sent", new Object[] {new Integer(outstandingMessages), new Integer(oldToNewSessionMap.size())});
								messageSent();
								if (outstandingMessages == 0 && oldToNewSessionMap.size() > 0) {
									Iterator iter = oldToNewSessionMap.keySet().iterator();
									
									while (iter.hasNext()) {
										Integer oldSessionId = (Integer) iter.next();
										Integer newSessionId = (Integer) oldToNewSessionMap.get(oldSessionId);
										MqttBufferedNonTransactedSessionImpl newSession = (MqttBufferedNonTransactedSessionImpl) sessions.get(newSessionId);
										
										((MqttMessageBufferImpl) outboundBuffer).releaseSessionId(oldSessionId);
										deleteQueue.add(newSession);
									}
									
									oldToNewSessionMap.clear();
									oldToNewProducerMap.clear();
								} else if (sess.isDeletable()) {
									deleteQueue.add(sess);
								} else if (producer.isDeletable()) {
									deleteQueue.add(producer);
								}
							} else if (msg instanceof MQTTGet) {
								MQTTGet getMsg = (MQTTGet) msg;
								int msgSession = getMsg.getSessionID();
								currentSessionId = msgSession;
								// The buffered get's timeout is narrowed to int for the real get,
								// which blocks while this thread holds the connectionThread lock.
								long timeout = getMsg.getContext().getTimeout();
								int consumerId = getMsg.getResourceID();

								sess = (MqttBufferedNonTransactedSessionImpl) sessions.get(new Integer(msgSession));
							
								MqttSession realSession = sess.getRealSession();
								
								if (realSession == null) {
									realSession = sess.createSession(client);
								}
								
								MqttBufferedConsumerImpl consumer = sess.getConsumer(consumerId);
								// A consumer that was closed and deleted since its get was buffered is
								// not asked: the get is dropped.
								if (consumer != null) {
									MqttConsumer realConsumer = consumer.getRealConsumer();
									if (realConsumer == null) {
										realConsumer = consumer.createConsumer(realSession);
									}

									MqttMessage message = realConsumer.get((int)timeout);
									
									consumer.receive(message);
								}
								// The get request stays in the buffer until a reply has been
								// handed to the consumer; then its message id is given back.
								outboundBuffer.commit(msgSession);
								((MqttMessageBufferImpl) outboundBuffer).releaseMessageId(getMsg.getMessageID());
								messageSent = true;
								sess.messageSent();
								messageSent();
								if (sess.isDeletable()) {
									deleteQueue.add(sess);
								}
							}								
						}
						// Runs on every pass that reached the send step, even when no message was
						// taken, so closed objects are released promptly.
						synchronized(deleteQueue) {
							if (deleteQueue.size() > 0) {
								Iterator iter = deleteQueue.iterator();
								while (iter.hasNext()) {
									Object o = iter.next();
									if (o instanceof MqttBufferedNonTransactedSessionImpl) {
										deleteSession((MqttBufferedNonTransactedSessionImpl) o);
									} else if (o instanceof MqttBufferedProducerImpl) {
										deleteProducer((MqttBufferedProducerImpl) o);
									} else if (o instanceof MqttBufferedConsumerImpl) {
										deleteConsumer((MqttBufferedConsumerImpl) o);
									}
								}
							}
							// The drained queue is emptied in place, so nothing already handled is
							// deleted twice and a closer waiting for its lock adds to the live queue.
							deleteQueue.clear();
						}
					} catch (MqttNotConnectedException e) {
						// Each handler below rolls back the session being processed unless its
						// message was already committed; currentSessionId is still -1 when the
						// failure came before any message was identified.
						if (!messageSent) {
							try {
								outboundBuffer.rollback(currentSessionId);
							} catch (MqttException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							} catch (MqttPersistenceException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							}
						}
					} catch (MqttPersistenceException e) {
						if (!messageSent) {
							try {
								outboundBuffer.rollback(currentSessionId);
							} catch (MqttException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							} catch (MqttPersistenceException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							}
						}
						performFFDC(Thread.currentThread(), e, true);
					} catch (MqttNegativeAckException e) {
						if (!messageSent) {
							try {
								outboundBuffer.rollback(currentSessionId);
							} catch (MqttException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							} catch (MqttPersistenceException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							}
						}
						// For code 5 the real objects were already cleared before the rethrow, and
						// no extra action is taken here.
						if (e.getReasonCode() == 5) {
							// the real session and producer are recreated on the next attempt
						} else if (e.getReasonCode() == 303) {
							// Code 303 is reported as a full queue; the worker sleeps for the
							// configured interval, skipped when it is not positive, while still
							// holding the connectionThread lock.
							int retryInterval = connectionProps.getQueueFullRetryInterval();
							System.err.println(new StringBuffer().append("The queue for client '").append(mqttClientId).append("' is full, waiting for ").append(String.valueOf(retryInterval)).append(" milliseconds before continue sending messages again. Increase the waiting time if needed.").toString());
							logger.warning("MqttBufferedExtendedClientImpl", "run()", "7000", new Object[] { mqttClientId, String.valueOf(retryInterval) });
							try {
								if (retryInterval > 0) {
									Thread.sleep(retryInterval);
								}
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						} else if (e.getReasonCode() == 6) {
							System.err.println(new StringBuffer().append("Client '").append(mqttClientId).append("' is not authorized to create dynamic queues.").toString());							
							logger.severe("MqttBufferedExtendedClientImpl", "run", "6042", new Object[] { mqttClientId }, e);
							// This break leaves the while loop, so the worker thread ends and
							// stops draining the buffer.
							break;
						} else {
							performFFDC(Thread.currentThread(), e, true);
						}
					} catch (MqttException e) {
						if (!messageSent) {
							try {
								outboundBuffer.rollback(currentSessionId);
							} catch (MqttException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							} catch (MqttPersistenceException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							}
						}
						performFFDC(Thread.currentThread(), e, true);
					} catch (IllegalStateException e) {
						if (!messageSent) {
							try {
								outboundBuffer.rollback(currentSessionId);
							} catch (MqttException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							} catch (MqttPersistenceException e1) {
								performFFDC(Thread.currentThread(), e1, true);
							}
						}
						// Reported as non-fatal, and performFFDC records nothing for non-fatal
						// failures.
						performFFDC(Thread.currentThread(), e, false);
					}
				}
			}
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "run()");
	}
	
	/**
	 * Called only by the worker under the connectionThread lock; it closes the real session if one
	 * exists and frees the buffered session's map entry and id.
	 */
	private void deleteSession(MqttBufferedNonTransactedSessionImpl sess) throws MqttNegativeAckException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "deleteSession(sess)", new Object[] { sess });
		MqttSession realSession = sess.getRealSession();
		if (realSession != null) {
			realSession.close();
		}
		sessions.remove(new Integer(sess.getSessionId()));
		((MqttMessageBufferImpl) outboundBuffer).releaseSessionId(sess.getSessionId());
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "deleteSession(sess)");
	}

	/**
	 * Closes the real consumer if present, then has the owning buffered session drop the consumer
	 * by id.
	 */
	private void deleteConsumer(MqttBufferedConsumerImpl consumer) throws MqttNegativeAckException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "deleteConsumer(consumer)", new Object[] { consumer });
		MqttConsumer realConsumer = consumer.getRealConsumer();
		if (realConsumer != null) {
			realConsumer.close();
		}
		consumer.getSession().consumerClosed(consumer.getConsumerId());
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "deleteConsumer(consumer)");
	}

	/**
	 * Closes the real producer if present, then has the owning buffered session drop the producer
	 * by id.
	 */
	private void deleteProducer(MqttBufferedProducerImpl producer) throws MqttNegativeAckException, MqttException {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "deleteProducer(producer)", new Object[] { producer });
		MqttProducer realProducer = producer.getRealProducer();
		if (realProducer != null) {
			realProducer.close();
		}
		producer.getSession().producerClosed(producer.getProducerId());
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "deleteProducer(producer)");
	}

	/**
	 * After each send or get, transmission control learns the remaining count and highest
	 * priority, which may lead it to stop transmitting.
	 */
	private void messageSent() throws MqttException {
		tc.notifyOutboundMessageSent(outboundBuffer.getMessageCount(), outboundBuffer.getHighestMessagePriority());
	}
	
	private void messageToSend() throws MqttException {
		tc.notifyOutboundMessageAvailable(outboundBuffer.getMessageCount(), outboundBuffer.getHighestMessagePriority());		
	}
	
	protected void messageReceived() throws MqttException {
		tc.notifyInboundMessageReceived();		
	}
	
	public void setExceptionListener(ProviderExceptionListener listener) {
		this.expListener = listener;
	}
	
	/**
	 * Non-JMS exceptions are wrapped in a JMSException with the same message text and linked
	 * cause; with no listener set, the exception is only traced.
	 */
	protected void handleException(Exception e) {
		Trace.data(this, "MqttBufferedExtendedClientImpl", "handleException()", "", e);
		
		JMSException jmse = null;
		if (e instanceof JMSException) {
			jmse = (JMSException)e;
		}
		else {
			// generate a JMSException with the same message text as the nested exception..
			jmse = new JMSException(e.getMessage());
			jmse.setLinkedException(e);
		}
		
		if (expListener != null) {
			expListener.onException(jmse, true);
		}
	}
	
	/**
	 * Only fatal failures produce a record, capturing connection settings, buffer usage, the
	 * transmission-control manager and the connection state.
	 */
	public void performFFDC(Thread theThread, Throwable theException, boolean fatal) {
		if (fatal) {
			HashMap data = new HashMap();
			data.put("Thread", theThread);
			data.put("Exception", theException);
			data.put("ConnectionProperties", connectionProps);
			data.put("ConnectionURL", connectionUrl);
			data.put("OutboundBufferFreeSpace", new Integer(getOutboundBufferFreeSpace()));
			data.put("OutboundBufferUsedSpace", new Integer(getOutboundBufferUsedSpace()));
			data.put("OutboundBufferMessageCount", new Integer(getOutboundBufferMessageCount()));
			data.put("TransmissionControlComponent", tc);
			data.put("Buffered", new Boolean(true));
			data.put("ConnectionState", new Short(connectionThread.getConnectionState()));
			
			Trace.ffst(this, 
					   "MqttBufferedExtendedClientImpl.performFFDC",
					   "0",
					   data);
		}
	}
	
	public void handleAsynchronousTransmissionControlException(TCException tce) {
		// Turns an asynchronous transmission-control failure into a message text and passes it to
		// the exception listener.
		handleException(new MqttException(tc.createExceptionMessage(tce)));
	}
    
	/**
	 * Invoked by the real client; the loss is treated as an unclean disconnect, which triggers a
	 * reconnect, and failures are recorded instead of thrown.
	 */
	public void connectionLost(Throwable cause) {
		Trace.entry(this, "MqttBufferedExtendedClientImpl", "connectionLost()", new Object[] { cause });
		
		try {
			onDisconnect(false);
		} catch (MqttPersistenceException e) {
			performFFDC(Thread.currentThread(), e, true);
		} catch (MqttException e) {
			performFFDC(Thread.currentThread(), e, true);
		}
		Trace.exit(this, "MqttBufferedExtendedClientImpl", "connectionLost()");
	}
	
	/**
	 * Stores the new state; the worker stops sending on its next pass if the level is no longer 2.
	 */
	public void tcStopOutbound(TCState stateNew) {
		tcState = stateNew;
		connectionThread.checkNewRetryParameters(tcState);
	}
	
	/**
	 * Besides storing the state, wakes a worker waiting on the buffer so it re-checks the level.
	 */
	public void tcRestartOutbound(TCState stateNew) {
		tcState = stateNew;
		connectionThread.checkNewRetryParameters(tcState);
		synchronized (outboundBuffer) {
			outboundBuffer.notifyAll();
		}
	}
	
	/**
	 * Starts connection attempts using the retry interval and duration of the new state.
	 */
	public void tcConnect(TCState stateNew) {
		tcState = stateNew;
		connectionThread.doConnect(tcState.getRetryInterval(), tcState.getRetryDuration());
	}
	
	public void tcDisconnect(TCState stateNew) {
		tcState = stateNew;
		connectionThread.doDisconnect();
	}
    
	/**
	 * Only the retry parameters change; the connection thread checks them against its current
	 * attempt.
	 */
	public void tcUpdateRetry(TCState stateNew) {
		tcState = stateNew;
		connectionThread.checkNewRetryParameters(tcState);
	}
    
	/**
	 * Logged as a warning with the client id and the manager's text for the exception.
	 */
	public void logTCException(String sourceClass, String sourceMethod, TCException tce) { 
		logger.warning(sourceClass, sourceMethod, "6001", new Object[] { mqttClientId, tc.createExceptionMessage(tce) }, tce);
	}
}
