package com.ibm.msg.client.commonservices.componentmanager;

/**
 * Stand-in for the type of the components of the JMS provider layer that register with the
 * ComponentManager.
 */
public interface Component {
}
