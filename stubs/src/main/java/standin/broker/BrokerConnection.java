package standin.broker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttdirect.core.utils.MQTTHeaderUtil;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTConnect;
import com.ibm.mqttv4.flows.internal.MQTTControl;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTUndo;
import com.ibm.mqttv4.types.internal.MQTTDestination;

import standin.broker.Broker.Stored;
import standin.broker.Broker.Subscription;

/**
 * Part of the broker stand-in (see Broker): one client connection. A reader thread parses each
 * request with the project's flow classes and answers it; a writer thread sends what is queued,
 * so that every write to the client comes from one thread that lives as long as the connection.
 * All state is guarded by the Broker's monitor.
 */
class BrokerConnection extends Thread {
	private static final byte[] END = new byte[0];

	private final Broker broker;
	private final DataInputStream in;
	private final OutputStream out;
	private final Socket socket;
	private final LinkedBlockingQueue<byte[]> outbound = new LinkedBlockingQueue<byte[]>();
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private String clientId;
	private boolean started;
	private boolean closed;

	BrokerConnection(Broker broker, InputStream in, OutputStream out, Socket socket) {
		super("broker-connection");
		setDaemon(true);
		this.broker = broker;
		this.in = new DataInputStream(in);
		this.out = out;
		this.socket = socket;
		synchronized (broker) {
			broker.connections.add(this);
		}
		Thread writer = new Thread("broker-writer") {
			public void run() {
				try {
					for (byte[] bytes = outbound.take(); bytes != END; bytes = outbound.take()) {
						BrokerConnection.this.out.write(bytes);
						BrokerConnection.this.out.flush();
					}
				} catch (Exception e) {
					// the client has gone
				}
				BrokerConnection.this.close();
				try {
					BrokerConnection.this.out.close();
					if (BrokerConnection.this.socket != null) {
						BrokerConnection.this.socket.close();
					}
				} catch (IOException e) {
					// closed already
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
	}

	public void run() {
		try {
			while (true) {
				MQTTHeaderUtil.MQTTHdr header = MQTTHeaderUtil.getHeader(in);
				byte[] packet = new byte[header.headerLength + header.remainingLength];
				System.arraycopy(header.header, 0, packet, 0, header.headerLength);
				in.readFully(packet, header.headerLength, header.remainingLength);
				while (broker.suspended) {
					Thread.sleep(20);
				}
				synchronized (broker) {
					if (closed) {
						break;
					}
					handle(new MqttPayload(packet, 0));
				}
			}
		} catch (Exception e) {
			// end of stream, a broken link or a request that can't be parsed
		}
		close();
		try {
			in.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private void handle(MqttPayload packet) throws MQTTException {
		switch (MQTTMessage.getMessageType(packet)) {
		case MQTTMessage.CONNECT:
			connect(new MQTTConnect(packet));
			break;
		case MQTTMessage.DISCONNECT:
			close();
			break;
		case MQTTMessage.START:
		case MQTTMessage.STOP:
			started = MQTTMessage.getMessageType(packet) == MQTTMessage.START;
			send(new MQTTAck(0, 0, 0, MQTTMessage.getMessageType(packet)));
			dispatch();
			break;
		case MQTTMessage.CONTROL:
			reply(new MQTTControl(packet), MQTTMessage.CONTROL);
			break;
		case MQTTMessage.UNDO:
			MQTTUndo undo = new MQTTUndo(packet);
			Session undone = sessions.get(undo.getSessionID());
			if (undone != null) {
				undone.rollback();
			}
			reply(undo, MQTTMessage.UNDO);
			break;
		case MQTTMessage.SEND:
			MQTTExtendedSend message = new MQTTExtendedSend(packet);
			reply(message, MQTTMessage.SEND);
			Session session = sessions.get(message.getSessionID());
			MQTTDestination producer = (session == null) ? null : session.producers.get(message.getResourceID());
			Stored stored = (producer == null) ? new Stored(message, clientId, message.getDestinationType() == 1, message.getDestinationName())
					: new Stored(message, clientId, producer.getDestinationType() == 1, producer.getName());
			if (session != null && session.transacted) {
				session.pending.add(stored);
			} else {
				broker.publish(stored);
			}
			break;
		case MQTTMessage.CONFIRM:
			confirm(new MQTTExtendedConfirm(packet));
			break;
		case MQTTMessage.ACK:
			// the client's acknowledgement of a message pushed to a listener: no reply
			MQTTAck ack = new MQTTAck(packet);
			Session acked = sessions.get(ack.getSessionID());
			if (acked != null && !acked.transacted) {
				acked.unconfirmed.remove(ack.getMessageID());
			}
			break;
		case MQTTMessage.CREATE:
			create(new MQTTExtendedCreate(packet));
			break;
		case MQTTMessage.DELETE:
			delete(new MQTTExtendedDelete(packet));
			break;
		case MQTTMessage.GET:
			get(new MQTTGet(packet));
			break;
		default:
			throw new MQTTException("unexpected flow type " + MQTTMessage.getMessageType(packet));
		}
	}

	private void connect(MQTTConnect connect) {
		String id = connect.getContext().getClientId();
		BrokerConnection existing = broker.clients.get(id);
		if (existing != null && existing != this) {
			if (!connect.getContext().isDisconnectExisting()) {
				send(new MQTTNack(connect.getMessageID(), 0, 0, MQTTMessage.CONNECT, MqttNegativeAckException.REASON_CODE_CONN_BAD_CLIENTID, "client id in use: " + id));
				return;
			}
			existing.close();
		}
		clientId = id;
		broker.clients.put(id, this);
		MQTTExtendedAck ack = new MQTTExtendedAck(connect.getMessageID(), 0, 0, MQTTMessage.CONNECT);
		ack.setRolledBackSessions(new int[0]);
		send(ack);
	}

	/** Commits the session's pending sends and consumes the receipts it lists. */
	private void confirm(MQTTExtendedConfirm confirm) {
		Session session = sessions.get(confirm.getSessionID());
		if (session != null) {
			int[] received = confirm.getReceivedMessageIds();
			for (int i = 0; received != null && i < received.length; i++) {
				session.unconfirmed.remove(received[i]);
			}
			List<Stored> committed = new ArrayList<Stored>(session.pending);
			session.pending.clear();
			for (Stored message : committed) {
				broker.publish(message);
			}
		}
		reply(confirm, MQTTMessage.CONFIRM);
	}

	private void create(MQTTExtendedCreate create) {
		int type = create.getResourceType();
		Session session = sessions.get(create.getSessionID());
		MQTTExtendedAck ack = new MQTTExtendedAck(create.getMessageID(), create.getSessionID(), create.getResourceID(), MQTTMessage.CREATE);
		if (type == 4 || type == 5) {
			sessions.put(create.getResourceID(), new Session(create.getResourceID(), type == 5));
		} else if (type == 3 || type == 9) {
			ack.setTemporaryName(broker.temporaryName(type == 3));
		} else if (type == 6) {
			session.consumers.get(create.getResourceID()).listener = true;
		} else if (type == 8) {
			session.producers.put(create.getResourceID(), create.getDestination());
		} else if (type == 1 || type == 2 || type == 7) {
			MQTTDestination destination = create.getDestination();
			Consumer consumer = new Consumer(session, create.getResourceID(), destination.getDestinationType() == 1 || type == 7);
			try {
				consumer.selector = new Selector(destination.getMessageSelector());
			} catch (IllegalArgumentException e) {
				send(new MQTTNack(create.getMessageID(), create.getSessionID(), create.getResourceID(), MQTTMessage.CREATE, MqttNegativeAckException.REASON_CODE_INVALID_SELECTOR, e.getMessage()));
				return;
			}
			consumer.destination = destination.getName();
			if (consumer.destination == null && type != 2) {
				send(new MQTTNack(create.getMessageID(), create.getSessionID(), create.getResourceID(), MQTTMessage.CREATE, (short) 302, "no destination name"));
				return;
			}
			if (type == 2) {
				consumer.destination = broker.temporaryName(consumer.queue);
				ack.setTemporaryName(consumer.destination);
			}
			consumer.browser = (type == 7);
			if (!consumer.queue) {
				consumer.subscribe(destination.isNoLocal(), destination.getDurableSubscription());
			}
			session.consumers.put(create.getResourceID(), consumer);
		}
		send(ack);
		dispatch();
	}

	private void delete(MQTTExtendedDelete delete) {
		int type = delete.getResourceType();
		Session session = sessions.get(delete.getSessionID());
		MQTTDestination destination = delete.getDestination();
		if (type == 4 || type == 5) {
			session.close();
			sessions.remove(delete.getSessionID());
		} else if (type == 6) {
			session.consumers.get(delete.getResourceID()).listener = false;
		} else if (type == 8) {
			session.producers.remove(delete.getResourceID());
		} else if ((type == 1 || type == 2) && destination != null && destination.getDurableSubscription() != null) {
			for (Iterator<Subscription> i = broker.subscriptions.iterator(); i.hasNext();) {
				Subscription sub = i.next();
				if (destination.getDurableSubscription().equals(sub.durableName) && clientId.equals(sub.clientId)) {
					i.remove();
				}
			}
		} else if (type == 1 || type == 2) {
			Consumer consumer = session.consumers.remove(delete.getResourceID());
			if (consumer != null) {
				consumer.close();
			}
		}
		reply(delete, MQTTMessage.DELETE);
	}

	private void get(final MQTTGet get) {
		Session session = sessions.get(get.getSessionID());
		final Consumer consumer = (session == null) ? null : session.consumers.get(get.getResourceID());
		if (consumer == null) {
			return;
		}
		if (get.getContext().isCopy()) {
			// browse: every matching message, none removed
			List<MQTTExtendedSend> copies = new ArrayList<MQTTExtendedSend>();
			for (Stored message : broker.queue(consumer.destination)) {
				if (consumer.selector.matches(message.send)) {
					copies.add(message.copy(get.getSessionID(), get.getResourceID(), 0));
				}
			}
			sendMessages(get, copies.toArray(new MQTTExtendedSend[copies.size()]));
			return;
		}
		consumer.get = get;
		dispatch();
		long timeout = get.getContext().getTimeout();
		if (consumer.get == get && timeout == 0) {
			consumer.getTimedOut();
		} else if (consumer.get == get && timeout > 0) {
			consumer.timeout = new TimerTask() {
				public void run() {
					synchronized (broker) {
						if (consumer.get == get && !closed) {
							consumer.getTimedOut();
						}
					}
				}
			};
			broker.timer.schedule(consumer.timeout, timeout);
		}
	}

	/** A type 4 extended ack, the answer to a get or a browse. */
	private void sendMessages(MQTTGet get, MQTTExtendedSend[] messages) {
		MQTTExtendedAck ack = new MQTTExtendedAck(get.getMessageID(), get.getSessionID(), get.getResourceID(), MQTTMessage.GET);
		ack.setSentMessages(messages);
		send(ack);
	}

	/** Pushes messages to started listeners and answers waiting gets. */
	void dispatch() {
		for (Session session : sessions.values()) {
			for (Consumer consumer : session.consumers.values()) {
				while (!consumer.browser && (consumer.get != null || (consumer.listener && started))) {
					Stored message = consumer.take();
					if (message == null) {
						break;
					}
					int id = session.nextDeliveryId();
					session.unconfirmed.put(id, new Delivery(message, consumer.source()));
					send(message.copy(session.id, consumer.id, id));
					consumer.cancelGet();
				}
			}
		}
	}

	/** Acknowledges the request with its own ids. */
	private void reply(MQTTMessage request, int ackType) {
		send(new MQTTAck(request.getMessageID(), request.getSessionID(), request.getResourceID(), ackType));
	}

	private void send(MQTTMessage message) {
		try {
			byte[] header = message.getHeader();
			MqttPayload payload = message.getPayload();
			int length = (payload == null) ? 0 : payload.payload.length - payload.offset;
			byte[] bytes = Arrays.copyOf(header, header.length + length);
			if (length > 0) {
				System.arraycopy(payload.payload, payload.offset, bytes, header.length, length);
			}
			outbound.add(bytes);
		} catch (MQTTException e) {
			close();
		}
	}

	/**
	 * Ends the connection: unconfirmed deliveries go back to be delivered again, pending sends
	 * are dropped, consumers go (durable subscriptions stay).
	 */
	void close() {
		synchronized (broker) {
			if (closed) {
				return;
			}
			closed = true;
			broker.connections.remove(this);
			if (clientId != null && broker.clients.get(clientId) == this) {
				broker.clients.remove(clientId);
			}
			for (Session session : sessions.values()) {
				session.close();
			}
			sessions.clear();
			outbound.add(END);
			broker.dispatch();
		}
	}

	/** A message delivered and not yet confirmed, with where it came from. */
	static class Delivery {
		final Stored message;
		final LinkedList<Stored> source;

		Delivery(Stored message, LinkedList<Stored> source) {
			this.message = message;
			this.source = source;
		}
	}

	private class Session {
		final int id;
		final boolean transacted;
		final List<Stored> pending = new ArrayList<Stored>();
		final LinkedHashMap<Integer, Delivery> unconfirmed = new LinkedHashMap<Integer, Delivery>();
		final Map<Integer, Consumer> consumers = new LinkedHashMap<Integer, Consumer>();
		/** Producer id to its destination. */
		final Map<Integer, MQTTDestination> producers = new HashMap<Integer, MQTTDestination>();
		private int lastId;

		Session(int id, boolean transacted) {
			this.id = id;
			this.transacted = transacted;
		}

		int nextDeliveryId() {
			do {
				lastId = (lastId % 65535) + 1;
			} while (unconfirmed.containsKey(lastId));
			return lastId;
		}

		/** Drops pending sends and puts unconfirmed deliveries back, marked redelivered. */
		void rollback() {
			pending.clear();
			List<Delivery> deliveries = new ArrayList<Delivery>(unconfirmed.values());
			unconfirmed.clear();
			for (ListIterator<Delivery> i = deliveries.listIterator(deliveries.size()); i.hasPrevious();) {
				Delivery delivery = i.previous();
				delivery.message.redelivered = true;
				delivery.source.addFirst(delivery.message);
			}
			broker.dispatch();
		}

		void close() {
			for (Consumer consumer : consumers.values()) {
				consumer.close();
			}
			consumers.clear();
			rollback();
		}
	}

	private class Consumer {
		final Session session;
		final int id;
		final boolean queue;
		String destination;
		Selector selector;
		Subscription subscription;
		boolean listener;
		boolean browser;
		MQTTGet get;
		TimerTask timeout;

		Consumer(Session session, int id, boolean queue) {
			this.session = session;
			this.id = id;
			this.queue = queue;
		}

		/** Joins the topic's subscription: the durable one of that name, or a new one. */
		void subscribe(boolean noLocal, String durableName) {
			for (Iterator<Subscription> i = broker.subscriptions.iterator(); durableName != null && i.hasNext();) {
				Subscription sub = i.next();
				if (durableName.equals(sub.durableName) && clientId.equals(sub.clientId)) {
					if (sub.topic.equals(destination) && sub.selector.text.equals(selector.text) && sub.noLocal == noLocal) {
						subscription = sub;
						return;
					}
					i.remove();
				}
			}
			subscription = new Subscription();
			subscription.topic = destination;
			subscription.selector = selector;
			subscription.noLocal = noLocal;
			subscription.clientId = clientId;
			subscription.durableName = durableName;
			broker.subscriptions.add(subscription);
		}

		LinkedList<Stored> source() {
			return queue ? broker.queue(destination) : subscription.messages;
		}

		/** Takes the first unexpired message the selector matches; expired ones are dropped. */
		Stored take() {
			for (Iterator<Stored> i = source().iterator(); i.hasNext();) {
				Stored message = i.next();
				if (message.expired()) {
					i.remove();
				} else if (selector.matches(message.send)) {
					i.remove();
					return message;
				}
			}
			return null;
		}

		void cancelGet() {
			get = null;
			if (timeout != null) {
				timeout.cancel();
				timeout = null;
			}
		}

		void getTimedOut() {
			MQTTGet waiting = get;
			cancelGet();
			sendMessages(waiting, new MQTTExtendedSend[0]);
		}

		void close() {
			cancelGet();
			if (subscription != null && subscription.durableName == null) {
				broker.subscriptions.remove(subscription);
			}
		}
	}
}
