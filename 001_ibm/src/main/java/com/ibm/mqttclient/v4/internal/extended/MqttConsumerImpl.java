package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttMessageListener;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.internal.base.MqttBaseClientImpl;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTSend;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A consumer on one destination within a session. Synchronous get, browse and listener delivery
 * all coordinate through consumerSync, which guards the received message, nack and closing fields.
 */
public class MqttConsumerImpl implements MqttConsumer
{
	// The containing session
	private MqttSessionImpl session = null;

	// The consumer id
	private int consumerId = 0;

	// The destination type (0 = queue, 1 = topic), name, selector and local options
	private byte destType = 1;
	private String destName = null;
	private String selector = null;
	private boolean isNoLocal = false;

	private String durableName = null;
	private boolean isTemporary = false;

	// The receive sync
	private Object consumerSync = null;

	// The listener
	private MqttMessageListener listener = null;
	private boolean listenerRunning = false;

	// The received message
	MqttMessageImpl rcvdMessage = null;
	MQTTSend[] rcvdMessages = null;
	MQTTNack nackRcvd = null;

	// The message type expected
	static final short MESSAGE_TYPE_GET = 1;
	static final short MESSAGE_TYPE_BROWSE = 2;
	/**
	 * Set before each GET is sent: MESSAGE_TYPE_GET for get() and MESSAGE_TYPE_BROWSE for
	 * getEnumeration().
	 */
	short expectedMessageType = MESSAGE_TYPE_GET;

	// Booleans defining whether this consumer is closing and whether we are
	// receiving a message on the consumerSync. These will be checked during GET.
	private boolean isClosing = false;
	private boolean isOnMessage = false;

	/**
	 * True only while get or getEnumeration is blocked in consumerSync.wait(). close() uses it to
	 * decide whether to wake that caller and then wait for it to finish.
	 */
	private boolean setWaitFlag = false;


	public MqttConsumerImpl(MqttSessionImpl session,
						    int consumerId,
						    byte destType,
						    String destName,
						    String selector,
						    boolean isNoLocal)
	{
		this(session, consumerId, null, destType, destName, selector, isNoLocal);
	}

	public MqttConsumerImpl(MqttSessionImpl session,
						    int consumerId,
							String durableName,
						    byte destType,
							String destName,
						    String selector,
						    boolean isNoLocal)
	{
		this.session = session;
		this.consumerId = consumerId;
		this.durableName = durableName;
		this.destType = destType;
		this.destName = destName;
		this.selector = selector;
		this.isNoLocal = isNoLocal;

		this.consumerSync = new Object();
	}


	/**
	 * The session is cleared only at the end of close, so a null session means the consumer is
	 * closed.
	 */
	private void isClosed() throws MqttClosedException
	{
		if (session == null)
		{
			throw new MqttClosedException();
		}
	}

	// -----------------------------------------------------------------------
	// Get
	// -----------------------------------------------------------------------
	public MqttMessage get()
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
			 , IllegalStateException
	{
		return get(-1);
	}

	/**
	 * Requests exactly one message and blocks until messageArrived, nackReceived or close
	 * notifies. The timeout is sent to the server in the GET context; get() passes -1. A set
	 * listener makes this throw IllegalStateException, because listener delivery and synchronous
	 * get are exclusive.
	 */
	public MqttMessage get(int timeout)
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
			 , IllegalStateException
	{
		MqttMessage msgToReturn = null;

		// We will not allow a get if there is a listener set
		if (listener == null)
		{
			synchronized (consumerSync)
			{
				// Check whether the consumer is closed
				isClosed();

				// Reset the fields used to notify receipt of message or nack
				rcvdMessage = null;
				nackRcvd = null;

				// Create and send a get
				MqttSessionImpl session = this.session;

				int msgId = session.getNextMessageId();

				MQTTGetContext getContext = new MQTTGetContext();
				getContext.setAll(true);
				getContext.setMessagesToRetrieve(1);
				getContext.setRetrieveOffset(0);
				getContext.setTimeout(timeout);

				MQTTGet getMessage = new MQTTGet(msgId, consumerId, session.getSessionId(),
												 getContext);

				expectedMessageType = MESSAGE_TYPE_GET;

				// Sent without waiting for an ack. The reply handlers synchronize on consumerSync,
				// so they can only store the reply once wait() below releases the monitor.
				session.sendNoWait(getMessage);

				try
				{
					// Wait for the response
					setWaitFlag = true;
					consumerSync.wait();
				}
				catch (InterruptedException ie)
				{
		// An interrupt ends the wait early, and the call returns whatever rcvdMessage holds at
		// that point, which may be null. The interrupt status is set again for the caller.
		Thread.currentThread().interrupt();
				}
				setWaitFlag = false;

				session.releaseMessageIds(new int[] { msgId });

				msgToReturn = rcvdMessage;

				try
				{
					// A nack is only reported when no message arrived.
					if (msgToReturn == null && nackRcvd != null)
					{
						MqttBaseClientImpl.mapNackToException(nackRcvd);
					}

					if (msgToReturn == null && isClosing)
					{
						// If we got a close from the server when we didn't have
						// any message wake up the consumer so they know
						throw new MqttClosedException();
					}
				}
				finally
				{
					// This notifyAll is in finally so that close(), which waits after waking this
					// caller, continues even when this method throws.
					consumerSync.notifyAll();
				}
			}
		}
		else
		{
		
			throw new IllegalStateException();
		}
		return msgToReturn;
	}
	// -----------------------------------------------------------------------

	// -----------------------------------------------------------------------
	// Listener Management
	// -----------------------------------------------------------------------
	public void createListener(MqttMessageListener listener)
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
	{
		// The listener is stored before the server is asked to create it, so arrivals after the
		// ack already go to the listener. If the create fails, it is unset again.
		synchronized (consumerSync)
		{	
			// Check whether the session is closed
			isClosed();

			session.listenerAdded();

			this.listener = listener;
			this.listenerRunning = false;
				
		}

		int msgId = session.getNextMessageId();
		
		try
		{
			// Resource type 6 is a listener
			MQTTExtendedCreate createListener = new MQTTExtendedCreate(msgId, 6);

			createListener.setSessionID(session.getSessionId());
			createListener.setResourceID(consumerId);

			session.sendAndWaitForAck(createListener);
		}
		catch (MQTTException mqtte)
		{
			closeListener(false);
			throw new MqttException(mqtte);
		}
		catch (MqttException me)
		{
			closeListener(false);
			throw me;
		}
		finally
		{
			session.releaseMessageIds(new int[] { msgId });
		}
		
	}

	public void closeListener()
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
	{
		closeListener(true);	
	}
	
	/**
	 * Passing false skips the server delete; close() uses this because it deletes the whole
	 * consumer.
	 */
	private void closeListener(boolean sendCloseMsg)
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
	{

		synchronized (consumerSync)
		{
			// Check whether the consumer is closed
			isClosed();

			if (sendCloseMsg)
			{
				int msgId = session.getNextMessageId();
				try
				{
					// Resource type 6 is a listener
					MQTTExtendedDelete deleteListener = new MQTTExtendedDelete(msgId, 6);
				
					deleteListener.setSessionID(session.getSessionId());
					deleteListener.setResourceID(consumerId);
		
					session.sendAndWaitForAck(deleteListener);
				}
				catch (MQTTException mqtte)
				{
					throw new MqttException(mqtte);
				}
				finally
				{
					session.releaseMessageIds(new int[] { msgId });
				}
			}

			// Wake up those waiting using the consumer sync
			consumerSync.notifyAll();

			this.listener = null;
			this.listenerRunning = false;
		}

		session.listenerRemoved();
	}

	protected boolean hasListener()
	{
		return listener != null;
	}
	// -----------------------------------------------------------------------

	// -----------------------------------------------------------------------
	// Closing
	// -----------------------------------------------------------------------
	public void close()
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
	{
		close(true);
	}

	/**
	 * The order matters. First mark closing so arrivals are dropped, then drop the listener. Next,
	 * wake any blocked get and wait for it to finish. Only then delete on the server and clear the
	 * session. A second call throws MqttClosedException from closeListener, because session is
	 * null by then.
	 */
	protected void close(boolean sendCloseMessage)
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
	{
		synchronized (consumerSync)
		{
			// Let the listeners know that we are closing
			isClosing = true;

			// Store the id about to be cleared
			int theConsumerId = this.consumerId;

			// Unset the listener without sending a close for it
			closeListener(false);

			// Wake up those waiting using the consumer sync
			if (setWaitFlag)
			{
				consumerSync.notifyAll();

				try
				{
					// This waits until the woken get or getEnumeration reaches its finally
					// notifyAll. get therefore sees isClosing as true before it is reset below.
					consumerSync.wait();
				}
				catch (InterruptedException ie)
				{
		;
				}
				finally
				{
					setWaitFlag = false;
				}
			}

			// Clear the consumer id to indicate it is no longer valid
			if (theConsumerId != 0)
			{
				this.consumerId = 0;

				int msgId;

				if (sendCloseMessage)
				{
					msgId = session.getNextMessageId();

					try
					{

						MQTTExtendedDelete deleteConsumer = null;
		
						if (isTemporary)
						{
							// Resource type 2 is a temporary destination
							deleteConsumer = new MQTTExtendedDelete(msgId, 2);
						}
						else
						{
							// Resource type 1 is a consumer
							deleteConsumer = new MQTTExtendedDelete(msgId, 1);
						}
		
						if (deleteConsumer != null)
						{
							deleteConsumer.setSessionID(session.getSessionId());
							deleteConsumer.setResourceID(theConsumerId);
		
							session.sendAndWaitForAck(deleteConsumer);
						}
					}
					catch (MQTTException mqtte)
					{
						throw new MqttException(mqtte);
					}
					finally
					{
						session.releaseMessageIds(new int[] { msgId });
					}
				}

				// The session is cleared last, so the isClosed checks in the steps above still
				// pass.
				session.consumerClosed(theConsumerId);

				isClosing = false;
				session = null;
			}
		}
	}
	// -----------------------------------------------------------------------

	// -----------------------------------------------------------------------
	// Attribute queries
	// -----------------------------------------------------------------------
	public int getConsumerId()
	{
		return consumerId;
	}

	public boolean isQueue()
	{
		return destType == MqttSession.TYPE_QUEUE;
	}

	public boolean isTopic()
	{
		return destType == MqttSession.TYPE_TOPIC;
	}

	public String getResourceName()
	{
		return destName;
	}

	public String getSelector()
	{
		return selector;
	}

	public boolean isNoLocal()
	{
		return isNoLocal;
	}

	public boolean isDurable()
	{
		return (durableName != null);
	}

	public String getDurableName()
	{
		return durableName;
	}
	// -----------------------------------------------------------------------

	// -----------------------------------------------------------------------
	// Received flows
	// -----------------------------------------------------------------------
	protected void messageArrived(MQTTExtendedSend message)
	{
		// This runs under consumerSync, so the listener is called while the lock is held.
		// isOnMessage is true only for the duration of that callback.
		synchronized (consumerSync)
		{
			// Arrivals are ignored while the consumer is closing
			if (isClosing == false)
			{
				if (hasListener())
				{
					MqttMessageImpl msg = new MqttMessageImpl(message);
		
					isOnMessage = true;
		
					try
					{
						listener.messageArrived(msg);
					}
					finally
					{
						isOnMessage = false;
					}
				}
				else
				{
					// A null message stands for a reply carrying nothing. It still wakes the
					// waiter, so get returns null.
					if (message != null)
					{
						rcvdMessage = new MqttMessageImpl(message);
					}
					consumerSync.notifyAll();
				}
			}
		}
	}

	/**
	 * A browse reply stores every message it carries for getEnumeration to wrap.
	 */
	protected void messageArrived(MQTTExtendedAck ack)
	{
		synchronized (consumerSync)
		{
			rcvdMessages = ack.getSentMessages();

			consumerSync.notifyAll();
		}
	}

	protected void nackReceived(MQTTNack nackRcvd)
	{
		synchronized (consumerSync)
		{
			this.nackRcvd = nackRcvd;

			consumerSync.notifyAll();
		}
	}
	// -----------------------------------------------------------------------

	public Enumeration getEnumeration()
		throws MqttNegativeAckException
			 , MqttClosedException
			 , MqttException
			 , IllegalStateException
	{
		MqttMessage msgToReturn = null;
		MQTTSend[] browsed = null;

		synchronized (consumerSync)
		{
			// Check whether the consumer is closed
			isClosed();

			// Reset the fields used to notify receipt of message or nack
			rcvdMessage = null;
			rcvdMessages = null;
			nackRcvd = null;

			// Create and send a get
			MqttSessionImpl session = this.session;

			int msgId = session.getNextMessageId();

			MQTTGetContext getContext = new MQTTGetContext();
			getContext.setCopy(true);
			getContext.setAll(true);

			MQTTGet getMessage = new MQTTGet(msgId, consumerId,
											 session.getSessionId(),
											 getContext);

			expectedMessageType = MESSAGE_TYPE_BROWSE;

			session.sendNoWait(getMessage);

			try
			{
				// Wait for the response
				setWaitFlag = true;
				consumerSync.wait();
			}
			catch (InterruptedException ie)
			{
		// As in get, the interrupt status is set again for the caller
		Thread.currentThread().interrupt();
			}
			setWaitFlag = false;

			session.releaseMessageIds(new int[] { msgId });

			msgToReturn = rcvdMessage;

			try
			{
				if (msgToReturn == null && nackRcvd != null)
				{
					MqttBaseClientImpl.mapNackToException(nackRcvd);
				}
			}
			finally
			{
				consumerSync.notifyAll();
			}

			// The reply is taken under the lock, as a later reply may replace the field
			browsed = rcvdMessages;
		}
		// No messages gives an empty enumeration, never null.
		if (browsed == null)
		{
			return Collections.enumeration(new ArrayList(1));
		}

		ArrayList messages = new ArrayList(browsed.length);

		for (int i = 0; i < browsed.length; i++)
		{
			messages.add(new MqttMessageImpl((MQTTExtendedSend)browsed[i]));
		}

		return Collections.enumeration(messages);
		
	}
	//-----------------------------------------------------------------------

	protected boolean isOnMessage()
	{
		return isOnMessage;
	}

	protected void setClosing(boolean close)
	{
		isClosing = close;
	}
}
