package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.v4.extended.MqttConsumer;

/**
 * A consumer is used to access Destinations and retrieve messages from them.  
 *
 */
public interface MqttBufferedConsumer extends MqttConsumer
{
    // All of the interface methods are inherited; the buffered support
    // uses its own implementation of this interface.
}
