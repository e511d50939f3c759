/*
 * Extends the session contract with commit and rollback, the two calls a transacted session adds.
 */
package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;

public interface MqttTransactedSession extends MqttSession {
    
    void commit() throws MqttNegativeAckException,  MqttException;

    void rollback() throws MqttNegativeAckException,  MqttException;

}
