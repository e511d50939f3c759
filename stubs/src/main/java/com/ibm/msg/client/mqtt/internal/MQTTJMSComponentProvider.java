package com.ibm.msg.client.mqtt.internal;

import com.ibm.msg.client.commonservices.componentmanager.Component;

/**
 * Stand-in for the component of the JMS provider layer that provides the MQTT JMS provider to the
 * component manager.
 */
public class MQTTJMSComponentProvider implements Component {
}
