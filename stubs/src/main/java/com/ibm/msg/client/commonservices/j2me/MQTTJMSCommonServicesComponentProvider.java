package com.ibm.msg.client.commonservices.j2me;

import com.ibm.msg.client.commonservices.componentmanager.Component;

/**
 * Stand-in for the component of the JMS provider layer that provides its J2ME common services
 * (trace, NLS and the like) to the component manager, used when the J2SE ones are not installed.
 */
public class MQTTJMSCommonServicesComponentProvider implements Component {
}
