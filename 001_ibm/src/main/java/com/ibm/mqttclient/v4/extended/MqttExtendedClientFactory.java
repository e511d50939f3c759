/*
 * Gives callers one shared entry point for building extended clients from a client id, a server
 * URI and a set of properties.
 */
package com.ibm.mqttclient.v4.extended;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.internal.extended.MqttExtendedClientFactoryImpl;

public interface MqttExtendedClientFactory {
    
    /**
     * Created once, when the interface is initialized.
     */
    public static final MqttExtendedClientFactory INSTANCE = new MqttExtendedClientFactoryImpl();
    
    MqttExtendedClient createMqttExtendedClient(String clientId, String serverURI, MqttProperties mqttClientProperties) throws MqttException;
}
