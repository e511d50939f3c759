package com.ibm.mqttclient.v4.extended;

/**
 * Interface implemented by a class that is called back when messages arrive from
 * the messaging server. The listener is registered with MqttConsumer.createListener.
 */
public interface MqttMessageListener {

    /**
     * Called when a message comes out of a subscription
     * @param message
     */
    public void messageArrived(MqttMessage message);
}
