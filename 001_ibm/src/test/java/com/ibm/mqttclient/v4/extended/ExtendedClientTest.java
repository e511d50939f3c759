/*
 * Runs the extended client end to end against Broker instances in this JVM: one shared broker on
 * an ephemeral loopback port, plus private brokers for tests that stop, suspend or restart theirs.
 * connect gives each client the id c1, c2 and so on from a static counter. message builds a QoS 1
 * message from a string, and text decodes a payload from its offset to the end of the array.
 * listen routes listener deliveries into a queue that a test polls with a timeout. Most tests open
 * a session, create producers and consumers by destination name, check delivery and close the
 * connection.
 */
package com.ibm.mqttclient.v4.extended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.mqttclient.v4.base.MqttAlreadyConnectedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.MqttStackNotFoundException;

import standin.broker.Broker;

/**
 * The extended client's jobs, end to end against the broker stand-in on loopback.
 */
public class ExtendedClientTest {
	private static Broker broker;
	private static String uri;
	/**
	 * The number of clients made so far; the next connect uses it, plus one, in the client id.
	 */
	private static int clients;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new Broker("TestBroker");
		// listen(0) lets the system pick a free port and returns it for the URI.
		uri = "tcp://localhost:" + broker.listen(0);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	static MqttExtendedClient connect(String uri, MqttProperties props) throws Exception {
		MqttExtendedClient client = MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("c" + (++clients), uri, props);
		client.createConnection();
		return client;
	}

	static MqttMessage message(MqttSession session, String dest, String text) throws MqttException {
		return session.createMqttMessage(dest, text.getBytes(), 1, false, null);
	}

	static String text(MqttMessage message) {
		// Reads to the end of the array rather than a stated length; a null message gives null.
		return (message == null) ? null : new String(message.getPayload().payload, message.getPayload().offset,
				message.getPayload().payload.length - message.getPayload().offset);
	}

	static BlockingQueue<String> listen(MqttConsumer consumer) throws MqttException {
		final BlockingQueue<String> pushed = new LinkedBlockingQueue<String>();
		// Deliveries come on the client's thread and are queued, so the test can wait for them
		// with a timeout.
		consumer.createListener(new MqttMessageListener() {
			public void messageArrived(MqttMessage message) {
				pushed.add(text(message));
			}
		});
		return pushed;
	}

	@Test
	public void connectsAndCloses_andReportsEachConnectError() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		try {
			client.createConnection();
			fail();
		} catch (MqttAlreadyConnectedException expected) {
		}
		client.closeConnection();
		try {
			// A URI without a scheme gives MqttException, and an unknown scheme gives
			// MqttStackNotFoundException.
			MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("x", "localhost:1883", null);
			fail();
		} catch (MqttException expected) {
		}
		try {
			MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("x", "foo://localhost:1883", null);
			fail();
		} catch (MqttStackNotFoundException expected) {
		}
		Broker gone = new Broker("gone");
		int port = gone.listen(0);
		// Nothing listens on the stopped broker's port, so connecting must fail with
		// MqttNotConnectedException.
		gone.stop();
		try {
			connect("tcp://localhost:" + port, new MqttProperties());
			fail();
		} catch (MqttNotConnectedException expected) {
		}
	}

	@Test
	public void toldOfALostConnection_andConnectsAgain() throws Exception {
		Broker own = new Broker("own");
		int port = own.listen(0);
		MqttExtendedClient client = connect("tcp://localhost:" + port, new MqttProperties());
		final CountDownLatch lost = new CountDownLatch(1);
		client.registerConnectionCallback(new MqttConnCallback() {
			public void connectionLost(Throwable cause) {
				lost.countDown();
			}
		});
		own.stop();
		assertTrue(lost.await(10, TimeUnit.SECONDS));
		own = new Broker("own");
		// Listening again on the same port lets the same client object reconnect; creating and
		// closing a session proves the new link works.
		own.listen(port);
		client.createConnection();
		client.createNonTransactedSession(1).close();
		client.closeConnection();
		own.stop();
	}

	@Test
	public void keepAlivePingsHoldAnIdleLink_andDropItWhenTheBrokerIsSilent() throws Exception {
		Broker own = new Broker("ka");
		MqttProperties props = new MqttProperties();
		props.setKeepAliveInterval(400);
		MqttExtendedClient client = connect("tcp://localhost:" + own.listen(0), props);
		final CountDownLatch lost = new CountDownLatch(1);
		client.registerConnectionCallback(new MqttConnCallback() {
			public void connectionLost(Throwable cause) {
				lost.countDown();
			}
		});
		// For 1.5 s with no traffic the link must stay up, so the keep-alive pings are being
		// answered.
		assertFalse(lost.await(1500, TimeUnit.MILLISECONDS));
		// A suspended broker stops answering, so the unanswered pings must drop the link within 5
		// s.
		own.setSuspended(true);
		assertTrue(lost.await(5, TimeUnit.SECONDS));
		own.stop();
	}

	@Test
	public void connectsInTheSameJvmOverLocal() throws Exception {
		Broker local = new Broker("LocalTestBroker");
		local.registerLocal();
		MqttExtendedClient client = connect("local://LocalTestBroker", new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttProducer producer = session.createProducer("local.q", MqttSession.TYPE_QUEUE, (byte) 1, false);
		MqttConsumer consumer = session.createConsumer("local.q", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		producer.send(message(session, "local.q", "over pipes"));
		assertEquals("over pipes", text(consumer.get(5000)));
		client.closeConnection();
		local.stop();
	}

	@Test
	public void nonTransactedQueueTopicListenerAcknowledgeAndUndo() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttConsumer queueConsumer = session.createConsumer("q7", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		MqttConsumer topicConsumer = session.createConsumer("t7", MqttSession.TYPE_TOPIC, null, false, (byte) 1, false);
		MqttProducer toQueue = session.createProducer("q7", MqttSession.TYPE_QUEUE, (byte) 1, false);
		MqttProducer toTopic = session.createProducer("t7", MqttSession.TYPE_TOPIC, (byte) 1, false);
		// An empty queue gives null once the 100 ms wait ends.
		assertNull(queueConsumer.get(100));
		toQueue.send(message(session, "q7", "to queue"));
		toTopic.send(message(session, "t7", "to topic"));
		assertEquals("to queue", text(queueConsumer.get(5000)));
		assertEquals("to topic", text(topicConsumer.get(5000)));
		// Acknowledging confirms both receipts, so a later undo cannot bring them back.
		session.acknowledge();

		toQueue.send(message(session, "q7", "undone"));
		MqttMessage first = queueConsumer.get(5000);
		assertFalse(first.getJMSRedelivered());
		// Undo makes the unacknowledged message deliverable again, now with the redelivered flag
		// set.
		session.undo();
		MqttMessage again = queueConsumer.get(5000);
		assertEquals("undone", text(again));
		assertTrue(again.getJMSRedelivered());
		session.acknowledge();
		// After acknowledge there is nothing left for undo to redeliver.
		session.undo();
		assertNull(queueConsumer.get(200));

		BlockingQueue<String> pushed = listen(queueConsumer);
		toQueue.send(message(session, "q7", "pushed"));
		// A listener gets nothing until client.start, although the message is already on the
		// queue.
		assertNull(pushed.poll(300, TimeUnit.MILLISECONDS));
		client.start();
		assertEquals("pushed", pushed.poll(5, TimeUnit.SECONDS));
		client.closeConnection();
	}

	@Test
	public void transactedSendsAndReceiptsTakeEffectOnCommit() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttTransactedSession tx = client.createTransactedSession(0);
		MqttNonTransactedSession plain = client.createNonTransactedSession(1);
		MqttProducer producer = tx.createProducer("q8", MqttSession.TYPE_QUEUE, (byte) 1, false);
		MqttConsumer outside = plain.createConsumer("q8", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		producer.send(message(tx, "q8", "dropped"));
		// Rollback discards the pending send, and the next send stays invisible to the other
		// session until commit.
		tx.rollback();
		producer.send(message(tx, "q8", "kept"));
		assertNull(outside.get(200));
		tx.commit();
		assertEquals("kept", text(outside.get(5000)));
		plain.acknowledge();
		outside.close();

		MqttConsumer inside = tx.createConsumer("q8", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		producer.send(message(tx, "q8", "received"));
		tx.commit();
		assertEquals("received", text(inside.get(5000)));
		// The receipt of "received" was not committed, so rollback redelivers it; once committed,
		// a rollback gives nothing back.
		tx.rollback();
		MqttMessage again = inside.get(5000);
		assertTrue(again.getJMSRedelivered());
		tx.commit();
		tx.rollback();
		assertNull(inside.get(200));
		client.closeConnection();
	}

	@Test
	public void durableSubscriptionKeepsMessagesWhileAway() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttProducer producer = session.createProducer("t9", MqttSession.TYPE_TOPIC, (byte) 1, false);
		// Opening and then closing the durable consumer leaves the subscription in place, so a
		// message published with no consumer open is kept for it.
		session.createDurableConsumer("t9", "sub9", null, false, (byte) 1).close();
		producer.send(message(session, "t9", "while away"));
		MqttConsumer back = session.createDurableConsumer("t9", "sub9", null, false, (byte) 1);
		assertEquals("while away", text(back.get(5000)));
		session.acknowledge();
		back.close();
		session.removeDurableConsumer("sub9");
		producer.send(message(session, "t9", "after removal"));
		// Removal discarded the subscription, so the new one created under the same name starts
		// empty.
		assertNull(session.createDurableConsumer("t9", "sub9", null, false, (byte) 1).get(200));
		client.closeConnection();
	}

	@Test
	public void temporaryQueueTopicAndConsumer() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		String queue = session.createTemporaryQueue();
		String topic = session.createTemporaryTopic();
		assertFalse(queue.equals(topic));
		MqttConsumer onQueue = session.createConsumer(queue, MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		MqttConsumer onTopic = session.createConsumer(topic, MqttSession.TYPE_TOPIC, null, false, (byte) 1, false);
		session.createProducer(queue, MqttSession.TYPE_QUEUE, (byte) 1, false).send(message(session, queue, "temp queue"));
		session.createProducer(topic, MqttSession.TYPE_TOPIC, (byte) 1, false).send(message(session, topic, "temp topic"));
		assertEquals("temp queue", text(onQueue.get(5000)));
		assertEquals("temp topic", text(onTopic.get(5000)));

		MqttConsumer temporary = session.createTemporaryConsumer(MqttSession.TYPE_QUEUE, null, false, (byte) 1, true);
		// The server chooses the temporary consumer's destination; its name is then used as a
		// queue name for a producer.
		String name = temporary.getResourceName();
		assertNotNull(name);
		session.createProducer(name, MqttSession.TYPE_QUEUE, (byte) 1, false).send(message(session, name, "temp consumer"));
		assertEquals("temp consumer", text(temporary.get(5000)));
		client.closeConnection();
	}

	@Test
	public void browsesAQueueWithoutConsumingIt() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttProducer producer = session.createProducer("q11", MqttSession.TYPE_QUEUE, (byte) 1, false);
		producer.send(message(session, "q11", "one"));
		producer.send(message(session, "q11", "two"));
		// A browser copies messages, so the consumer created afterwards still gets both, in order.
		MqttConsumer browser = session.createBrowser("q11", null, (byte) 0);
		assertTrue(browser.isQueue());
		Enumeration seen = browser.getEnumeration();
		assertEquals("one", text((MqttMessage) seen.nextElement()));
		assertEquals("two", text((MqttMessage) seen.nextElement()));
		assertFalse(seen.hasMoreElements());
		MqttConsumer consumer = session.createConsumer("q11", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		assertEquals("one", text(consumer.get(5000)));
		assertEquals("two", text(consumer.get(5000)));
		client.closeConnection();
	}

	@Test
	public void stopHoldsDeliveryUntilStart() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		BlockingQueue<String> pushed = listen(session.createConsumer("q12", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false));
		MqttProducer producer = session.createProducer("q12", MqttSession.TYPE_QUEUE, (byte) 1, false);
		client.start();
		producer.send(message(session, "q12", "started"));
		assertEquals("started", pushed.poll(5, TimeUnit.SECONDS));
		// While stopped, the message sent is held and only arrives after the next start.
		client.stop();
		producer.send(message(session, "q12", "held"));
		assertNull(pushed.poll(300, TimeUnit.MILLISECONDS));
		client.start();
		assertEquals("held", pushed.poll(5, TimeUnit.SECONDS));
		client.closeConnection();
	}

	@Test
	public void aTimedOutRequestLeavesNoListener_andItsLateReplyAnswersNoLaterRequest() throws Exception {
		Broker own = new Broker("late");
		MqttProperties props = new MqttProperties();
		// With a 1500 ms retry interval, a request the suspended broker leaves unanswered ends in
		// MqttNegativeAckException with reason code 5.
		props.setRetryInterval(1500);
		MqttExtendedClient client = connect("tcp://localhost:" + own.listen(0), props);
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttConsumer consumer = session.createConsumer("q16", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		MqttProducer producer = session.createProducer("q16", MqttSession.TYPE_QUEUE, (byte) 1, false);
		own.setSuspended(true);
		try {
			listen(consumer);
			fail();
		} catch (MqttNegativeAckException e) {
			assertEquals(5, e.getReasonCode());
		}
		own.setSuspended(false);
		// answered after the late reply to the listener create
		client.stop();
		own.setSuspended(true);
		try {
			// A second timed-out request, this time a producer create, fails the same way.
			session.createProducer("q16", MqttSession.TYPE_QUEUE, (byte) 1, false);
			fail();
		} catch (MqttNegativeAckException e) {
			assertEquals(5, e.getReasonCode());
		}
		own.setSuspended(false);
		producer.send(message(session, "q16", "got"));
		// After both timeouts the link still carries messages to the consumer.
		assertEquals("got", text(consumer.get(5000)));
		client.closeConnection();
		own.stop();
	}

	@Test
	public void aListenerClosesItsOwnSession() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		final MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttNonTransactedSession other = client.createNonTransactedSession(1);
		final CountDownLatch closed = new CountDownLatch(1);
		// The listener closes its own session from inside the delivery; the latch is reached only
		// if that close returns without an exception within 10 s.
		session.createConsumer("q23", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false).createListener(new MqttMessageListener() {
			public void messageArrived(MqttMessage message) {
				try {
					session.close();
					closed.countDown();
				} catch (MqttException e) {
				}
			}
		});
		client.start();
		other.createProducer("q23", MqttSession.TYPE_QUEUE, (byte) 1, false).send(message(other, "q23", "close"));
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		client.closeConnection();
	}

	@Test
	public void messageFieldsPropertiesAndSelectorsSurviveTheTrip() throws Exception {
		MqttExtendedClient client = connect(uri, new MqttProperties());
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		// The first message is blue and is skipped by the selector; only the second, red one with
		// size 3 matches.
		MqttConsumer selected = session.createConsumer("q13", MqttSession.TYPE_QUEUE, "colour = 'red' AND size = 3", false, (byte) 1, false);
		MqttProducer producer = session.createProducer("q13", MqttSession.TYPE_QUEUE, (byte) 1, false);
		Hashtable props = new Hashtable();
		props.put("colour", "blue");
		props.put("size", Integer.valueOf(3));
		producer.send(session.createMqttMessage("q13", "blue".getBytes(), 1, false, props));
		props.put("colour", "red");
		props.put("flag", Boolean.TRUE);
		props.put("ratio", Double.valueOf(0.5));
		MqttMessage sent = session.createMqttMessage("q13", new byte[] {1, 2, 3}, 2, false, props);
		// The expiry is set a minute ahead so that the message does not expire before it arrives.
		long expiry = System.currentTimeMillis() + 60000;
		sent.setPriority((byte) 7);
		sent.setExpiry(expiry);
		sent.setJMSMessageId("ID:13");
		sent.setJMSCorrelationId("corr");
		sent.setJMSTimestamp(1234L);
		sent.setJMSReplyTo("replies");
		sent.setJMSType("kind");
		producer.send(sent);

		MqttMessage got = selected.get(5000);
		assertArrayEquals(new byte[] {1, 2, 3}, text(got).getBytes());
		assertEquals(2, got.getQoS());
		assertEquals(7, got.getPriority());
		assertEquals(expiry, got.getExpiry());
		assertEquals("ID:13", got.getJMSMessageId());
		assertEquals("corr", got.getJMSCorrelationId());
		assertEquals(1234L, got.getJMSTimestamp());
		assertEquals("replies", got.getJMSReplyTo());
		assertEquals("kind", got.getJMSType());
		assertEquals("red", got.getProperties().get("colour"));
		assertEquals(Integer.valueOf(3), got.getProperties().get("size"));
		assertEquals(Boolean.TRUE, got.getProperties().get("flag"));
		assertEquals(Double.valueOf(0.5), got.getProperties().get("ratio"));
		// Nothing else on the queue matches the selector, so the consumer gets nothing more.
		assertNull(selected.get(200));
		try {
			// A selector that uses LIKE is refused with reason code 504.
			session.createConsumer("q13", MqttSession.TYPE_QUEUE, "colour LIKE 'r%'", false, (byte) 1, false);
			fail();
		} catch (MqttNegativeAckException e) {
			assertEquals(504, e.getReasonCode());
		}
		client.closeConnection();
	}
}
