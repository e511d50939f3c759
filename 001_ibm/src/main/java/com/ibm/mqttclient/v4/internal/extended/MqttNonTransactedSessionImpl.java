package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;

/**
 * Implementation of the MqttNonTransactedSession interface
 * {@link com.ibm.mqttclient.v4.extended.MqttNonTransactedSession}
 */
public class MqttNonTransactedSessionImpl extends MqttSessionImpl implements MqttNonTransactedSession 
{
 
  /**
   * Constructor for the MqttNonTransactedSessionImpl
   * @param connection The mqtt client implementation for this session
   * @param sessionId The internal session id associated with this session
   * @param acknowledgeMode The acknowledgement mode of this session
   */  
  public MqttNonTransactedSessionImpl(MqttExtendedClientImpl connection, int sessionId, int acknowledgeMode)
  {
    super(connection, sessionId, acknowledgeMode);
  }
  
  /**
   * Sends the specified message on this session and, for QoS > 0,
   * confirms the send
   * @param message The message to be sent
   * @exception MqttNegativeAckException the qos requested cannot
   * be granted
   * @exception MqttNotConnectedException if the client is not
   * connected when the method is call or if the connection e
   * is lost during the publishing of the message
   * @exception MqttException if any other unspecified
   * internal error occurs while publishing the message
   */     
  public void send(MqttMessage message) throws MqttNegativeAckException, MqttNotConnectedException, MqttException
  {
   // Confirmation happens only after the send returns. An exception from the send skips it, so a
   // failed send is never confirmed.
   super.send(message);
   //for QoS 0 messages there is no need to confirm the message send
   if (((MqttMessageImpl)message).getMQTTMessage().getQoS() > 0)
   {
     //in ack mode 2 only the send is confirmed
     if (getAckMode() == 2)
       confirm(true, false);
     else
       confirm();
   }
  }
  
  /**
   * Indicates whether this session is transacted
   * @return always false for a non-transacted session
   */
  public boolean isTransacted()
  {
    return false;
  }
  
  /**
   * Close this session 
   * @exception MqttNegativeAckException the qos requested cannot
   * be granted when the connection is being closed
   * @exception MqttException if any other unspecified
   * internal error occurs while closing this session
   */     
  public void close() throws MqttNegativeAckException, MqttException
  {
    // 4 is passed to the shared close, while the transacted session passes 5. That value is what
    // separates the two kinds of close.
    super.close(4);
  }
  
  /**
   * Acknowledge this session
   * @exception MqttNegativeAckException the acknowledgement cannot
   * be granted
   * @exception MqttException if any other unspecified
   * internal error occurs while acknowledging this session
   */     
  public void acknowledge() throws MqttNegativeAckException, MqttException
  {
   //in ack mode 2 only the received messages are confirmed
    if (getAckMode() == 2)
      confirm(false, true);
    else
      confirm();
  }
  
  /**
   * Undo all unconfirmed messages for this session
   * @exception MqttNegativeAckException the undo cannot be granted
   * @exception MqttException if any other unspecified internal error occurs while undoing the messages
   */
  public void undo() throws MqttNegativeAckException, MqttException
  {
    // This undoes every unconfirmed message at once; there is no per-message undo here.
    undoAll();
  }
  
}
