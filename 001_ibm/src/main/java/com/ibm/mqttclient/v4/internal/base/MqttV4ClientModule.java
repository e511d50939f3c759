package com.ibm.mqttclient.v4.internal.base;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTDisconnect;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

import java.util.Hashtable;

/**
 * Client end of a protocol stack. It builds packets from MQTT messages, hands received packets to
 * MqttBaseClientImpl, tracks the message ids in use and keeps the connection alive with pings.
 */
public class MqttV4ClientModule 
	implements IRequestor, IFlowControlAware { 
    
    private static final String NAME = "MqttV4ClientModule";
    
	/**
	 *  key under which this module is merged into the stack parameters
	 */
	protected static final String MQTT_CLIENT_MODULE_KEY = "MqttV4ClientModule";
	
	/*
	 * The flags to keep track of the state of the module 
	 */
	protected static final byte RUNNING = 0;
	/**
	 * The state flags combine bitwise. RUNNING is 0, so the module is running only while no flag
	 * is set.
	 */
	protected static final byte SEND_STOPPED = 1;
	protected static final byte RECEIVE_STOPPED = 2;
	/* CLEAN_DISCONNECT is set once a disconnect has been sent or the
	 * connection loss has been reported */
	protected static final byte CLEAN_DISCONNECT = 4;
	
	private MqttBaseClientImpl mqttBaseClient = null;
	
	/*
	 * Message IDs for this client module 
	 */
	private static final int MIN_MSG_ID = 1;
	private static final int MAX_MSG_ID = 65535;
	private Hashtable inUseMsgIds = null;
	/* Completion token of the keepalive timer */
	private static final String KEEPALIVE_TOKEN = "KA";
	private int kaTimerId = 0;
	protected IDispatcher dispatcher = null;
	private Stack protocolStack = null;
	private IStackAnchor protocolAnchor = null;
	private IProvider downModule = null;
	private StackParameters moduleParams = null;

	/**
	 * The module starts with both directions stopped (value 3), so send() builds no packet until
	 * startModule() has run.
	 */
	protected byte moduleState = SEND_STOPPED | RECEIVE_STOPPED;
	protected Object moduleSync = null; 
	protected Object flowCtrlLock = null;
	
	private Throwable connLostCause = null;
	
	/* message ID for next message */
	private int nextMsgId = 0;
	private MQTTMessage pingMsg = null;
	private volatile boolean pingOutstanding = false;
	private long lastKAMillis = 0;
	private int halfKAMillis = 0;
	
	public MqttV4ClientModule() {
		flowCtrlLock = new Object();
		moduleSync = new Object();
		inUseMsgIds = new Hashtable();
	}
	
	/**
	 * generateNextMsgId - this method generates the next free msg id
	 * - there is no guarantee that the msg id will not be reused early
	 * @return int - next available msg id
	 * @throws MqttException
	 */
	protected synchronized int generateNextMsgId() throws MqttException {
	     	int startingMessageId = nextMsgId;
	     	int loopCount = 0;
	     	// Ids run from 1 to 65535 and wrap, so after 65535 the next candidate is 1. Ids still
	     	// in inUseMsgIds are skipped. The search throws once it has come back round to the
	     	// starting id for the second time.
	     	do {
	         	nextMsgId++;
	         	if (nextMsgId > MAX_MSG_ID) {
	             	nextMsgId = MIN_MSG_ID;
	         	}
	         	if (nextMsgId == startingMessageId) {
	             	loopCount++;
	             	if (loopCount == 2) {
	                 	MqttException mqttEx = new MqttException(
	               		       new MQTTException("JMSTT2000"));
	                 	Trace.data(this,NAME,"generateNextMsgId()",
	         			"Parameters before throwing Exception. nextMsgId = " +
	        			nextMsgId + ", startingMessageId = " +
	        			startingMessageId,"");
	                 	Trace.throwing(this,NAME,"generateNextMsgId()",mqttEx);
	                 	throw mqttEx;
	             	}
	         	}
	     	} while (inUseMsgIds.containsKey(new Integer(nextMsgId)));
	     	
	     	Trace.data(this,NAME,"generateNextMsgId()",
	     		"nextMsgId = " + nextMsgId,"");
	     	
	     return nextMsgId;
	}
	
	
	/**
	 * releaseMessageIds - clean up the in use message ids by removing them 
	 * from the inUseMsgIds Hashtable
	 * @param msgIds - array of message IDs to remove from inUseMsgIds
	 */
	protected void releaseMessageIds (int[] msgIds)	{
		
		if ((msgIds != null) && inUseMsgIds != null) {
			Trace.data(this,NAME,"releaseMessageIds( int[] msgIds )",
			"msgIds length = "+msgIds.length+
			" inUseMsgIds length"+inUseMsgIds.size(),"");
		}
		// Ids are removed one at a time, and an id not in the table is ignored.
		if (msgIds != null) {
			for (int i=0;i<msgIds.length;i++) {
				inUseMsgIds.remove(new Integer(msgIds[i]));
			}
		}
	}
	
	/**
	 * Store the pre-built MQTTPingReq so that it can be used by handleTimeout
	 * @param pingMsg - A MQTTPingReq that can be sent to the server
	 */
	protected void setPingMessage(MQTTMessage pingMsg) {
		Trace.data(this,NAME,"setPingMessage( MQTTMessage pingMsg )",
				pingMsg.toString(),"");
		this.pingMsg = pingMsg;
	}
	
	/**
	 * Sends a disconnect message.  Sets a flag to say that a disconnect
	 * message has been sent - used by moduleState.
	 * @param disconnect - a MQTTDisconnect message that can be sent 
	 * straight to the server.
	 * @throws MqttException
	 */
	protected void sendDisconnect(MQTTDisconnect disconnect) throws MqttException {
		synchronized(moduleSync) {
			Trace.data(this,NAME,"sendDisconnect( MQTTDisconnect disconnect )",
					"moduleState = "+moduleState+disconnect,
					"");
			send(disconnect);
			// After this, moduleState is no longer RUNNING, so later sends build no packet until
			// startModule() resets the state. moduleStopped() also stops reporting a lost
			// connection.
			moduleState |= CLEAN_DISCONNECT;
		}  
	}
	
	/**
	 * Send an MQTTMessage
	 * @param message - MQTTMessage that can be sent to the server
	 * @throws MqttException
	 */
	protected void send(MQTTMessage message) throws MqttException  {
		Trace.data(this,NAME,"send( MQTTMessage message )",
				"moduleState = "+moduleState+message.toString(),"");
		
		Packet p = null;
		
		// Only build a packet while the module is running
		synchronized(moduleSync) {
			// If any flag is set, no packet is built here, but the id recording and keepalive
			// reset below still run.
			if (moduleState == RUNNING) {
				p = new Packet();
				try {
					p.addHeader(message.getHeader());
					
					MqttPayload msgPayload = message.getPayload();
					if (msgPayload != null) {
						p.setPayload(msgPayload.payload);
						p.setOffset(msgPayload.offset);
					}				 
				} catch (MQTTException mqtte) {
					Trace.throwing(this,NAME,"send( MQTTMessage message )",mqtte);
					throw new MqttException(mqtte);
				}
			}
		}

		if (p != null) {
			synchronized (flowCtrlLock) {
				// If the dispatcher refuses the packet for flow control, the sender waits on
				// flowCtrlLock until overloadCleared() notifies one waiter. An interrupt ends the
				// wait and is only traced.
				if (!dispatcher.dispatchSendFC(downModule, 
						this, 
						this,
						p)) {
					
					try {
						pause(flowCtrlLock);
					} 
					catch (InterruptedException e) {
						Trace.catchBlock(this,NAME,"send( MQTTMessage message )",e);
					}
				}
			} 
		}
		if (message.getMessageID() != 0) {
			Trace.data(this,NAME,"send( MQTTMessage message )",
					"inUseMsgIds put with message ID = "+message.getMessageID(),
				"");
			// Ids are recorded after the dispatch and stay reserved until releaseMessageIds()
			// frees them. Id 0 is never recorded.
			inUseMsgIds.put(new Integer(message.getMessageID()), new Integer(message.getMessageID())); 
		}
		// Every send counts as traffic, so checkKeepAlive() pings only after a quiet half
		// interval.
		lastKAMillis = System.currentTimeMillis();
	}
	
  	public void setDownModule(IProvider down) {
		downModule = down;
	}
    
	public void checkServiceProperties(Hashtable offeredProperties)
			throws MqttDirectException {
	}
	
	/**
	 * Wakes a single sender blocked in send().
	 */
	public void overloadCleared() {
		synchronized (flowCtrlLock) {
			resume(flowCtrlLock,false);
		}
	}
		
	public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
		moduleParams = params;
		dispatcher = anchor.getDispatcher();
		protocolStack = stack;
		protocolAnchor = anchor;
		/* pick up MqttBaseClient to allow us to form the return path for 
		 * MQTTMessages etc.
		 */
		mqttBaseClient = (MqttBaseClientImpl)moduleParams.getStackParamValue("MqttBaseClient");
		params.mergeParams(MQTT_CLIENT_MODULE_KEY,this);
		Trace.data(this,NAME,"initModule()","","");
	}
	
	public void startModule(Object arg) throws MqttDirectException {
		
		synchronized(moduleSync) {
			moduleState = RUNNING;
			pingOutstanding = false;
		}		
	}
	
	/**
	 * The order is: stop flow-control callbacks, release a waiting sender, then cancel the
	 * keepalive timer and wake the moduleSync waiters.
	 */
	public void cleanUp() {
		dispatcher.unregisterFlowControlModule(this);
		overloadCleared();
		moduleStopping();
	}
	
	public Stack getStack() {
		return protocolStack;
	}
	
	public String getName() {
		return NAME;
	}
	
	public void shutdownSend(IProtocolHandler source, Throwable cause) {
		Trace.data(this,NAME,"shutdownSend()","moduleState "+moduleState,""); 
		synchronized(moduleSync) {
			// Runs once per direction. The flag is set last, so moduleStopped() runs only when the
			// second direction stops.
			if( (moduleState & SEND_STOPPED) == 0) {
	
				// Tell anyone needing notification that we're going to stop
				moduleStopping();
	
				// Shutdown our downstream protocol handler, if we have one
				if(source != downModule) {
					// A shutdown from above or from this module is passed down. One coming up from
					// downModule becomes a receive shutdown of this module, unless receive is
					// already stopped.
					dispatcher.dispatchShutdownSend(downModule, this, cause);
				} else {
					if( (moduleState & RECEIVE_STOPPED) == 0) {
						dispatcher.dispatchShutdownReceive(this, this, cause);
					}
				}	
				
				// With both directions stopped, the module as a whole has stopped.
				if( (moduleState & RECEIVE_STOPPED) != 0) {
					moduleStopped(cause);
				}
	
				moduleState |= SEND_STOPPED;
			}
		}
	}
	
	public void shutdownReceive(IProtocolHandler source, Throwable cause) {
		Trace.data(this,NAME,"shutdownReceive()","moduleState "+moduleState,"");
		synchronized(moduleSync) {
			// Mirror of shutdownSend, with send and receive swapped.
			if( (moduleState & RECEIVE_STOPPED) == 0) {
	
				// Tell anyone needing notification that we're going to stop
				moduleStopping();
	
				// Shutdown our downstream protocol handler, if we have one
				if(source != downModule) {
					dispatcher.dispatchShutdownReceive(downModule, this, cause);
				} else {
					if( (moduleState & SEND_STOPPED) == 0) {
						dispatcher.dispatchShutdownSend(this, this, cause);
					}
				}
				
				if( (moduleState & SEND_STOPPED) != 0) {
					moduleStopped(cause);
				}
	
				moduleState |= RECEIVE_STOPPED;
			}
		}
	}
	
	private void moduleStopping() {
		synchronized(moduleSync) {
			Trace.data(this,NAME,"moduleStopping()","kaTimerId "+kaTimerId,"");
			
			// kaTimerId 0 means no timer is set. Resetting it stops a second stop from removing
			// the timer again.
			if((dispatcher != null) && (kaTimerId != 0)) {
				dispatcher.removeTimer(kaTimerId);
				kaTimerId = 0;
			}
			
			resume(moduleSync, true);
		}
	}

	protected void moduleStopped(Throwable cause) {
		
		Trace.data(this,NAME,"moduleStopped()","moduleState "+moduleState,"");
		
		// Only the module that began the shutdown tells the anchor that the stack has stopped.
		if(protocolStack.isShutdownInitiator(this)) {
			protocolAnchor.stackHasStopped(protocolStack, cause);
		}	
		
		// The flag is set before the callback, so connection loss is reported at most once and
		// never after sendDisconnect().
		if((moduleState & CLEAN_DISCONNECT) == 0) {
			moduleState |= CLEAN_DISCONNECT;
			Trace.data(this,NAME,"moduleStopped()","connectionLost ",connLostCause);
			mqttBaseClient.connectionLost(connLostCause);
		}			
	}
	
	
	protected void stopModule(boolean quiesce, Throwable cause) {
		
		// The first cause is kept. A later stop, such as a ping timeout with a null cause, leaves
		// an earlier cause in place.
		if (connLostCause == null) {
			connLostCause = cause;
		}
		Trace.data(this,NAME,"stopModule()","Stop Module ",connLostCause);
		// quiesce starts the shutdown with the send direction, otherwise with receive. The other
		// direction follows through the shutdown handlers.
		if (!protocolStack.checkAndSetClosing(this)) {		
			// We're the first to decide to shutdown
			// Alert the Send and Receive modules
			if (quiesce) {
				dispatcher.dispatchShutdownSend(this, this, cause);	
			} else {
				dispatcher.dispatchShutdownReceive(this, this, cause);
			}		
		}
	}
	/**
	 * handleTimeout - timeout callback used to send a ping message if required
	 * @param time - time
	 * @param timerID - timer id returned when the timer was set up
	 * @param completionToken - {@link String} object representing the type of timer
	 */
	public void handleTimeOut(long time, int timerID, Object completionToken) 
		throws MqttDirectException {
		synchronized(moduleSync) {
			
			Trace.data(this,NAME,"handleTimeOut()","time = "+time+" timerID = "+timerID,completionToken);
			
			// Only the keepalive token triggers a check. A null token would throw
			// NullPointerException here.
			if(completionToken.equals(KEEPALIVE_TOKEN)) {
				checkKeepAlive();
			}
		}
		return;
	}
	/**
	 * setKeepAliveTimer - sets a repeating keepalive timer that fires every
	 * half of the given keepalive interval
	 */
	protected void setKeepAliveTimer(int keepaliveMillis) {
		
		// The timer period is half the keepalive, e.g. 60000 ms gives a check every 30000 ms.
		halfKAMillis = keepaliveMillis / 2;
		kaTimerId = dispatcher.addTimer(halfKAMillis,true,this,KEEPALIVE_TOKEN);
	}
	
	/*
	 * checkKeepAlive  - Check if we're still alive or whether we should send a ping
	 * message.  This is called approximately twice as often as the keep alive time
	 * is set.
	 */
	private void checkKeepAlive() {
		long curTime = System.currentTimeMillis();
		
		Trace.data(this,NAME,"checkKeepAlive()","curTime = "+curTime
				+" lastKAMillis = "+lastKAMillis+" halfKAMillis = "
				+halfKAMillis,"");
		
		// A ping goes out after more than half an interval with no send. If nothing has been
		// received since the last ping by the next such check, the connection is closed with no
		// cause.
		if( (curTime - lastKAMillis) > halfKAMillis ) {
			if(pingOutstanding) {
				stopModule(false, null);
			} else {
				try {
					// Set before the send, so an answer that comes before send returns clears it.
					pingOutstanding = true;
					send(pingMsg);
				} catch(MqttException mqtte) {
					pingOutstanding = false;
					/* The ping could not be sent - report it */
					mqttBaseClient.performFFDC(null,mqtte,false);
				}
			}
		}

	}	

	public void handleSend(IProtocolHandler source, Packet packet) 
			throws MqttDirectException {
		/* Do nothing - should never process anything here */
	}
	
	public void handleReceive(IProtocolHandler source, Packet packet) 
			throws MqttDirectException {
		
		MqttException receiveError = null;
		
		try {
			// The message type is the high four bits of the first byte. The mask after the shift
			// drops the sign bits, so 0xD0 gives 13 and 0x32 gives 3.
			MqttPayload buffer = new MqttPayload(packet.getRawPayloadRef(),packet.getOffset());
			
			// Any traffic from the Server resets the ping timer
			pingOutstanding = false;
			
			/* Get the message from the buffer 
			 * This identifies the type of message and passes to mqttBaseClient to
			 * do the rest of the work */	
			byte msgType = (byte)((buffer.payload[buffer.offset] >>> 4) & 0x0f);
			Trace.data(this,NAME,"handleReceive()","msgType = "+msgType,"");
			mqttBaseClient.handleReceive(msgType, buffer);
			
		} catch(MqttException mqtte) {
			Trace.catchBlock(this,NAME,"handleReceive()",mqtte);
			receiveError = mqtte;
		}

		// A failure in mqttBaseClient closes the connection without quiesce, with the error as the
		// cause.
		if(receiveError != null) {
			/* There was a problem in handling the call to mqttBaseClient.handleReceive
			 * (traced in previous block), so the connection should be closed down. */
			stopModule(false, receiveError);
		}
	}
	
	/**
	 * The caller must hold the monitor of syncObject.
	 */
	public void pause(Object syncObject) throws InterruptedException {
        syncObject.wait();
    }

    public void resume(Object syncObject, boolean resumeAll) {
        if(resumeAll) {
            syncObject.notifyAll();
        } else {
            syncObject.notify();
        }
    }

	
}
