package com.ibm.mqttclient.v4.extended;

/**
 * Interface implemented by a class that is called back when the connection
 * to the server is lost.
 */
public interface MqttConnCallback {

    /**
     * Callback sent from the client when a connection to the server is lost
     * @param cause - reason the connection was lost
     */
    public void connectionLost(Throwable cause);
}
