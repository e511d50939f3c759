package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.extended.MqttTransactedSession;

/**
 * Implementation of the MqttTransactedSession interface
 * {@link com.ibm.mqttclient.v4.extended.MqttTransactedSession}
 */
public class MqttTransactedSessionImpl extends MqttSessionImpl implements
    MqttTransactedSession {
  /**
   * Constructor for the MqttTransactedSessionImpl
   * @param connection The mqtt client implementation for this session
   * @param sessionId The internal session id associated with this session
   * @param acknowledgeMode The acknowledgement mode of this session
   */
  public MqttTransactedSessionImpl(MqttExtendedClientImpl connection,
      int sessionId, int acknowledgeMode) {
    super(connection, sessionId, acknowledgeMode);
  }

  /**
   * Indicates whether this session is transacted
   * @return true - always true for a transacted session
   */
  public boolean isTransacted() {
    return true;
  }

  /**
   * Close this session
   * @exception MqttNegativeAckException the qos requested cannot be granted when
   *            the connection is being closed
   * @exception MqttException if any other unspecified internal error occurs
   *            while closing this session
   */
  public void close() throws MqttNegativeAckException, MqttException {
    // 5 is passed to the shared close, while the non-transacted session passes 4. That value
    // selects the transacted close.
    super.close(5);
  }

  /**
   * Commits all the messages of this session by confirming them
   * with the Mqtt broker.
   * @throws MqttNegativeAckException If the Mqtt server has been unable to commit local messages on the MQServer
   * @throws MqttException Indicates any other error has occured
   */
  public void commit() throws MqttNegativeAckException, MqttException {
      // Commit confirms everything pending. Unlike the non-transacted session, the acknowledgement
      // mode does not narrow what is confirmed.
      confirm();
  }

  /**
   * Rollback all the messages for this session
   * @throws MqttNegativeAckException If the Mqtt server has been unable to rollback local messages on the MQServer
   * @throws MqttException Indicates any other error has occured
   */
  public void rollback() throws MqttNegativeAckException, MqttException {
    // Rollback uses the same undoAll as the non-transacted session's undo, so all unconfirmed
    // messages are discarded together.
    undoAll();
  }
}
