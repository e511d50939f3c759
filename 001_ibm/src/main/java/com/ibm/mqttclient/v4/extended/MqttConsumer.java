package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;

import java.util.Enumeration;

/**
 * This type is returned by the MqttSession methods createConsumer, createDurableConsumer,
 * createTemporaryConsumer and createBrowser. Messages are either pulled with get or delivered to a
 * listener set through createListener.
 */
public interface MqttConsumer {

    /**
     * Gets the next message produced for this message consumer, or returns null if the timeout has expired.
     * Returns null if message consumer is concurrently closed.
     * 
     * @param timeoutMS timeout in milliseconds
     * @throws MqttNegativeAckException
     * @throws MqttClosedException
     * @throws MqttException
     * @throws IllegalStateException
     */
    MqttMessage get(int timeoutMS) throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException;

    /**
     * 
     * @throws MqttNegativeAckException
     * @throws MqttClosedException
     * @throws MqttException
     * @throws IllegalStateException
     */
    MqttMessage get() throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException;

    /**
     * 
     * @throws MqttNegativeAckException
     * @throws MqttClosedException
     * @throws MqttException
     */
    void createListener(MqttMessageListener listener) throws MqttNegativeAckException, MqttClosedException, MqttException;

    /**
     * 
     * @throws MqttNegativeAckException
     * @throws MqttClosedException
     * @throws MqttException
     */
    void closeListener() throws MqttNegativeAckException, MqttClosedException, MqttException;

    /**
     * 
     * @throws MqttNegativeAckException
     * @throws MqttClosedException
     * @throws MqttException
     */
    void close() throws MqttNegativeAckException, MqttClosedException, MqttException;

    /**
     * Post connection property
     * 
     * @return
     */
    int getConsumerId();

    /**
     * Post connection property
     * 
     * @return
     */
    boolean isQueue();

    /**
     * Post connection property
     * 
     * @return
     */
    boolean isTopic();

    /**
     * Post connection property
     * 
     * @return
     */
    public abstract String getResourceName();

    /**
     * Post connection property
     * 
     * @return
     */
    String getSelector();

    /**
     * Post connection property
     * 
     * @return
     */
    boolean isNoLocal();

    /**
     * Post connection property
     * 
     * @return
     */
    boolean isDurable();

    /**
     * 
     * @return
     */
    String getDurableName();

    /**
     * Returns a raw Enumeration, so elements come back as Object and callers must cast them. It
     * declares the same exceptions as get, including IllegalStateException.
     */
    Enumeration getEnumeration() throws MqttNegativeAckException, MqttClosedException, MqttException, IllegalStateException;
}
