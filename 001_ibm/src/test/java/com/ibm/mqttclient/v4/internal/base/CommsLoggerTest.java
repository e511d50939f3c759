/*
 * Checks that CommsLogger turns a message id and its inserts into text, and that its warning call
 * publishes a record on the "com.ibm.mqttclient.trace" logger. The first test covers ids, an id
 * held only in the trace catalogue, and text that is not an id. The second test checks the level,
 * category and id in that record.
 */
package com.ibm.mqttclient.v4.internal.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class CommsLoggerTest {

	@Test
	public void formatsCataloguedIdsWithTheirInserts() {
		CommsLogger logger = new CommsLogger(null);
		assertEquals("TCPInitiator: cannot connect to localhost:1.", logger.formatMessage("1105", new Object[] {"TCPInitiator", "localhost:1"}));
		// an id only the trace catalogue holds
		assertEquals("Client c1: state updater started.", logger.formatMessage("17326", new Object[] {"c1"}));
		// text that is no id is formatted as it stands
		assertEquals("plain x", logger.formatMessage("plain {0}", new Object[] {"x"}));
	}

	@Test
	public void logsThroughTheTraceWithCategoryAndId() {
		Logger trace = Logger.getLogger("com.ibm.mqttclient.trace");
		final List<String> seen = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { seen.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		// The handler only collects record messages, and the level is lowered to FINE so the
		// record is not filtered out before it is published.
		trace.addHandler(handler);
		trace.setLevel(Level.FINE);
		try {
			new CommsLogger(null).warning("cls", "m", "300", new Object[] {"TCPInitiator", "port", "1883"});
		} finally {
			// The finally block detaches the handler and resets the level, so this shared named
			// logger is left as it was for later tests.
			trace.removeHandler(handler);
			trace.setLevel(null);
		}
		// The id "300" appears as JMSTT0300, after the level and the MQTTCOMMS category, with the
		// three inserts filled into the catalogued text.
		assertEquals("[WARNING [MQTTCOMMS] JMSTT0300: TCPInitiator: parameter port is not set; using default 1883.]", seen.toString());
	}
}
