package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;

import java.util.Hashtable;

public interface MqttSession {
    /**
     * Interface fields are compile-time constants, and their values 0 and 1 are copied into
     * calling code. Changing them needs every caller recompiled.
     */
    public static final byte TYPE_QUEUE = 0;
    public static final byte TYPE_TOPIC = 1;
    
    // Methods
    MqttMessage createMqttMessage(String dName,
            byte[] data,
            int qos,
            boolean retained,
            Hashtable properties) throws MqttException;
    /**
     * createTemporaryConsumer takes the same shared, selector, noLocal, consumerType and temporary
     * arguments as this method, but no destination name.
     */
    MqttConsumer createConsumer(String destinationName, byte shared, String selector, boolean noLocal, byte consumerType, boolean destinationIsTemporary) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    MqttConsumer createDurableConsumer(String destinationName, String subName, String selector, boolean noLocal, byte type) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void removeDurableConsumer(String subName) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    MqttConsumer createTemporaryConsumer(byte shared, String selector, boolean noLocal, byte consumerType, boolean destinationIsTemporary) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void send(MqttMessage message) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    void close() throws MqttNegativeAckException, MqttException;
    int getSessionId();
    boolean isTransacted();
    
    MqttConsumer createBrowser(String destinationName, String selector, byte type) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    MqttProducer createProducer(String destinationName, byte resourceType, byte deliveryMode, boolean temporary) throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    String createTemporaryTopic() throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    String createTemporaryQueue() throws MqttNegativeAckException, MqttNotConnectedException, MqttException;
    
    int getAckMode();
    
}
