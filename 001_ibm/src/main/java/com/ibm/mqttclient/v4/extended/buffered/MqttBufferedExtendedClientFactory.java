package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.internal.extended.buffered.MqttBufferedExtendedClientFactoryImpl;

public interface MqttBufferedExtendedClientFactory
{
   /**
    * Interface fields are implicitly public, static and final, so every caller shares this one
    * factory. It is created when the interface is initialized. Its create method is declared to
    * return MqttExtendedClient, not the buffered type.
    */
   public static final MqttBufferedExtendedClientFactory INSTANCE =
                       new MqttBufferedExtendedClientFactoryImpl();

   /**
    * <p>Creates an extended MQTT client that buffers the messages which
    *    are to be sent.</p>
    *
    * @param clientId is the unique client identification with the
    *    MQTT server.
    * @param serverURI is the string representation of the server to connect
    *    to.
    * @param mqttProperties is the configuration information used to
    *    configure security, authentication and connection infomation
    *    to the MQTT server.
    *
    * @throws MqttException if the client cannot be created.
    */
   public MqttExtendedClient createMqttBufferedExtendedClient(String clientId, String serverURI, MqttProperties mqttProperties) throws MqttException;
}
