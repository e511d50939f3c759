/*
 * Tests stacks that a user registers with MqttStackRegistry under schemes of their own, against a
 * loopback Broker started once for the class. Each Provider carries a definition string: the
 * stack's name, then modules separated by semicolons, each optionally followed by a colon and
 * comma-separated key=value parameters. A test registers its providers, creates extended clients
 * on the scheme, and unregisters in a finally block so later tests see the registry as before. The
 * cases covered are a TLS stack, a SaR stack relayed through a local stack to the broker, listing
 * and unregistering, an unregistration that fails, and late acks on a plain TCP client.
 */
package com.ibm.mqttclient.v4.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.MqttStackNotFoundException;
import com.ibm.mqttclient.v4.base.spi.MqttStackProvider;
import com.ibm.mqttclient.v4.base.spi.MqttStackRegistry;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttExtendedClientFactory;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.internal.extended.MqttExtendedClientFactoryImpl;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.client.ClientCommsManager;
import com.ibm.mqttdirect.core.utils.MQTTHeaderUtil;
import com.ibm.mqttdirect.modules.local.client.j2se.LocalConnector;
import com.ibm.mqttdirect.modules.local.client.j2se.LocalInitiator;
import com.ibm.mqttdirect.modules.ssl.client.j2se.SSLConnectTest;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPInitiator;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPStackTest;
import com.ibm.mqttdirect.modules.tcp.client.j2se.TCPStackTest.Top;
import com.ibm.mqttdirect.modules.tls.client.j2se.TLSInitiator;

import standin.broker.Broker;

/**
 * Stacks a user registers for schemes of their own, used by extended clients against the broker.
 */
public class CustomStackTest {
	private static final String DEFRAMER = "com.ibm.mqttdirect.modules.common.StreamDeframer";
	/**
	 * The deframer is set to length framing with MaxMsgLength=64 and is followed by the SaR
	 * module. The relay's stack uses the same pair, so both ends split and rejoin messages with
	 * the same settings.
	 */
	private static final String SAR = DEFRAMER + ":frame_type=length,MaxMsgLength=64;com.ibm.mqttdirect.modules.common.SaR";
	private static final MqttExtendedClientFactory FACTORY = MqttExtendedClientFactory.INSTANCE;
	/**
	 * This field is static and package-visible so that BrokerSide can reach the broker. The stack
	 * creates BrokerSide itself, so the broker can't be passed to it.
	 */
	static Broker broker;
	private static int port;
	private static int sslPort;

	/** The user's provider: a scheme and the stack built for it. */
	static class Provider implements MqttStackProvider {
		private final String scheme;
		private final String definition;

		Provider(String scheme, String definition) {
			this.scheme = scheme;
			this.definition = definition;
		}

		public String getName() {
			return scheme;
		}

		public String getType() {
			// TYPE is inherited from the MqttStackProvider interface.
			return TYPE;
		}

		public String getStackDefinition() {
			return definition;
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new Broker("CustomStackTest");
		// Port 0 lets the broker choose a free port, and it returns the port it bound.
		port = broker.listen(0);
		sslPort = broker.listenSsl(0, SSLConnectTest.store("broker.p12"), SSLConnectTest.PWD);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	@Test
	public void tlsInitiatorStackWithItsSettingsInTheDefinitionCarriesMessages() throws Exception {
		Provider tls = tlsProvider("tls://", sslPort, "trust.p12");
		// a trusted certificate issued for another host than localhost
		Provider other = tlsProvider("tlsother://", broker.listenSsl(0, SSLConnectTest.store("other.p12"), SSLConnectTest.PWD), "other.p12");
		MqttStackRegistry.INSTANCE.registerStack(tls);
		MqttStackRegistry.INSTANCE.registerStack(other);
		try {
			SSLConnectTest.exchange(FACTORY.createMqttExtendedClient("tls1", "tls://", new MqttProperties()), 100);
			try {
				// Connecting to localhost with a certificate for another host must fail during the
				// TLS handshake.
				FACTORY.createMqttExtendedClient("tls2", "tlsother://", new MqttProperties()).createConnection();
				fail();
			} catch (MqttNotConnectedException e) {
				assertEquals("TLSInitiator: the SSL handshake failed.", e.getMessage());
			}
		} finally {
			MqttStackRegistry.INSTANCE.unregisterStack(tls);
			MqttStackRegistry.INSTANCE.unregisterStack(other);
		}
	}

	private static Provider tlsProvider(String scheme, int port, String truststore) throws Exception {
		// The TLS settings travel as parameters of the TLSInitiator module, and the deframer and
		// client module are stacked above it.
		return new Provider(scheme, "MqttTlsStack;" + TLSInitiator.class.getName() + ":address=localhost,port=" + port
				+ ",Truststore=" + SSLConnectTest.store(truststore) + ",TruststorePwd=" + SSLConnectTest.PWD
				+ ",TrustManagerAlg=PKIX,Protocol=TLS;" + DEFRAMER + ";" + MqttV4ClientModule.class.getName());
	}

	@Test
	public void sarStackCarriesMessagesLargerThanItsMtu() throws Exception {
		// The SaR client's TCPInitiator connects to this loopback socket on a free port, not to
		// the broker.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final Relay relay = new Relay();
		final ClientCommsManager relayCm = TCPStackTest.newManager();
		Provider sar = new Provider("sar://", "MqttSaRStack;" + TCPInitiator.class.getName() + ":address=127.0.0.1,port="
				+ server.getLocalPort() + ";" + SAR + ";" + MqttV4ClientModule.class.getName());
		// Relay is registered under the name "relay", which the relay stack's LocalInitiator gives
		// as BrokerName.
		Registry.getRegistry().registerComponent(relay);
		MqttStackRegistry.INSTANCE.registerStack(sar);
		// accept blocks until the client connects inside exchange on the main thread, so it runs
		// here. The accepted socket is stored before the relay stack starts, because Relay.connect
		// reads it.
		new Thread() {
			public void run() {
				try {
					relay.socket = server.accept();
					TCPStackTest.start(relayCm, TCPStackTest.params("Relay;" + LocalInitiator.class.getName() + ":BrokerName=relay;"
							+ SAR + ";" + BrokerSide.class.getName()), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		try {
			SSLConnectTest.exchange(FACTORY.createMqttExtendedClient("sar1", "sar://", new MqttProperties()), 300);
		} finally {
			// Cleanup runs in reverse order of setup, and terminating relayCm stops the relay's
			// stack.
			MqttStackRegistry.INSTANCE.unregisterStack(sar);
			Registry.getRegistry().unregisterComponent(relay);
			relayCm.terminate();
			server.close();
		}
	}

	@Test
	public void registeredStackIsListedAndUnregisteringItEndsItsClients() throws Exception {
		Provider mine = new Provider("mine://", "MineStack;" + TCPInitiator.class.getName() + ":address=localhost,port=" + port
				+ ";" + DEFRAMER + ";" + MqttV4ClientModule.class.getName());
		MqttStackRegistry.INSTANCE.registerStack(mine);
		// The registry lists the Provider object itself, while the factory lists the scheme
		// string.
		assertTrue(Arrays.asList(MqttStackRegistryImpl.getInstance().listAvailableStacks()).contains(mine));
		// a factory made after the registration knows the stack too
		MqttExtendedClientFactoryImpl later = new MqttExtendedClientFactoryImpl();
		// The factory is stopped before listStacks, yet the scheme is still reported.
		later.stop();
		assertTrue(later.listStacks().contains("mine://"));
		MqttExtendedClient[] clients = {FACTORY.createMqttExtendedClient("mine1", "mine://", null),
				FACTORY.createMqttExtendedClient("mine2", "mine://", null)};
		for (int i = 0; i < clients.length; i++) {
			clients[i].createConnection();
		}

		MqttStackRegistry.INSTANCE.unregisterStack(mine);
		assertFalse(Arrays.asList(MqttStackRegistryImpl.getInstance().listAvailableStacks()).contains(mine));
		// Each client connected before the unregistration must now fail with
		// MqttNotConnectedException.
		for (int i = 0; i < clients.length; i++) {
			try {
				clients[i].createNonTransactedSession(1);
				fail("client " + i);
			} catch (MqttNotConnectedException e) {
			}
		}
		try {
			// With the provider gone, the scheme no longer resolves to a stack.
			FACTORY.createMqttExtendedClient("mine3", "mine://", null);
			fail();
		} catch (MqttStackNotFoundException e) {
		}
	}

	@Test
	public void stackWhoseClientFailedToEndOnUnregisterIsGone() throws Exception {
		Provider mine = new Provider("mine2://", "MineStack;" + TCPInitiator.class.getName() + ":address=localhost,port=" + port
				+ ";" + DEFRAMER + ";" + MqttV4ClientModule.class.getName());
		MqttStackRegistry.INSTANCE.registerStack(mine);
		MqttExtendedClient client = FACTORY.createMqttExtendedClient("mine4", "mine2://", null);
		client.createConnection();
		// an interrupted thread can't wait for the client's stack to stop
		Thread.currentThread().interrupt();
		try {
			MqttStackRegistry.INSTANCE.unregisterStack(mine);
			fail();
		} catch (RegistryException e) {
		} finally {
			// Thread.interrupted clears the flag set above, so later waits on this thread are not
			// cut short.
			Thread.interrupted();
		}
		try {
			// The scheme is removed even though the unregistration threw.
			FACTORY.createMqttExtendedClient("mine5", "mine2://", null);
			fail();
		} catch (MqttStackNotFoundException e) {
		}
		client.closeConnection();
	}

	@Test
	public void lateAckLeavesNextRequestAndCloseAsTheyWere() throws Exception {
		MqttProperties props = new MqttProperties();
		// With a 2000 ms retry interval, the suspended broker's late answer arrives after the
		// client gives up with REASON_CODE_TIMED_OUT.
		props.setRetryInterval(2000);
		MqttExtendedClient client = FACTORY.createMqttExtendedClient("late1", "tcp://localhost:" + port, props);
		client.createConnection();
		MqttSession session = client.createNonTransactedSession(1);
		// The loop runs twice so that a second late ack is handled as well as the first.
		for (int i = 0; i < 2; i++) {
			// the broker answers the session's create only after the client stopped waiting
			broker.setSuspended(true);
			try {
				client.createNonTransactedSession(1);
				fail("request " + i);
			} catch (MqttNegativeAckException e) {
				assertEquals(MqttNegativeAckException.REASON_CODE_TIMED_OUT, e.getReasonCode());
			} finally {
				broker.setSuspended(false);
			}
			// answered after the late ack, on the same connection
			session.createProducer("q", MqttSession.TYPE_QUEUE, (byte) 1, false);
		}
		// Closing, reconnecting and closing again shows the late acks left nothing pending that
		// blocks either step.
		client.closeConnection();
		client.createConnection();
		client.closeConnection();
	}

	/** Hands the relay's stack the socket the SaR client connected on. */
	static class Relay implements LocalConnector {
		/**
		 * The field is volatile because the accept thread writes it and the stack's thread reads
		 * it in connect.
		 */
		volatile Socket socket;

		public String getName() {
			return "relay";
		}

		public String getType() {
			return TYPE;
		}

		public Object[] connect() throws IOException {
			// Input comes first, then output, the same order BrokerSide reads from broker.connect.
			return new Object[] {socket.getInputStream(), socket.getOutputStream()};
		}
	}

	/** Top of the relay's stack: passes whole packets to the broker and the broker's back down. */
	public static class BrokerSide extends Top {
		private OutputStream toBroker;

		public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) {
			super.initModule(anchor, stack, params);
			try {
				// Each relay stack opens its own direct connection to the broker.
				Object[] ends = broker.connect();
				toBroker = (OutputStream) ends[1];
				final DataInputStream fromBroker = new DataInputStream((InputStream) ends[0]);
				new Thread() {
					public void run() {
						try {
							// Each pass reads one MQTT fixed header, then exactly remainingLength
							// body bytes. The header is trimmed to headerLength and sent down the
							// stack with the body. An IOException ends the loop.
							while (true) {
								MQTTHeaderUtil.MQTTHdr h = MQTTHeaderUtil.getHeader(fromBroker);
								byte[] rest = new byte[h.remainingLength];
								fromBroker.readFully(rest);
								send(Arrays.copyOf(h.header, h.headerLength), rest);
							}
						} catch (IOException e) {
							// the broker closed the connection
						}
					}
				}.start();
			} catch (IOException e) {
				// initModule declares no checked exception, so a failure to reach the broker is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		public void handleReceive(IProtocolHandler source, Packet p) {
			try {
				// The bytes from the packet's offset to the end of its array are written unchanged
				// to the broker.
				toBroker.write(p.getRawPayloadRef(), p.getOffset(), p.getRawPayloadRef().length - p.getOffset());
				toBroker.flush();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
