package com.ibm.mqttclient.v4.internal.extended.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.mqttclient.utils.persistence.MqttMemoryPersistence;
import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClient;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

/**
 * The buffered client and its transmission control against the broker stand-in.
 */
public class MqttBufferedExtendedClientTest extends BufferedClientTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sendsWhileStoppedAreCountedAndGoOnTransmitStart() throws Exception {
		open("b1", props("k", null));
		client.transmitStop();
		client.createConnection();
		send("m1", 0);
		send("m2", 0);
		send("m3", 7);
		assertHeld(3);
		int used = client.getOutboundBufferUsedSpace();
		assertTrue(used > 0);
		assertEquals(524288, used + client.getOutboundBufferFreeSpace());
		client.transmitStart();
		assertArrive("m3", "m1", "m2");
	}

	@Test
	public void fileStoreSendsWhatWasBufferedBeforeARestart() throws Exception {
		String dir = folder.getRoot().getPath();
		open("b2", props("k", dir));
		client.transmitStop();
		client.createConnection();
		send("m1", 4);
		Thread.sleep(5);
		send("m2", 4);
		int used = client.getOutboundBufferUsedSpace();
		client.closeConnection();

		open("b2", props("k", dir));
		assertEquals(2, client.getOutboundBufferMessageCount());
		assertEquals(used, client.getOutboundBufferUsedSpace());
		client.createConnection();
		assertArrive("m1", "m2");
	}

	/** An entry restored while in flight adds its size but is not counted as waiting. */
	@Test
	public void restoredInFlightEntryCountsItsSizeOnly() throws Exception {
		MqttMemoryPersistence store = new MqttMemoryPersistence();
		store.open("c", "k");
		MqttMessageBufferImpl buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		buffer.enqueue(new MqttMessageImpl(1, 1, "q", "abc".getBytes(), 1, false, null).getMQTTMessage());
		int used = buffer.getUsedSpace();
		assertNotNull(buffer.next());

		buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		assertEquals(0, buffer.getMessageCount());
		assertEquals(used, buffer.getUsedSpace());
		buffer.rollback(1);
		assertEquals(1, buffer.getMessageCount());
		assertNotNull(buffer.next());
		buffer.commit(1);
		assertEquals(0, buffer.getUsedSpace());
	}

	/** A committed send and a get dropped as stale give back their persistent ids, so the ids never run out. */
	@Test
	public void committedSendsAndStaleGetsGiveTheirIdsBack() throws Exception {
		MqttMemoryPersistence store = new MqttMemoryPersistence();
		store.open("c", "k");
		MqttMessageBufferImpl buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		int id = buffer.getNextMessageId();
		buffer.enqueue(new MqttMessageImpl(1, id, "q", "abc".getBytes(), 1, false, null).getMQTTMessage());
		assertNotNull(buffer.next());
		buffer.commit(1);
		assertEquals(id, buffer.getNextMessageId());
		MQTTGetContext context = new MQTTGetContext();
		context.setTimeout(1);
		buffer.enqueue(new MQTTGet(id, 1, 1, context));
		Thread.sleep(20);
		assertNull(buffer.next());
		assertEquals(id, buffer.getNextMessageId());
	}

	/** A send created while a committed message is removed from the store does not get its id. */
	@Test
	public void commitGivesBackThePersistentIdOnlyOnceItsMessageIsRemoved() throws Exception {
		final MqttMessageBufferImpl[] buffer = new MqttMessageBufferImpl[1];
		final int[] drawnOnRemove = new int[1];
		MqttMemoryPersistence store = new MqttMemoryPersistence() {
			public synchronized void remove(String key) throws MqttPersistenceException {
				super.remove(key);
				try {
					drawnOnRemove[0] = buffer[0].getNextMessageId();
				} catch (MqttException e) {
					throw new MqttPersistenceException(e);
				}
			}
		};
		store.open("c", "k");
		buffer[0] = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		int id = buffer[0].getNextMessageId();
		buffer[0].enqueue(new MqttMessageImpl(1, id, "q", "abc".getBytes(), 1, false, null).getMQTTMessage());
		assertNotNull(buffer[0].next());
		buffer[0].commit(1);
		assertEquals(id + 1, drawnOnRemove[0]);
	}

	/** A rollback puts in-flight sends back in their order, ahead of a later one. */
	@Test
	public void rollbackKeepsTheOrderOfItsSends() throws Exception {
		MqttMemoryPersistence store = new MqttMemoryPersistence();
		store.open("c", "k");
		MqttMessageBufferImpl buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		for (int id = 1; id <= 3; id++) {
			buffer.enqueue(sendEntry(id, 0));
		}
		buffer.next();
		buffer.next();
		buffer.rollback(1);
		for (int id = 1; id <= 3; id++) {
			assertEquals(id, buffer.next().getMessageID());
		}
		assertTrue(new MqttBufferedMessageImpl(1, sendEntry(1, 0), store).toString().contains("Destination: (0) q"));
	}

	/** Sends with no JMSTimestamp come back from a store, and from a rollback, in the order they were sent. */
	@Test
	public void restoredSendsWithNoTimestampKeepTheirOrder() throws Exception {
		MqttMemoryPersistence store = new MqttMemoryPersistence();
		store.open("c", "k");
		MqttMessageBufferImpl buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		for (int id = 3; id >= 1; id--) {
			buffer.enqueue(new MqttMessageImpl(1, id, "q", "abc".getBytes(), 1, false, null).getMQTTMessage());
			Thread.sleep(2);
		}
		buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		for (int round = 0; round < 2; round++) {
			for (int id = 3; id >= 1; id--) {
				assertEquals(id, buffer.next().getMessageID());
			}
			buffer.rollback(1);
		}
	}

	/** A send that expires in the buffer gives back its space and its id. */
	@Test
	public void anExpiredSendGivesBackItsSpaceAndId() throws Exception {
		MqttMemoryPersistence store = new MqttMemoryPersistence();
		store.open("c", "k");
		MqttMessageBufferImpl buffer = new MqttMessageBufferImpl(MqttMessageBufferImpl.OUTBOUND, 1000, store);
		int id = buffer.getNextMessageId();
		buffer.enqueue(sendEntry(id, 1));
		assertNull(buffer.next());
		assertEquals(0, buffer.getUsedSpace());
		assertEquals(id, buffer.getNextMessageId());
	}

	/** A send on session 1 to "q" with this id, a JMS timestamp of 1000 + id, and this expiry. */
	private static MQTTMessage sendEntry(int id, long expiry) throws Exception {
		MqttMessageImpl message = new MqttMessageImpl(1, id, "q", "abc".getBytes(), 1, false, null);
		message.setJMSTimestamp(1000 + id);
		message.setExpiry(expiry);
		return message.getMQTTMessage();
	}

	/** A get on a durable consumer is run for it, and the client goes on sending. */
	@Test
	public void aDurableConsumerGetIsRun() throws Exception {
		open("b10", props("k", null));
		MqttConsumer durable = session.createDurableConsumer("t", "s1", null, false, (byte) 1);
		client.createConnection();
		assertNull(durable.get(300));
		passThrough("b1");
	}

	/** A get gives its id back once its answer is handed to the consumer. */
	@Test
	public void aGetGivesItsIdBackOnceAnswered() throws Exception {
		open("b9", props("k", null));
		MqttConsumer getting = session.createConsumer("q2", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		client.createConnection();
		passThrough("b1");
		MqttNonTransactedSession plain = plainSession();
		plain.createProducer("q2", MqttSession.TYPE_QUEUE, (byte) 1, false).send(plain.createMqttMessage("q2", "g1".getBytes(), 1, false, null));
		assertEquals("g1", text(getting.get(3000)));
		passThrough("b2");
		// the get took id 1 and gave it back
		assertEquals(1, ((MqttBufferedExtendedClientImpl) client).getNextMessageId());
	}

	/** A QoS 0 send (it takes no id) through the buffer reaches "q": all queued before it is done. */
	private void passThrough(String text) throws Exception {
		MqttMessage message = session.createMqttMessage("q", text.getBytes("UTF-8"), 0, false, null);
		message.setDestinationType((byte) 1);
		producer.send(message);
		assertEquals(text, receive(3000));
	}

	@Test
	public void listenerAndGetReceiveAndCloseReachesTheClient() throws Exception {
		open("b3", props("k", null));
		final LinkedBlockingQueue<MqttMessage> heard = new LinkedBlockingQueue<MqttMessage>();
		MqttConsumer listening = session.createConsumer("q", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		listening.createListener(m -> heard.add(m));
		MqttConsumer getting = session.createConsumer("q2", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		client.start();
		client.createConnection();
		send("m1", 4);
		assertEquals("m1", text(heard.poll(3000, TimeUnit.MILLISECONDS)));

		listening.close();
		try {
			listening.get(10);
			fail("closed consumer");
		} catch (MqttClosedException e) {
			// expected
		}
		MqttNonTransactedSession plain = plainSession();
		plain.createProducer("q2", MqttSession.TYPE_QUEUE, (byte) 1, false).send(plain.createMqttMessage("q2", "g1".getBytes(), 1, false, null));
		// the worker closes the real consumer before it runs the get
		assertEquals("g1", text(getting.get(3000)));
		send("m2", 4);
		assertEquals("m2", receive(3000));
		assertNull(heard.poll());
	}

	@Test
	public void transmitStartWithRetryValuesEndsWhenIdleAndTransmitAsPolicyFollowsThePolicy() throws Exception {
		open("b4", props("k", null));
		client.setTCPolicy(TCPolicy.createManual(0, -2));
		client.createConnection();
		send("m1", 4);
		assertHeld(1);
		client.transmitStart(0, -2, 1);
		assertArrive("m1");
		Thread.sleep(1300);
		send("m2", 4);
		assertHeld(1);
		client.transmitStart();
		assertArrive("m2");
		client.transmitAsPolicy();
		settle();
		send("m3", 4);
		assertHeld(1);
	}

	/** Messages a listener receives keep the link up; once they stop it is dropped as idle. */
	@Test
	public void receivedMessagesCountAsActivity() throws Exception {
		open("b6", props("k", null));
		final LinkedBlockingQueue<MqttMessage> heard = new LinkedBlockingQueue<MqttMessage>();
		session.createConsumer("q3", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false).createListener(m -> heard.add(m));
		client.setTCPolicy(TCPolicy.createManual(0, -2));
		client.start();
		client.createConnection();
		client.transmitStart(1, -2, 2);
		MqttNonTransactedSession plain = plainSession();
		MqttProducer sender = plain.createProducer("q3", MqttSession.TYPE_QUEUE, (byte) 1, false);
		for (int i = 0; i < 8; i++) {
			sender.send(plain.createMqttMessage("q3", ("m" + i).getBytes(), 1, false, null));
			assertEquals("m" + i, text(heard.poll(1500, TimeUnit.MILLISECONDS)));
			Thread.sleep(400);
		}
		Thread.sleep(3500);
		sender.send(plain.createMqttMessage("q3", "late".getBytes(), 1, false, null));
		assertNull(heard.poll(1000, TimeUnit.MILLISECONDS));
	}

	@Test
	public void exceptionListenerHearsAFailedReconnect() throws Exception {
		open("b5", props("k", null));
		final LinkedBlockingQueue<JMSException> heard = new LinkedBlockingQueue<JMSException>();
		client.setExceptionListener((e, broken) -> heard.add(e));
		client.setTCPolicy(TCPolicy.createAlwaysConnected(-1, -2));
		client.createConnection();
		send("m1", 4);
		assertArrive("m1");
		broker.stop();
		JMSException e = heard.poll(5000, TimeUnit.MILLISECONDS);
		assertTrue(e.getLinkedException() instanceof MqttNotConnectedException);
	}

	/** A client whose broker stopped answering still closes: its failed disconnect ends the connection thread. */
	@Test
	public void closeEndsWhenTheBrokerNoLongerAnswers() throws Exception {
		MqttProperties props = props("k", null);
		props.setRetryInterval(2000);
		open("b10", props);
		client.createConnection();
		send("m1", 4);
		assertArrive("m1");
		broker.setSuspended(true);
		final MqttBufferedExtendedClient closing = client;
		client = null;
		Thread closer = new Thread(() -> {
			try {
				closing.closeConnection();
			} catch (MqttException e) {
				// the close still ends
			}
		});
		closer.start();
		closer.join(20000);
		assertTrue(!closer.isAlive());
	}

	/** A get whose consumer was closed and deleted before the get's turn is dropped; later sends still go. */
	@Test
	public void aGetForAConsumerDeletedMeanwhileIsDropped() throws Exception {
		open("b11", props("k", null));
		client.transmitStop();
		client.createConnection();
		final MqttConsumer getting = session.createConsumer("q2", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		Thread getter = new Thread(() -> {
			try {
				getting.get(20000);
			} catch (MqttException e) {
				// the test ends first
			}
		});
		getter.setDaemon(true);
		getter.start();
		while (client.getOutboundBufferMessageCount() == 0) {
			Thread.sleep(10);
		}
		send("m1", 9);
		getting.close();
		// the worker sends m1, deletes the consumer, then meets its get
		client.transmitStart();
		assertEquals("m1", receive(3000));
		send("m2", 4);
		assertArrive("m2");
	}
}
