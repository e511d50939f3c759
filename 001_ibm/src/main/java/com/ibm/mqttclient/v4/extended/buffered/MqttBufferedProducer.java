package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.v4.extended.MqttProducer;

/**
 * <p>A producer is used to send messages to Destinations.</p>
 */
public interface MqttBufferedProducer extends MqttProducer
{
    // All of the interface methods are inherited; the buffered support
    // uses its own implementation of this interface.
}
