package com.ibm.mqttclient.v4.base;

import com.ibm.mqttclient.v4.extended.MqttConnCallback;

/**
 * This is the top level interface for the MQTT Client Base class. It defines
 * the methods required to connect and disconnect an MQTT Client to a server
 * and to register a connection callback handler that will be called when a
 * connection has occurred.
 * 
 * <p> The createConnection method is provided by this
 * class so that it can be called by the application when the connection is
 * ready or desired.
 *  
 */
public interface MqttBaseClient {

    /**
     * Number value for QOS of 0
     */
    public static final byte QOS_0 = 0x00;

    /**
     * Number value for QOS of 1
     */
    public static final byte QOS_1 = 0x01;
    
    /**
     * Number value for QOS of 2
     */
    public static final byte QOS_2 = 0x02;
    
    /**
     * Scheme part of a server address that indicates only standard TCP will
     * be used to communicate with the MQTT Broker.
     */
    public static final String TCP_SCHEME = "tcp://";
    
    /**
     * Scheme part of a server address that indicates SSL TCP will be used to
     * communicate with the MQTT Broker.
     */
    public static final String SSL_SCHEME = "ssl://";
    
    /**
     * Scheme part of a server address that indicates that the MQTT broker
     * should be found in the same VM.
     */
    public static final String LOCAL_SCHEME = "local://"; 

    /**
     * Notifies the MQTT client to create its connection(s). For a duplex client,
     * this may occur asynchronously with the requester's call to this method.
     * @throws MqttAlreadyConnectedException If the connection has already been established
     * @throws MqttNotConnectedException If the connection fails
     */
    public void createConnection() throws MqttAlreadyConnectedException, MqttNotConnectedException;

    /**
     * Disconnect the MQTT connection, stops the protocol of the connection and
     * performs clean-up of all resources associated with the connection. This
     * also does the close of the associated protocol. After this, the only
     * method that can be called again is {@link #createConnection}.
     * 
     * @throws MqttException
     *                 Any exception thrown will not leave the client object in
     *                 a usable state
     * 
     */
    public void closeConnection() throws MqttException;

    /**
     * Register a connect event callback to allow the client to respond to a
     * connection being complete. Unlike a subscription, there is only one 
     * connection for the client object so only one callback may be registered.
     * 
     * @param cb
     *            The 'connect' callback to notify when the connection has been
     *            created.
     */
    public void registerConnectionCallback(MqttConnCallback cb);
}
