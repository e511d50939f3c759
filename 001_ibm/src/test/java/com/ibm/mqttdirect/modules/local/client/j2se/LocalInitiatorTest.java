/*
 * Checks the in-process transport. An echoing connector is registered in the global registry, and
 * a stack whose anchor is LocalInitiator is started through the comms manager. A packet sent by
 * the top module must come back unchanged. The first start, with BrokerName left at the value in
 * the definition, must fail. Only after the anchor parameter is replaced with the connector's name
 * does the stack start. The connector is unregistered in finally, so the shared registry does not
 * keep it after the test.
 */
package com.ibm.mqttdirect.modules.local.client.j2se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ibm.micro.registry.Registry;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.client.ClientCommsManager;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPStackTest;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPStackTest.Echo;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPStackTest.Top;

public class LocalInitiatorTest {
	/** An in-process peer that echoes over a pair of pipes. */
	static class EchoConnector implements LocalConnector {
		public String getName() {
			return "TestBroker";
		}

		public String getType() {
			return TYPE;
		}

		/**
		 * Wires two pipes through an echo thread: what the client writes into clientOut reaches
		 * peerIn, is echoed into clientIn, and is read back by the client. The array holds the
		 * client's input stream first and its output stream second.
		 */
		public Object[] connect() throws IOException {
			PipedInputStream clientIn = new PipedInputStream();
			PipedInputStream peerIn = new PipedInputStream();
			PipedOutputStream clientOut = new PipedOutputStream(peerIn);
			new Echo(peerIn, new PipedOutputStream(clientIn));
			return new Object[] {clientIn, clientOut};
		}
	}

	@Test
	public void packetGoesOutAndComesBackOverTheInProcessHandOff() throws Exception {
		String def = "MqttLocalStack;" + LocalInitiator.class.getName() + ":BrokerName=MicroBroker;"
				+ "com.ibm.mqttdirect.modules.common.StreamDeframer;" + Top.class.getName();
		EchoConnector broker = new EchoConnector();
		ClientCommsManager cm = TCPStackTest.newManager();
		Registry.getRegistry().registerComponent(broker);
		try {
			try {
				TCPStackTest.start(cm, TCPStackTest.params(def), null);
				fail();
			} catch (MqttDirectException e) {
				assertEquals(1105, e.getMsgId());
			}
			cm.terminate();

			// local://TestBroker
			StackParameters params = TCPStackTest.params(def);
			// Replacing the anchor's BrokerName with the registered connector's name is what lets
			// this second start succeed where the first one failed.
			params.mergeAnchorParams("BrokerName", "TestBroker");
			Top top = TCPStackTest.start(cm, params, null);
			top.send(new byte[] {0x30, 3}, "abc".getBytes());
			assertArrayEquals(new byte[] {0x30, 3, 'a', 'b', 'c'}, top.received.poll(5, TimeUnit.SECONDS));
			cm.stopStack();
			assertFalse(top.anchor.isStarted());
		} finally {
			cm.terminate();
			Registry.getRegistry().unregisterComponent(broker);
		}
	}
}
