package standin.broker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttdirect.modules.local.client.j2se.LocalConnector;

/**
 * Stand-in for the messaging server, which can't be had here. It speaks the client's protocol
 * through the project's own flow classes and does the routing: queues (each message to one
 * consumer), topics (each message to every subscriber, durable subscriptions keeping messages
 * while their consumer is away), transactions, redelivery, browsing, temporary destinations and
 * selectors of the form property = literal joined by AND. It listens on loopback TCP, on loopback
 * SSL when given a keystore, and in the same JVM for local://name through the Registry.
 *
 * Run: Broker port [sslPort keystore password]
 */
public class Broker implements LocalConnector {
	final String name;
	final Timer timer = new Timer("broker-timer", true);
	/** Queue name to its waiting messages. */
	final Map<String, LinkedList<Stored>> queues = new HashMap<String, LinkedList<Stored>>();
	/** Every topic subscription, durable or not. */
	final List<Subscription> subscriptions = new ArrayList<Subscription>();
	/** Client id to its connection. */
	final Map<String, BrokerConnection> clients = new HashMap<String, BrokerConnection>();
	final List<BrokerConnection> connections = new ArrayList<BrokerConnection>();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private int temporaryCount;
	/** While set, no connection reads or answers. */
	volatile boolean suspended;

	public Broker(String name) {
		this.name = name;
	}

	public static void main(String[] args) throws Exception {
		Broker broker = new Broker("MicroBroker");
		System.out.println("listening on port " + broker.listen(Integer.parseInt(args[0])));
		if (args.length > 3) {
			System.out.println("listening for SSL on port " + broker.listenSsl(Integer.parseInt(args[1]), args[2], args[3]));
		}
		broker.registerLocal();
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Listens on the loopback port (0 for any free one) and gives the port. */
	public int listen(int port) throws IOException {
		return accept(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/** Listens for SSL on the loopback port with the key in the keystore and gives the port. */
	public int listenSsl(int port, String keystore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keystore);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return accept(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	private int accept(final ServerSocket server) {
		synchronized (this) {
			listeners.add(server);
		}
		Thread acceptor = new Thread("broker-accept-" + server.getLocalPort()) {
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						socket.setTcpNoDelay(true);
						new BrokerConnection(Broker.this, socket.getInputStream(), socket.getOutputStream(), socket).start();
					}
				} catch (IOException e) {
					// the listener was closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	/** Makes the broker known under its name for local:// connections in this JVM. */
	public void registerLocal() throws RegistryException {
		Registry.getRegistry().registerComponent(this);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return LocalConnector.TYPE;
	}

	/** A connected pair of piped streams: the broker keeps one end and gives the client's. */
	public Object[] connect() throws IOException {
		PipedInputStream brokerIn = new PipedInputStream(65536);
		PipedInputStream clientIn = new PipedInputStream(65536);
		PipedOutputStream clientOut = new PipedOutputStream(brokerIn);
		new BrokerConnection(this, brokerIn, new PipedOutputStream(clientIn), null).start();
		return new Object[] {clientIn, clientOut};
	}

	/** Stops listening and drops every connection, as a broker that goes away. */
	public void stop() {
		List<BrokerConnection> open;
		synchronized (this) {
			for (Iterator<ServerSocket> i = listeners.iterator(); i.hasNext();) {
				try {
					i.next().close();
				} catch (IOException e) {
					// closed already
				}
			}
			listeners.clear();
			open = new ArrayList<BrokerConnection>(connections);
		}
		try {
			Registry.getRegistry().unregisterComponent(this);
		} catch (RegistryException e) {
			// it was not registered for local://
		}
		for (BrokerConnection connection : open) {
			connection.close();
		}
	}

	/** While suspended the broker reads and answers nothing, but keeps its connections. */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	synchronized String temporaryName(boolean queue) {
		return (queue ? "TEMP.QUEUE." : "TEMP.TOPIC.") + (++temporaryCount);
	}

	/** Routes a committed message: to its queue, or to every matching topic subscription. */
	synchronized void publish(Stored message) {
		if (message.queue) {
			queue(message.destination).add(message);
		} else {
			for (Subscription sub : subscriptions) {
				if (sub.topic.equals(message.destination) && !(sub.noLocal && sub.clientId.equals(message.publisherId))
						&& sub.selector.matches(message.send)) {
					sub.messages.add(new Stored(message.send, message.publisherId, false, message.destination));
				}
			}
		}
		dispatch();
	}

	synchronized LinkedList<Stored> queue(String queueName) {
		LinkedList<Stored> queue = queues.get(queueName);
		if (queue == null) {
			queue = new LinkedList<Stored>();
			queues.put(queueName, queue);
		}
		return queue;
	}

	/** Hands waiting messages to the consumers that can take them. */
	synchronized void dispatch() {
		for (BrokerConnection connection : connections) {
			connection.dispatch();
		}
	}
	/**
	 * A message waiting in a queue or subscription; the same flow may sit in several. It goes to
	 * the destination of the producer that sent it.
	 */
	static class Stored {
		final MQTTExtendedSend send;
		final String publisherId;
		final boolean queue;
		final String destination;
		boolean redelivered;

		Stored(MQTTExtendedSend send, String publisherId, boolean queue, String destination) {
			this.send = send;
			this.publisherId = publisherId;
			this.queue = queue;
			this.destination = destination;
		}

		boolean expired() {
			return send.getExpiry() > 0 && send.getExpiry() < System.currentTimeMillis();
		}

		/** The flow that delivers this message to a consumer. */
		MQTTExtendedSend copy(int sessionId, int consumerId, int msgId) {
			Hashtable properties = new Hashtable(send.getHeaderProperties());
			if (redelivered) {
				properties.put("JMSRedelivered", MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSRedelivered", Boolean.TRUE));
			}
			MqttPayload payload = send.getPayload();
			try {
				MQTTExtendedSend copy = new MQTTExtendedSend(sessionId, send.getQoS(), send.isRetained(), send.getDestinationName(), msgId, false,
						properties, Arrays.copyOfRange(payload.payload, payload.offset, payload.payload.length));
				copy.setResourceID(consumerId);
				copy.setDestinationType(send.getDestinationType());
				copy.setExpiry(send.getExpiry());
				copy.setPriority(send.getPriority());
				copy.setMessageTypeDescriptor(send.getMessageTypeDescriptor());
				return copy;
			} catch (MQTTException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A topic subscription: durable ones have a name and outlive their consumer. */
	static class Subscription {
		String topic;
		Selector selector;
		boolean noLocal;
		String clientId;
		String durableName;
		final LinkedList<Stored> messages = new LinkedList<Stored>();
	}

}
