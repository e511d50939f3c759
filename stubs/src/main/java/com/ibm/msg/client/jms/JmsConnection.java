package com.ibm.msg.client.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Stand-in for the connection interface of the JMS provider layer that calls this library: a JMS
 * connection whose settings (such as "persistenceKey" and "url") can be read by name.
 */
public interface JmsConnection extends Connection {
	public String getStringProperty(String name) throws JMSException;
}
