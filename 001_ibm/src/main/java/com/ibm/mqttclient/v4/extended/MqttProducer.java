/*
 * Declares a sending handle that reports its resource name, its id and whether it targets a queue
 * or a topic, and that can be closed.
 */
package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;

public interface MqttProducer {

    void close() throws MqttNegativeAckException, MqttClosedException, MqttException;

    void send(MqttMessage message) throws MqttException;

    String getResourceName();

    int getProducerId();

    boolean isQueue();

    boolean isTopic();
}
