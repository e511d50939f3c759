package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttAlreadyConnectedException;
import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttclient.v4.extended.MqttConnCallback;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.client.ClientCommsManager;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTConnect;
import com.ibm.mqttv4.flows.internal.MQTTDisconnect;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTStart;
import com.ibm.mqttv4.flows.internal.MQTTStop;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Implementation of the MQTT base client stuff.
 **/
public class MqttBaseClientImpl  implements MqttBaseClient, MqttConnCallback, FFDC
{
    /* MQTT BASE CLIENT */

    /** 
     * The stack parameter key under which this client is registered.
     */
    protected static final String       MQTT_BASE_CLIENT_KEY = "MqttBaseClient";

    /**
     * The connection context.
     */
    private MQTTConnectContext          connContext = null;

    /**
     * The MQTT v4 comms manager.
     */
    private ClientCommsManager          commsMgr = null;

    /**
     * The MQTT v4 stack description
     */
    private ClientStackDescription      mqttStack = null;

    /**
     * The MQTT v4 stack parameters
     */
    private StackParameters             mqttStackParams = null;

    /**
     * The factory which created this client
     */
    private MqttBaseClientFactoryImpl   factory = null;

    /**
     * Module parameters. 
     */
    private Hashtable                   moduleParams = null;

    /**
     * The ssl socket factory factory.  Allocated on the first SSL setup
     * and reused afterwards.
     */
    private SSLSocketFactoryFactory     sslSocketFactoryFactory = null;

    /**
     * The MQTT connection string used on this connection
     */
    private String                      connectionUrl = null;

    /**
     * The module of the MQTT stack which is operating at the top of the stack.
     */
    private MqttV4ClientModule          mqttModule = null;

    /**
     * The handler for connection lost information.
     */
    private MqttConnCallback            connLostHandler = null;

    /**
     * The cause of the connection loss.
     */
    private Throwable                   connLostCause = null;

    /**
     * The object on which the thread blocks waiting for the response.
     */
    private Object                      syncConnection = null;

    /**
     * This object tracks whether a reply to the blocking request has been 
     * returned.  Resets the blocking wait.
     */
    private boolean                     connectionNotified = false;

    /**
     * Set while a termination of the stack is in progress.
     */
    private boolean                     terminating = false;

    /**
     * Maximum time in milliseconds to wait for a reply.
     */
    private int                         retryInterval = 15 * 1000;

    /**
     * The NACK received when waiting for an ack.  If no nacks are received,
     * or connection notified due to some other reason, this will be null.
     */
    private MQTTNack                    nackRcvd = null;

    /**
     * Used by handleReceive to determine if the reply message relates to the
     * start message or stop message, as the ack is not differentiated like
     * other messages.
     */
    private volatile boolean            isWaitingForStartOrStopAck = false;

    /**
     * The list of any rolled back sessions.
     */
    private int[]                       rolledBackSessions = null;

    /**
     * Constructor.
     *
     * @param factory the factory which created us so it can be informed
     *                of connection status.
     * @param mqttClientId the MQTT client Id
     * @param mqttStack the basic MQTT v4 stack description
     * @param connectionUrl the connection string the user provided
     * @param connectionProps connection properties for the connection, null
     *        if we are using standard properties.
     * @exception MqttException the client cannot be constructed
     */
    protected MqttBaseClientImpl(
        MqttBaseClientFactoryImpl factory,
        String mqttClientId,
        ClientStackDescription mqttStack,
        String connectionUrl,
        MqttProperties connectionProps) throws MqttException
    {
        // All request and reply and termination coordination synchronizes on this object, so it is
        // created before anything else.
        this.syncConnection = new Object();
        // Save the factory so that we can inform it if we close this client
        this.factory = factory;

        this.mqttStack = mqttStack;
        this.connectionUrl = connectionUrl;

        //take the connection context from the properties, or use the defaults
        if (connectionProps != null)
        {
            // The retry interval from the properties bounds every wait for an ack.
            retryInterval = connectionProps.getRetryInterval();
            connContext =
                (MQTTConnectContext)connectionProps.getConnectContext();
        }
        else
        {
            connContext = new MQTTConnectContext();
        }

        // The client id is set on the context in both branches, overriding any id already in it.
        connContext.setClientId(mqttClientId);

        if (connectionUrl.startsWith("ssl://"))
        {
            // SSL settings are prepared here so createConnection merges them into the stack
            // parameters.
            initialiseSecureParameters(mqttClientId, connectionProps);
        }
    }

    /**
     * Returns the maximum time to wait for a request.
     */
    public int getRetryInterval()
    {
        return retryInterval;
    }

    /**
     * Returns the connection URI string.
     */
    public String getConnectionUri()
    {
        return connectionUrl;
    }

    /**
     * Set the ping message to be sent periodically.
     */
    protected void setPingMessage(MQTTMessage pingMsg) 
    {
        // Without a connected module the ping message is ignored.
        if (mqttModule != null)
        {
            mqttModule.setPingMessage(pingMsg);
        }
    }

    /**
     * Creates a new connection to the MQTT broker using the provided
     * connection string.
     *
     * @exception MqttAlreadyConnectedException a connection to the broker 
     *                                          already exists and still
     *                                          appears to be active
     * @exception MqttNotConnectedException a connection to the broker has not
     *                                      been established, and could not
     *                                      be established
     */
    public void createConnection() throws MqttAlreadyConnectedException, MqttNotConnectedException
    {
        boolean         failed = false;
        String          failReason = null;
        Throwable       failCause = null;
        String          clientId = connContext.getClientId();
        Logger          commsLogger = null;

        // A non-null commsMgr means a stack was built before. With a module present the client is
        // still connected; without one, the connection was lost and the old stack must be torn
        // down first.
        if (commsMgr != null)
        {
            //if we already have a comms manager, this implies we have been
            //here before. If we have a module, we must be connected, if
            //not then we were connected and the connection has been lost.
            if (mqttModule != null)
            {
                //already connected
                throw new MqttAlreadyConnectedException();
            }

            //in order to reconnect, we are going to try and completely
            //clear down any data we have left around.
            connLostCause = null;

            // Teardown failures are recorded through FFDC and the reconnect continues.
            try
            {
                //shut down our quick and dirty (no notification to the user
                //that this has happened)
                internalTerminateStack(false);
            }
            catch (MqttException mqtte)
            {
                //FFST and continue
                performFFDC(null, mqtte, false);
            }
        }

        try
        {
            //inform the factory of the connection
            factory.clientConnected(this);

            //create a logger to direct comms data into
            commsLogger = new CommsLogger(this);

            commsMgr = new ClientCommsManager(commsLogger);

            //build this client's stack parameters from the defaults.
            //we need to synchronize as parameter objects may change on the
            //fly
            synchronized(mqttStack)
            {
                // The defaults are read under the stack description's lock because they may change
                // while connections are built.
                mqttStackParams =
                    mqttStack.getDefaultStackParameters().copy();

                //add in the module parameters.
                if (moduleParams != null)
                {
                    // Module parameters exist only if the constructor prepared SSL settings. Each
                    // entry is merged under its own key.
                    Enumeration paramsEnum = moduleParams.keys();

                    while (paramsEnum.hasMoreElements())
                    {
                        Object key = paramsEnum.nextElement();

                        mqttStackParams.mergeParams(
                            (String)key,
                            moduleParams.get(key));
                    }
                }

                //make sure all necessary params are there.
                initialiseAnchorParameters(connectionUrl, mqttStackParams);

                //we need to add ourselves to the stack too
                mqttStackParams.mergeParams(
                    MQTT_BASE_CLIENT_KEY,
                    this);

                //add this to the comms manager as a stack
                commsMgr.addStack(mqttStackParams, null);

                //start the stack ready to take the connection request
                commsMgr.startStack();

                //get positioned on the mqtt module
                mqttModule = (MqttV4ClientModule)mqttStackParams.getStackParamValue("MqttV4ClientModule");
            }

            setPingMessage(new MQTTStart(0));

            //send the connect
            MQTTConnect mqttConn = new MQTTConnect(connContext);

            //create our client data
            mqttConn.setClientType("IBM_MB_JMS");
            mqttConn.setClientVersion("3.0.3.1");

            //send the connect and wait for it's ACK
            sendAndWaitForAck(mqttConn);

            //update the MQTT stack with the keep alive value, if one is set.
            if (connContext.getKeepAlive() > 0)
            {
                // The keep alive timer is set only after the connect is acknowledged. A value of 0
                // or less leaves it untouched.
                mqttModule.setKeepAliveTimer(connContext.getKeepAlive());
            }
        }
        catch (MqttDirectException mqttde)
        {
            failed = true;
            // The stack's message id and inserts are formatted through the comms logger. Other
            // exceptions leave failReason null.
            failReason = commsMgr.getLogger().formatMessage(
                String.valueOf(mqttde.getMsgId()),
                mqttde.getInserts());
            failCause = mqttde.getCause();
        }
        catch (Exception e)
        {
            failed = true;
            failCause = e;
        }

        if (failed)
        {
            factory.clientDisconnected(this);

            if (commsMgr != null)
            {
                try
                {
                    commsLogger.closeLogger();
                    commsMgr.terminate();
                    mqttStack.removed();
                }
                catch (MqttDirectException mqttde)
                {
                    //don't do anything
                }

                // Clearing these fields makes the next createConnection build a fresh stack
                // instead of taking the reconnect path.
                commsLogger = null;
                commsMgr = null;
                mqttModule = null;

                factory.clientDisconnected(this);
            }

            throw new MqttNotConnectedException(failReason, failCause);
        }
    }

    /**
     * Closes the connection to the MQTT broker. 
     */
    public void closeConnection() throws MqttException
    {
    	if (mqttModule != null ) {
    		//send a disconnect so that the mqtt module is notified of the close operation
	        MQTTDisconnect disc = new MQTTDisconnect();
			// The disconnect is sent while the stack is still running, before it is terminated
			// below.
			mqttModule.sendDisconnect(disc);
    	}

		if (commsMgr != null ) {
            //terminate the stack rather than just dropping the comms manager
       		internalTerminateStack(true);
    	}	    	
    }

    /**
     * Registers the handler for communication failures.
     *
     * @param callbackHandler the handler for connection failures.
     */
    public void                 registerConnectionCallback(MqttConnCallback callbackHandler)
    {
        connLostHandler = callbackHandler;
    }

    /**
     * Sends the MQTT message to the broker, and waits for an ack.
     *
     * @param message the message to send to the broker
     * @exception MqttException a generic MQTT exception occurred
     * @exception MqttNegativeAckException a NACK was correctly returned from
     *                                     the broker
     */
    public synchronized void    sendAndWaitForAck(MQTTMessage message) throws MqttException, MqttNegativeAckException
    {
        synchronized (syncConnection)
        {
            try
            {
                if (mqttModule == null)
                {
                    // Not connected.
                    throw new MqttNotConnectedException();
                }

                // The flag is raised before sending. handleReceive wakes a sender for an ack of
                // type 9 or 10 only while it is set, and other acks of those types are dropped.
                if (message instanceof MQTTStart || message instanceof MQTTStop)
                    isWaitingForStartOrStopAck = true;

                // A reply that came when no one was waiting is not the reply to this request.
                nackRcvd = null;
                connectionNotified = false;

                mqttModule.send(message);

                // The wait releases the syncConnection lock so the receive thread can enter
                // unblockConnection. The send above runs while this thread still holds that lock,
                // so a reply cannot be signalled before the wait starts. A retryInterval of 0
                // makes Object.wait block until notified, and a negative value makes it throw
                // IllegalArgumentException.
                syncConnection.wait(retryInterval);

                // In either case, the wait has ended, clear up, examine results
                // and pick up any received nacks.
                isWaitingForStartOrStopAck = false;
                // The outcome is copied into locals and both fields are reset under the lock, so
                // the next request starts with no leftover nack or notification.
                MQTTNack    theNack = nackRcvd;
                boolean     isConnNotified = connectionNotified;
                nackRcvd = null;
                connectionNotified = false;

                if (theNack != null)
                {
                    // This call always throws, so a received nack skips the timeout check below.
                    mapNackToException(theNack);
                }
                 
                if (!isConnNotified)
                {
                    // Wait ended due to timeout, not because a reply was
                    // received.
                    throw new MqttNegativeAckException(
                        MqttNegativeAckException.REASON_CODE_TIMED_OUT,
                        null);
                }

                // No need to examine the nack here - if there was a valid
                // ack we just return without an exception.
            }
            catch (InterruptedException ie)
            {
                // Lower the flag on interrupt too, so a later start or stop ack is not taken as
                // the reply to a new request.
                isWaitingForStartOrStopAck = false;
                throw new MqttException(ie);
            }
        }
    }

    /**
     * Protected method to unblock operations waiting for an ack / nack.
     *
     * @param nack the (optional) nack message received.
     */
    protected void              unblockConnection(MQTTNack nack)
    {
        synchronized (syncConnection)
        {
            // Both fields are set under the same lock before notifyAll, so a woken sender always
            // reads a matching pair.
            connectionNotified = true;
            nackRcvd = nack;
            syncConnection.notifyAll();
        }
    }

    /**
     * Sends the MQTT message to the broker, but does not wait for the ack.
     *
     * @param message the message to send to the broker
     */
    public void                 send(MQTTMessage message) throws MqttException
    {
        if (mqttModule != null)
        {
            mqttModule.send(message);
        }
        else
        {
            throw new MqttNotConnectedException();
        }
    }

    /**
     * Generates the next message identifier to be used in a message.
     *
     * @return the next unused message Id.
     */
    public int                  getNextMessageId() throws MqttNotConnectedException, MqttException
    {
        if (mqttModule != null)
        {
            return mqttModule.generateNextMsgId();
        }
        else
        {
            throw new MqttNotConnectedException();
        }
    }

    /**
     * Allows for the clean up of message IDs.
     *
     * @param msgIds the message IDs to clean up
     */
    public void                 releaseMessageIds(int[] msgIds)
    {
        if (mqttModule != null)
        {
            // Without a connected module the release is ignored.
            mqttModule.releaseMessageIds(msgIds);
        }
    }

    /**
     * Method to map a nack received from the broker into
     * an exception.
     *
     * @param nack the nack received.
     * @exception MqttNegativeAckException always
     */
    public static void          mapNackToException(MQTTNack nack) throws MqttNegativeAckException
    {
        // This always throws. The reason code and info are copied from the nack.
        throw new MqttNegativeAckException(
            nack.getReasonCode(),
            nack.getReasonInfo());
    }

    /**
     * Method invoked when a message has been received on the underlying MQTT
     * stack. This delivers the response to the command.  At this point we
     * are going to try and create an MQTTxxxx object out of the message
     * and wake up the waiting sender.
     *
     * @param msgType the type of MQTT message.
     * @param mqttFlow the MQTT payload in a flow
     */
    protected void              handleReceive(byte msgType, MqttPayload mqttFlow) throws MqttException
    {
        MqttException           receiveError = null;

        switch (msgType)
        {
            case MQTTMessage.ACK :
            {
                // It may be a single ACK, or extended ACK. Start by trying
                // it as an extended ACK to pick up any rolled back sessions.
                int initialOffset = mqttFlow.offset;
                try
                {
                    MQTTExtendedAck mea = new MQTTExtendedAck(mqttFlow);

                    // Only an ack of type 1 replaces the rolled back session list. Any other ack
                    // keeps the previous list.
                    if (mea.getAckType() == MQTTMessage.CONNECT)
                    {
                        // Retrieve the array of sessions that have been 
                        // rolled back
                        rolledBackSessions = mea.getRolledBackSessions();
                    }
                }
                catch (MQTTException mqtte)
                {
                    // Ignore.
                }

                // Now read it as an ACK and wake up the sender thread.
                try
                {
                    mqttFlow.offset = initialOffset;
                    MQTTAck ack = new MQTTAck(mqttFlow);

                    // Acks of type 9 and 10 release a sender only while a start or stop is
                    // outstanding. All other ack types release the sender unconditionally.
                    if (ack.getAckType() == MQTTMessage.START ||
                        ack.getAckType() == MQTTMessage.STOP)
                    {
                        // We are expecting an ACK for this STOP/START and
                        // are possibly blocked waiting for it, so release
                        // them. Otherwise, the ack is not from our request
                        // so is probably a stale ACK following a (re)connect.
                        if (isWaitingForStartOrStopAck)
                            unblockConnection(null);
                    }
                    else
                    {
                        unblockConnection(null);
                    }
                }
                catch (MQTTException mqtte)
                {
                    // A malformed ack still wakes the sender so it does not sit until
                    // retryInterval expires. With no nack the sender returns normally, and the
                    // parse error is thrown to the receive path instead.
                    receiveError = new MqttException(mqtte);
                    unblockConnection(null);
                    performFFDC(Thread.currentThread(), mqtte, false);
                }
                break;
            }

            case MQTTMessage.NACK :
            {
                try
                {
                    // Unblock the sender corresponding to this nack
                    unblockConnection(new MQTTNack(mqttFlow));
                }
                catch (MQTTException mqtte)
                {
                    // A nack that cannot be parsed also wakes the sender with no nack, so that
                    // request returns without an exception.
                    receiveError = new MqttException(mqtte);
                    unblockConnection(null);
                    performFFDC(Thread.currentThread(), mqtte, false);
                }
                break;
            }

            default :
            {
                // At most 30 bytes are traced. For example, a 100 byte payload at offset 2 leaves
                // 98 bytes, which is capped to 30 and gives 60 hex characters.
                int length = mqttFlow.payload.length - mqttFlow.offset;
                if (length > 30)
                    length = 30;
                String traceString = toHexString(
                    mqttFlow.payload,
                    mqttFlow.offset,
                    length);
                String reason =
                    "Unrecognised MQTT packet received - type '"
                        + new Byte(msgType)
                        + "'. First "
                        + Integer.toString(length)
                        + " hex bytes:";
                receiveError = new MqttException(reason + traceString);
                Trace.traceData(this, "handleReceive", reason, traceString);
                performFFDC(null, receiveError, false);
                break;
            }
        } // end switch on message type

        if (receiveError != null)
            throw receiveError;
    }

    /**
     * Used in exception handler.
     */
    private static String toHexString(byte[] bytes, int offset, int len)
    {
        StringBuffer hexText = new StringBuffer();
        // A negative offset is treated as 0, and the loop stops at the array end whatever len
        // says.
        if (offset < 0)
            offset = 0;
        for (int i = offset;
            i < offset + len && i <= bytes.length - 1;
            i++)
        {
            int byteValue = bytes[i];
            // Java bytes are signed, so -1 becomes 255 and prints as "ff". Values below 16 get a
            // leading zero, so 10 prints as "0a" and every byte takes two characters.
            if (byteValue < 0)
                byteValue += 256;
            if (byteValue < 16)
                hexText.append("0" + Integer.toHexString(byteValue));
            else
                hexText.append(Integer.toHexString(byteValue));
        }
        return hexText.toString();
    }

    /**
     * Method invoked by the underlying MQTT stack when the connection is
     * lost. At this point we need to make sure that we inform the user of
     * the failure by invoking their callback if it is registered.
     *
     * @param cause the exception leading to the connection loss
     */
    public void                 connectionLost(final Throwable cause)
    {
        // Clear the module first so send, getNextMessageId and sendAndWaitForAck report not
        // connected. createConnection then takes the reconnect path, because commsMgr is still
        // set.
        mqttModule = null;

        // No stack (already terminated), so nothing to report.
        if (commsMgr == null)
            return;

        connLostCause = cause;

        if (connLostHandler != null)
        {
            Runnable r =
                new Runnable()
                {
                    public void run()
                    {
                        connLostHandler.connectionLost(cause);
                    }
                };
            // The user's handler runs on its own thread so it cannot hold up the stack thread that
            // reported the loss.
            new Thread(r, "MqttBaseClient - connectionLost").start();
        }
    }

    /**
     * Lifecycle methods - terminates the MqttBaseClient, including the
     * underlying MQTT stack.
     */
    public void terminateStack() throws MqttException
    {
        internalTerminateStack(false);
    }

    private void internalTerminateStack(boolean quiesce) throws MqttException
    {
        String        failReason = null;
        Throwable     failCause = null;

        // Only one termination at a time.
        synchronized (syncConnection)
        {
            // A second termination that starts while one is in progress returns at once without
            // error.
            if (terminating)
                return;
            terminating = true;
        }

        if (commsMgr != null)
        {
            try
            {
                // The stack is stopped before it is terminated.
                commsMgr.stopStack();
                commsMgr.terminate();
                // commsMgr is cleared only when teardown succeeded. connectionLost treats a null
                // commsMgr as already terminated and reports nothing.
                commsMgr = null;

                //so that we can be cleaned up by the garbage collector
                mqttStack.removed();
            }
            catch (MqttDirectException mqttde)
            {
                failReason = commsMgr.getLogger().formatMessage(
                    String.valueOf(mqttde.getMsgId()),
                    mqttde.getInserts());
                failCause = mqttde.getCause();
            }
            catch (Exception e)
            {
                failCause = e;
            }
        }

        // The module is cleared whatever the outcome, so later sends report not connected.
        mqttModule = null;

        factory.clientDisconnected(this);
        // Ready to accept a new stack.
        synchronized (syncConnection)
        {
            terminating = false;
        }

        // Only an MqttDirectException sets failReason. Any other exception leaves it null, so the
        // method returns normally.
        if (failReason != null)
        {
            //this indicates we have not been able to disconnect cleanly.
            throw new MqttException(failReason, failCause);
        }
    }

    /**
     * Method which initialises the additional parameters required for
     * SSL connections.  This will include a reference to the provided
     * SSL socket factory.
     */
    private void initialiseSecureParameters(
        String mqttClientId,
        MqttProperties connectionProps) throws MqttException
    {
        if(null == moduleParams)
        {
            moduleParams = new Hashtable();
        }

        // The SSL configuration is keyed by the client id.
        moduleParams.put("SSLConfigID",mqttClientId);

        if(null == sslSocketFactoryFactory)
        {
            // The socket factory factory is built once per client. It is initialised only when SSL
            // properties were supplied.
            sslSocketFactoryFactory = new SSLSocketFactoryFactory();
            Properties sslClientProps = (connectionProps != null) ? connectionProps.getSSLProperties() : null;
            if(null != sslClientProps)
            {
                sslSocketFactoryFactory.initialize(sslClientProps,mqttClientId);
            }
        }
        moduleParams.put("SocketFactoryFactory",sslSocketFactoryFactory);
    }

    /**
     * Internal method to setup the anchor parameters for the communications
     * stack on a connection by connection basis.
     *
     * @param connUri the connection Uri used to generate parameters
     * @param params the set of stack parameters to create/update
     */
    private void initialiseAnchorParameters(String connUri, StackParameters params)
        throws MqttException
    {
        if (connUri.startsWith("tcp://"))
        {
            parseIPParameters("tcp://".length(), connUri, params);
        }
        else if (connUri.startsWith("ssl://"))
        {
            parseIPParameters("ssl://".length(), connUri, params);
        }
        else if (connUri.startsWith("local://"))
        {
            // local://brokerName
            String brokerName = connUri.substring("local://".length());
            params.mergeAnchorParams("BrokerName", brokerName);
        }
        else
        {
            // <scheme>://name=value,name2=value2,...
            // Any other scheme carries only name=value pairs after "://", and no address or port
            // is set.
            int     schemeEnd = connUri.indexOf("://") + "://".length();
            String  nvPairs = connUri.substring(schemeEnd);

            parseNameValuePairs(nvPairs, params);
        }
    }

    /** 
     * Parse the IP parameters from the MQTT Connection String.
     */
    private static void parseIPParameters(
        int schemeLength,
        String connUri,
        StackParameters params) throws MqttException
    {
        String  address = null;
        int     endIndex = 0;

        // May contain an IP address or a host name
        if (connUri.charAt(schemeLength) == '[')
        {
            // IPv6 format - <hostname>:port will be found after the ']'
            endIndex = connUri.indexOf(']', schemeLength) + 1;
            if (endIndex == 0)
            {
                // The IPv6 address has no closing ']' so bail out now
                throw new MqttException(connUri);
            }
            address = connUri.substring(schemeLength, endIndex);
        }
        else
        {
            // IPv4 format - <hostname>:port will be found first ':'
            endIndex = connUri.indexOf(':', schemeLength);
            if (endIndex == -1)
            {
                // This doesn't appear to be well formed, so bail out
                throw new MqttException(connUri);
            }
            address = connUri.substring(schemeLength, endIndex);
        }

        // May be merely ':port' or ':port,keepAlive=xx' or just ':port' & end
        int     sepIndex = connUri.indexOf(',');
        String  port = null;

        // If there is no ',' in the config string - the port goes all
        // the way to the end of the string.
        if(sepIndex < 0)
        {
            // No more settings after the port number.
            port = connUri.substring(endIndex+1);
        }
        else
        {
            port = connUri.substring(endIndex+1,sepIndex);
            // Other stuff after the port number that MUST be name=value pairs
            String nvPairs = connUri.substring(sepIndex+1);
            parseNameValuePairs(nvPairs, params);
        }

        // Extract the parameters
        params.mergeAnchorParams("address", address);
        params.mergeAnchorParams("port", port);
    }

    /**
     * Parse the properties from the connection string.
     */
    private static void parseNameValuePairs(
        String nvPairs,
        StackParameters params)
    {
        int     equalIndex = 0;
        int     sepIndex = 0;
        int     curIndex = 0;

        do
        {
            String name = null;
            String value = null;

            equalIndex = nvPairs.indexOf('=', curIndex);
            sepIndex = nvPairs.indexOf(',', curIndex);

            // For example, "a=1,b,c=3" stores a=1, skips "b", which has no '=', and stores c=3.
            // Names and values are not trimmed.
            if (sepIndex >= 0 && equalIndex > sepIndex)
            {
                //we have a key without a =value, just ignore that.  Move
                //the curIndex on past the ,
                curIndex = sepIndex + 1;
            }
            else if (equalIndex > 0)
            {
                //so expecting from curIndex->equalIndex = name
                name = nvPairs.substring(curIndex, equalIndex);

                //now do equalIndex + 1 -> sepIndex = value

                if (sepIndex > 0)
                {
                    //there are more name=value,name2=value2 pairs, take
                    //the value up to sepIndex
                    value = nvPairs.substring(equalIndex + 1, sepIndex);
                }
                else
                {
                    //we just had one, so take the value to the end
                    value = nvPairs.substring(equalIndex + 1);
                }

                //save them and then move curIndex on, call again if we still
                //have more ,'s meaning there are more params
                params.mergeParams(name, value);

                // After the last pair sepIndex is -1, which sets curIndex to 0. The loop test then
                // ends the loop, so the 0 is never used.
                curIndex = sepIndex + 1;
            }
            else
            {
                //something has gone wrong, all we can do is do no more, as
                //we aren't going to get any valid name values pairs.
                sepIndex = -1;
            }
        } while (sepIndex > 0);
    }

    /* FFDC */

    /**
     * Called on any important error that we are aware of. Prints the stack
     * trace and records the failure data through the trace facility.
     */
    public void performFFDC(
        Thread theThread,
        Throwable theException,
        boolean fatal)
    {
        theException.printStackTrace();

        HashMap     data = new HashMap();
        // Without a given thread, the current thread's name is recorded.
        data.put("ThreadName", (theThread != null) ? theThread.getName() : Thread.currentThread().getName());
        data.put("Exception", theException);
        Trace.ffst(this, null, "0", data);
    }

    /**
     * Returns an array of integers containing any session ids that have
     * been rolled back. 
     *
     * @return int[] or null.
     */
    public int[] getRolledBackSessions()
    {
        // This is null until an extended ack of type 1 arrives, and the same array is returned on
        // every call.
        return rolledBackSessions;
    }
}
