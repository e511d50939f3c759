package com.ibm.mqttclient.v4.internal.extended.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;

import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttExtendedClientFactory;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClient;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClientFactory;

import standin.broker.Broker;

/**
 * A broker stand-in on loopback, a buffered client with a producer on queue "q", and a plain
 * client that receives from "q".
 */
abstract class BufferedClientTestBase {
	Broker broker;
	String uri;
	MqttBufferedExtendedClient client;
	MqttNonTransactedSession session;
	MqttProducer producer;
	private MqttExtendedClient plain;
	private MqttNonTransactedSession plainSession;
	private MqttConsumer receiver;

	@Before
	public void startBroker() throws Exception {
		broker = new Broker("buffered");
		uri = "tcp://localhost:" + broker.listen(0);
	}

	@After
	public void stopAll() throws Exception {
		if (client != null) {
			client.closeConnection();
		}
		if (plain != null) {
			plain.closeConnection();
		}
		broker.stop();
	}

	/** Memory persistence with no data directory, file persistence in the one given. */
	static MqttProperties props(String key, String dataDirectory) {
		MqttProperties props = new MqttProperties();
		props.setPersistenceKey(key);
		props.setPersistenceType(dataDirectory == null ? 0 : 2);
		props.setDataDirectory(dataDirectory);
		return props;
	}

	/** A new buffered client (not yet connected) with its session and producer. */
	void open(String clientId, MqttProperties props) throws Exception {
		client = (MqttBufferedExtendedClient) MqttBufferedExtendedClientFactory.INSTANCE.createMqttBufferedExtendedClient(clientId, uri, props);
		session = client.createNonTransactedSession(1);
		producer = session.createProducer("q", MqttSession.TYPE_QUEUE, (byte) 1, false);
	}

	void send(String text, int priority) throws Exception {
		MqttMessage message = session.createMqttMessage("q", text.getBytes("UTF-8"), 1, false, null);
		message.setPriority((byte) priority);
		// as the JMS layer does: wire type 1 is a queue; a restarted client builds its producer from it
		message.setDestinationType((byte) 1);
		producer.send(message);
	}

	/** A session of a plain client connected to the broker. */
	MqttNonTransactedSession plainSession() throws Exception {
		if (plain == null) {
			plain = MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("plain", uri, new MqttProperties());
			plain.createConnection();
			plainSession = plain.createNonTransactedSession(1);
		}
		return plainSession;
	}

	/** The text of the next message on "q" within the milliseconds given, or null. */
	String receive(int timeout) throws Exception {
		if (receiver == null) {
			receiver = plainSession().createConsumer("q", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		}
		return text(receiver.get(timeout));
	}

	static String text(MqttMessage m) throws Exception {
		return (m == null) ? null : new String(m.getPayload().payload, m.getPayload().offset, m.getPayload().payload.length - m.getPayload().offset, "UTF-8");
	}

	/** Nothing reaches "q" for a while, and the buffer holds this many messages. */
	void assertHeld(int count) throws Exception {
		assertNull(receive(300));
		assertEquals(count, client.getOutboundBufferMessageCount());
	}

	/** Each text, in this order, reaches "q"; then the buffer is empty. */
	void assertArrive(String... texts) throws Exception {
		for (String text : texts) {
			assertEquals(text, receive(3000));
		}
		long end = System.currentTimeMillis() + 3000;
		while (client.getOutboundBufferUsedSpace() != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, client.getOutboundBufferMessageCount());
		assertEquals(0, client.getOutboundBufferUsedSpace());
	}

	/** Lets the client's updater thread apply a queued change of transmission state. */
	static void settle() throws InterruptedException {
		Thread.sleep(200);
	}
}
