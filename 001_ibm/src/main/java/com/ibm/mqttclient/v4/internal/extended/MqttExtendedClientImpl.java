package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttAlreadyConnectedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttTransactedSession;
import com.ibm.mqttclient.v4.internal.base.ClientStackDescription;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientFactoryImpl;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientImpl;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTStart;
import com.ibm.mqttv4.flows.internal.MQTTStop;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The implementation of the extended client API calls.
 */
public class MqttExtendedClientImpl
	extends MqttBaseClientImpl
	implements MqttExtendedClient
{

	// Map of sessions
	private Hashtable sessions = null;

	// Variable to store the last session id used
	private int nextSessionId = 0xffff;

	// Maximum and minimum session id values
	private static final int MIN_SESSION_ID = 0x0001;
	/**
	 * nextSessionId starts at MAX_SESSION_ID, so the first call wraps it to MIN_SESSION_ID and 1
	 * is the first id issued. Id 0 is never issued; acks and nacks with session id 0 are handled
	 * by the base client.
	 */
	private static final int MAX_SESSION_ID = 0xffff;

	public MqttExtendedClientImpl(MqttBaseClientFactoryImpl  factory,
								  String                mqttClientId,
	                              ClientStackDescription  mqttStack,
	                              String                connectionUrl,
	                              MqttProperties          connectionProps)
		throws MqttException
	{
		super(factory, mqttClientId, mqttStack, connectionUrl, connectionProps);

		// Initialise the sessions map
		this.sessions = new Hashtable();
	}

	// Multi-endpoint mode
	protected byte getMode()
	{
		return 1;
	}

	/**
	 * Scans upward from the last id used, wrapping 65535 to 1 and skipping ids still in the map.
	 * The first return to the starting id only counts a loop. The throw happens on the second
	 * return, so with all 65535 ids taken it gives up after 131070 increments.
	 */
	private int getNextSessionId()
		  throws IllegalStateException
	{
		int startingSessionId = nextSessionId;
		int result = 0;

		// Loop counter
		int loopCount = 0;

		synchronized(sessions)
		{
			do
			{
				nextSessionId++;
	
				// Check if exceeded max and therefore loop back to min value
				if (nextSessionId > MAX_SESSION_ID)
				{
					nextSessionId = MIN_SESSION_ID;
				}
	
				// Check if we have cycled round the back to the starting id and
				// if so increment our loop counter recording another loop
				if (nextSessionId == startingSessionId && ++loopCount == 2)
				{
					// We have done a full sweep of all the values and no valid
					// session ids are available - throw an exception
					throw new IllegalStateException();
				}
	
				// Check if the nextSessionId generated already exists in the
				// map and if so loop again
			} while (sessions.containsKey(new Integer(nextSessionId)));
	
			result = nextSessionId;
		}

		return result;
	}

	public void createConnection()
		throws MqttAlreadyConnectedException
			 , MqttNotConnectedException
	{
		// Open the connection
		super.createConnection();
	
		// Store the stop flow as the default ping message
		setPingMessage(new MQTTStop(0));
	}

	/**
	 * Every session is removed from the map and told the connection closed. Sessions still closing
	 * are polled every 15 ms, re-notified each time, until their session id becomes 0. The base
	 * connection closes last.
	 */
	public void closeConnection()
		throws MqttException
	{
		// Close the sessions
			Vector sessionsClosing = new Vector();
	
			Iterator sessIterator = sessions.values().iterator();
			while (sessIterator.hasNext())
			{
				MqttSessionImpl session = (MqttSessionImpl) sessIterator.next();
				sessIterator.remove();
				session.connectionClosed();
	
				if (session.isClosing())
				{
					sessionsClosing.add(session);
				}
			}
	
		// Wait for the sessions that are still closing to finish
		Iterator sesClosIter = sessionsClosing.iterator();

		while (sesClosIter.hasNext())
		{
			MqttSessionImpl session = (MqttSessionImpl) sesClosIter.next();
			sesClosIter.remove();

			while (session.getSessionId() != 0)
			{
				try
				{
					Thread.sleep(15);
				}
				catch (Exception e)
				{
				}
	
				session.connectionClosed();
			}
		}

		super.closeConnection();
	}

	/**
	 * The session id is chosen locally and sent as the resource id of a type 5 create.
	 */
	public MqttTransactedSession createTransactedSession(int ackMode)
		throws MqttNegativeAckException
			 , MqttException
	{
		MqttTransactedSession session = null;

		int msgId = getNextMessageId();

		int sessionId = getNextSessionId();

		MQTTExtendedCreate createSession = null;

		try
		{
			// Resource type 5 is a transacted session
			createSession =
				new MQTTExtendedCreate(msgId, 5);
		}
		catch (MQTTException mqtte)
		{
		}

		createSession.setResourceID(sessionId);

		try
		{
			sendAndWaitForAck(createSession);
		}
		finally
		{
			// The message id is released whether the create was acked, nacked or timed out
			releaseMessageIds(new int[] { msgId });
		}

		session = new MqttTransactedSessionImpl(this, sessionId, ackMode);

		// The session is registered only after the ack, so a failing sendAndWaitForAck leaves
		// nothing in the map.
		sessions.put(new Integer(sessionId), session);

		return session;
	}

	public MqttNonTransactedSession createNonTransactedSession(int ackMode)
		throws MqttNegativeAckException
			 , MqttException
	{
		MqttNonTransactedSession session = null;

		int msgId = getNextMessageId();

		int sessionId = getNextSessionId();

		MQTTExtendedCreate createSession = null;

		try
		{
			// Resource type 4 is a non-transacted session
			createSession =
				new MQTTExtendedCreate(msgId, 4);
		}
		catch (MQTTException mqtte)
		{
		}

		createSession.setResourceID(sessionId);

		try
		{
			sendAndWaitForAck(createSession);
		}
		finally
		{
			releaseMessageIds(new int[] { msgId });
		}

		session = new MqttNonTransactedSessionImpl(this, sessionId, ackMode);

		sessions.put(new Integer(sessionId), session);

		return session;
	}

	// Remove closed session from map
	protected void sessionClosed(int sessionId)
	{
		sessions.remove(new Integer(sessionId));
	}

	// Start the connection
	public void start()
    	throws MqttNegativeAckException
			 , MqttException
	{
		// The ping message always mirrors the last start or stop sent.
		MQTTStart start = new MQTTStart(0);

		setPingMessage(start);

		sendAndWaitForAck(start);
	}

	// Stop the connection
	public void stop()
    	throws MqttNegativeAckException
			 , MqttException
	{
		MQTTStop stop = new MQTTStop(0);

		setPingMessage(stop);

		sendAndWaitForAck(stop);
	}

	/**
	 * Dispatches sends (3), acks (12) and nacks (13) to the owning session. Everything else goes
	 * to the base client. Parsing advances mqttFlow.offset, so it is reset before any hand-off,
	 * because the base parses from the original offset.
	 */
	protected void handleReceive(byte msgType, MqttPayload mqttFlow)
		throws MqttException
	{
		MqttException receiveError = null;

		int originalOffset = mqttFlow.offset;

		try
		{

			switch (msgType)
			{
				// Extended send
				case MQTTMessage.SEND:
	
					MQTTExtendedSend message = new MQTTExtendedSend(mqttFlow);
	
					MqttSessionImpl session = (MqttSessionImpl) sessions.get(new Integer(message.getSessionID()));
		
					// A send for a session that was just closed or is unknown is dropped, as a
					// nack for one is.
					if (session != null)
					{
						session.receive(message.getResourceID(), message);
					}
	
				break;
	
				// Ack
				case MQTTMessage.ACK:
					MQTTAck ack = null;

					try
					{
						// The extended ack is tried first. If that parse fails, the payload is
						// re-read from the original offset as a plain ack.
						ack = new MQTTExtendedAck(mqttFlow);
					}
					catch (MQTTException mqtte)
					{
						mqttFlow.offset = originalOffset;
						ack = new MQTTAck(mqttFlow);
					}
					
					if (ack.getSessionID() > 0)
					{
						session = (MqttSessionImpl) sessions.get(new Integer(ack.getSessionID()));
			
						if (session != null)
						{
							// Type 4 is treated as an extended get reply. With sent messages, the
							// whole list goes to the session. With none, a null send wakes the
							// waiting get with no message.
							if (ack.getAckType() == MQTTMessage.GET)
							{
								MQTTExtendedAck extAck = (MQTTExtendedAck)ack;

								if (extAck.getSentMessages() != null &&
									extAck.getSentMessages().length > 0)
								{
									session.receive(extAck.getResourceID(), extAck);
								}
								else
								{
									session.receive(extAck.getResourceID(), (MQTTExtendedSend) null);
								}
							}
							else
							{
								session.receive(ack);
							}
						}
						else
						{
							// The session may have been closed; connection acks
							// are passed on to the base
							if (ack.getAckType() == MQTTMessage.CREATE)
							{
								mqttFlow.offset = originalOffset;

								super.handleReceive(msgType, mqttFlow);
							}
							else
							{
								// An ack for an unknown session, other than type 7, is only
								// recorded through FFDC and is not thrown.
								Exception e =
								    new Exception("ACK received for unrecognised Session. MsgId:"+ack.getMessageID() +
								    							 " AckType:"+ack.getAckType() +
								    							 " SessionID:"+ack.getSessionID());

							    super.performFFDC(Thread.currentThread(),e, true);
							}
						}
					}
					else
					{
						mqttFlow.offset = originalOffset;
						super.handleReceive(msgType, mqttFlow);
					}
				break;

				// Nack
				case MQTTMessage.NACK:

					MQTTNack nack = new MQTTNack(mqttFlow);

					// Reset the offset so the payload can be passed on
					mqttFlow.offset = originalOffset;
					
					if (nack.getSessionID() > 0)
					{
						session = (MqttSessionImpl) sessions.get(new Integer(nack.getSessionID()));
	
						if (session != null)
						{
							session.receive(nack);
						}
						else
						{
							// The session may have been closed; connection nacks
							// are passed on to the base
							if (nack.getNackType() == MQTTMessage.CREATE)
							{
								// A nack for an unknown session, other than type 7, is dropped.
								mqttFlow.offset = originalOffset;
	
								super.handleReceive(msgType, mqttFlow);
							}
						}
					}
					else
					{
						// Reset to full payload in case of handling by super.
						mqttFlow.offset = originalOffset;
						super.handleReceive(msgType, mqttFlow);
					}

				break;
	
				default:

					mqttFlow.offset = originalOffset;
					super.handleReceive(msgType, mqttFlow);
				break;
	
			}
		}
		catch (MQTTException mqtte)
		{
			// A parse failure is recorded through FFDC and then rethrown as MqttException.
			receiveError = new MqttException(mqtte);
			performFFDC(Thread.currentThread(),mqtte, false);
		}

		if (receiveError != null)
		{
			throw receiveError;
		}
	}
}
