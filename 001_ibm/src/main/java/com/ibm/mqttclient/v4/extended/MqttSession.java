/*
 * Declares the contract that transacted and non-transacted sessions share. A session builds
 * messages, consumers, browsers and producers for named or temporary destinations, and it can send
 * messages directly and be closed.
 */
package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;

import java.util.Hashtable;

public interface MqttSession {
    /**
     * These destination-type codes are passed as destType to createConsumer,
     * createTemporaryConsumer and createProducer: 0 marks a queue and 1 marks a topic.
     */
    public static final byte TYPE_QUEUE = 0;
    public static final byte TYPE_TOPIC = 1;
    
    // Methods
    MqttMessage createMqttMessage(String destinationName,
            byte[] data,
            int qos,
            boolean retained,
            Hashtable properties) throws MqttException;
    /**
     * createTemporaryConsumer takes the same destType, selector, noLocal, qos and exclusiveGet
     * arguments as this method, but no destination name.
     */
    MqttConsumer createConsumer(String destinationName, byte destType, String selector, boolean noLocal, byte qos, boolean exclusiveGet) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    /**
     * A durable consumer carries a subscription name, which removeDurableConsumer takes to remove
     * it; unlike createConsumer, this method has no destType or exclusiveGet argument.
     */
    MqttConsumer createDurableConsumer(String destinationName, String subName, String selector, boolean noLocal, byte qos) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void removeDurableConsumer(String subName) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    MqttConsumer createTemporaryConsumer(byte destType, String selector, boolean noLocal, byte qos, boolean exclusiveGet) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void send(MqttMessage message) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void close() throws MqttNegativeAckException, MqttException;
    int getSessionId();
    boolean isTransacted();
    
    /**
     * A browser takes only a destination, a selector and a QoS, and it is returned as an
     * MqttConsumer.
     */
    MqttConsumer createBrowser(String destinationName, String selector, byte qos) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    MqttProducer createProducer(String destinationName, byte destType, byte qos, boolean exclusivePut) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    /**
     * The new temporary destination comes back as its name in a String, not as a consumer or
     * producer handle.
     */
    String createTemporaryTopic() throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    String createTemporaryQueue() throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    
    int getAckMode();
    
}
