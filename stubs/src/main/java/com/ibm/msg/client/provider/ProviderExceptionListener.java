package com.ibm.msg.client.provider;

import javax.jms.JMSException;

/**
 * Stand-in for the exception listener of the JMS provider layer that calls this library; it hears
 * problems found asynchronously on a connection.
 */
public interface ProviderExceptionListener {
	public void onException(JMSException e, boolean connectionBroken);
}
