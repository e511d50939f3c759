package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;

/**
 * This adds sessions and start or stop of message receipt to the base client. Instances come from
 * MqttExtendedClientFactory.createMqttExtendedClient.
 */
public interface MqttExtendedClient extends MqttBaseClient {
   
    /**
     * Transacted sessions finish work with commit or rollback; non-transacted ones use acknowledge
     * or undo.
     */
    MqttTransactedSession createTransactedSession(int ackMode) throws MqttException, MqttNegativeAckException;
    
    MqttNonTransactedSession createNonTransactedSession(int ackMode) throws MqttException, MqttNegativeAckException;
    
    /**
     * Starts receipt of messages destined for this client
     */
    void start() throws MqttNegativeAckException,  MqttException;

    /**
     * Stops receipt of messages destined for this client
     */
    void stop() throws MqttNegativeAckException,  MqttException;

}
