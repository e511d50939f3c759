package com.ibm.mqttdirect.modules.common;

import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.ModuleProperties;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Hashtable;

/**
 * The BaseDeframer module provides an abstract class to 
 * receive protocol data units from a buffer and take the appropriate 
 * action. 
 *
 */
public abstract class BaseDeframer implements IProvider {
    private static final String CLASS_NAME = "com.ibm.mqttdirect.modules.common.BaseDeframer";

    /**
     * Default for timeoutValue, which both the no-data timer and the shutdown timer use.
     */
    private static final int DEFAULTSHUTDOWNTIMER = 30000;

    protected static final String MSGSIZE = "MaxMsgLength";
    
    // default Max Msg Length 256MB
    protected static final int DEFAULTMAXMSGSIZE = 256*1024*1024;
    
    protected static final String FRAMETYPE = "frame_type";
    
    // Use MQTT header framing.
    protected static final String MQTTFRAME = "MQTT";

    protected static final String SHUTDOWNTIMER = "Shutdowntimer";
    
    protected IRequestor up;

   /**
    * Stack anchor
    */
   protected IStackAnchor anchor;

   /**
    * Shared dispatcher
    */
   protected IDispatcher disp;

   /**
    * Set of properties describing the TCP-like behavior of this 
    * protocol module necessary for dispatcher features
    */
   protected Hashtable TCPProperties;
   
   /**
    * True when the frame type is "MQTT", the default; otherwise a simple length header is used.
    */
   protected boolean mqttHeader = false;
   
   protected int timeoutValue;
   /**
    * -1 means no timer is pending.
    */
   private int shutdownTimer;
   /**
    * Volatile because a subclass read thread clears it while timeouts arrive through the
    * dispatcher.
    */
   protected volatile int noDataReceivedTimer;
   
   protected Stack stack;

   protected boolean shutdownRecvFlag;

   protected boolean shutdownSendFlag;
   
   protected int maxMsgSize;
   
   
   public void setUpModule(IRequestor up) {
      this.up = up;
   }
   

   public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
      this.anchor = anchor;
      this.stack = stack;
      this.disp = this.anchor.getDispatcher();
      
      TCPProperties = new Hashtable();
      ModuleProperties.setTCPLikeProperties(TCPProperties);


      String frameType = (String)params.getParamValue(this,FRAMETYPE);
      // A missing frame type selects MQTT framing.
      if (frameType == null) frameType = MQTTFRAME;
      
      timeoutValue = DEFAULTSHUTDOWNTIMER;
      String timeOut = (String)params.getParamValue(this,SHUTDOWNTIMER);
      if (timeOut != null) {
         try {
            // Any integer is taken as is, including negatives; only a non-number falls back to the
            // default, with warning 301.
            timeoutValue = Integer.parseInt(timeOut);
         } catch (NumberFormatException nfe) {
             timeoutValue = DEFAULTSHUTDOWNTIMER;
             Object[] ins = {getName(),SHUTDOWNTIMER,
                     new Integer(DEFAULTSHUTDOWNTIMER)};
             this.anchor.getLogger().warning(
                     CLASS_NAME, "initModule", "301",
                     ins);
         }    
      }

      maxMsgSize = DEFAULTMAXMSGSIZE;
      String msgSize = (String)params.getParamValue(this,MSGSIZE);
      if (msgSize != null) {
         try {
            // MTU is advertised only when MaxMsgLength is given and parses; the 256MB default
            // (268,435,456) is never put in TCPProperties.
            maxMsgSize = Integer.parseInt(msgSize);
            TCPProperties.put("MTU", new Integer(maxMsgSize));
         } catch (NumberFormatException nfe) {
           maxMsgSize = DEFAULTMAXMSGSIZE;
           Object[] ins = {getName(), MSGSIZE,
                   new Integer(DEFAULTMAXMSGSIZE)};
           this.anchor.getLogger().warning(
                   CLASS_NAME, "initModule", "301",
                   ins);
         }    
      }
      
      // The match is exact and case-sensitive; any other value selects the 4-byte header framing.
      mqttHeader = frameType.equals(MQTTFRAME);
   }



   public void startModule(Object arg) throws MqttDirectException {
      shutdownRecvFlag = false;
      shutdownSendFlag = false;
      // Flags and the shutdown timer are reset so the module can be started again after a
      // shutdown.
      shutdownTimer = -1;
      
      // Add a timer that fires if no data is received in time.
      noDataReceivedTimer = disp.addTimer(timeoutValue,false,this,null);
   } 

   
   /**
    * Shuts down the receive side, e.g. when no data is received 
    * for a period of time. See "noDataReceivedTimer".
    */
   public void shutdownReceive(IProtocolHandler source, Throwable ex) {
      
      // check if we have shutdown our side already
      if (shutdownRecvFlag) {
          // Repeated calls are ignored, so each side closes once.
          return;
      }
      
      shutdownRecvFlag = true;
      
      // Once the receive side is closed, the shutdown timer started by shutdownSend is no longer
      // needed.
      if (shutdownTimer >= 0) {
         disp.removeTimer(shutdownTimer);
         shutdownTimer = -1;
      }
      
      closeIncoming();
      
      // A shutdown that did not come from above is passed up. One requested from above also closes
      // this module's send side.
      if ( source != up) {
        disp.dispatchShutdownReceive(up, this, ex);
      }else {
          disp.dispatchShutdownSend(this, this, ex);
      }
      
      // The stack is reported stopped only once both sides are closed, and only by the module that
      // started the shutdown.
      if (shutdownSendFlag && stack.isShutdownInitiator(this)){
          anchor.stackHasStopped(stack,ex);
      }

   }

   
   /**
    * Shuts down the send side. If the receive side is still open,
    * a timer is started to shut it down later.
    */
    public void shutdownSend(IProtocolHandler source, Throwable ex) {
       
       // check if we have shutdown our side already
       if (shutdownSendFlag) {
           return;
       }

       shutdownSendFlag = true;
       
       closeOutgoing();
       
       // A shutdown requested from above is not sent back up.
       if (source != up) {
          disp.dispatchShutdownSend(up, this, ex);
       }
       
       if (shutdownRecvFlag) {
           if (stack.isShutdownInitiator(this)){
              anchor.stackHasStopped(stack,ex);
           }
       } else {
            // If the receive side is still open, it is forced closed after timeoutValue. Only one
            // such timer is kept.
            if (shutdownTimer < 0) {
                shutdownTimer = disp.addTimer(timeoutValue,false,this,null);
            }
       }
    }

    /*
     * Abstract method for closing the Reader
     */
    protected abstract void closeIncoming();


    /*
     * Abstract method for closing the Writer
     */
    protected abstract void closeOutgoing();

   /*
    * This is called by the Requestor or Provider below
    * 
    */
    public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
    }

   
    /*
     * Handles expiry of the shutdown timer and the no-data timer.
     */
   public void handleTimeOut(long currentTime, int timerID,Object token) throws MqttDirectException {
      
      if (timerID == shutdownTimer){
          shutdownReceive(this, null);
          shutdownTimer = -1;
      }
      if (timerID == noDataReceivedTimer) {
         // checkAndSetClosing marks the stack as closing, so warning 304 and the shutdown happen
         // only if no other shutdown is under way.
         if (!stack.checkAndSetClosing(this)) {
            shutdownReceive(this, null);
            Object[] ins = {getName(), stack.getPeerAddr()};
            anchor.getLogger().warning(
                    CLASS_NAME, "handleTimeOut", "304",
                    ins);
         }
         noDataReceivedTimer = -1;
      }
   }
    
    /*
     * Called by the Provider or Requestor above. It would 
     * then get the properties of the protocol 
     */
    public Hashtable getServiceProperties() {
       // The table itself is returned, not a copy.
       return TCPProperties;
    }
    
    
    /**
     * Remove timer(s).
     */
    public void cleanUp() {
       if (noDataReceivedTimer > 0) {
          disp.removeTimer(noDataReceivedTimer);
       }
       if (shutdownTimer > 0) {
          disp.removeTimer(shutdownTimer);
       }

    }

   public Stack getStack() {
      return stack;
   }

}
