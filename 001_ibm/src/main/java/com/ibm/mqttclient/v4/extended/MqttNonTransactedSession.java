/*
 * Extends the session contract with acknowledge and undo, the two calls a non-transacted session
 * adds.
 */
package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;

public interface MqttNonTransactedSession extends MqttSession {

    void acknowledge() throws MqttNegativeAckException, MqttException;

    void undo() throws MqttNegativeAckException, MqttException;

}
