package com.ibm.msg.client.commonservices.nls;

import java.util.Hashtable;

/**
 * Stand-in for the national-language message service of the JMS provider layer that calls this
 * library. It knows the text of the JMSTT ids this library asks for; any other id is returned as
 * it is.
 */
public class NLSServices {
	private static final Hashtable messages = new Hashtable();

	static {
		messages.put("JMSTT0069", "Failed to transmit according to the connection policy.");
		messages.put("JMSTT0070", "The administration object is not assigned to a client.");
		messages.put("JMSTT0071", "Reconnect failed: the server did not return the session state.");
		messages.put("JMSTT1003", "Failed to start transmission.");
		messages.put("JMSTT1130", "Failed to stop transmission.");
	}

	public static String getMessage(String key) {
		String text = (String) messages.get(key);
		return (text != null) ? text : key;
	}
}
