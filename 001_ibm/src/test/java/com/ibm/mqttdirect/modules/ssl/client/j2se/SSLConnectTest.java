/*
 * Runs client connections over SSL to a broker listener whose key pair is generated with keytool
 * on first use. Two tests pass the store settings in different ways, either as a Properties object
 * given to setSSLProperties or through SecureMqttProperties setters. Each of those round-trips one
 * queue message through exchange. A third test expects three different handshake failures to
 * surface as MqttNotConnectedException. The stores are built once per run and shared by the broker
 * and every client, and the broker listens for the whole class.
 */
package com.ibm.mqttdirect.modules.ssl.client.j2se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.SecureMqttProperties;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttExtendedClientFactory;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttSession;

import standin.broker.Broker;

/**
 * ssl:// clients against the broker stand-in listening for SSL with a key made for the test.
 */
public class SSLConnectTest {
	public static final String PWD = "secret";
	private static File stores;
	private static Broker broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new Broker("SSLConnectTest");
		// Port 0 is passed in, and the port the listener returns is the one every client URL uses.
		port = broker.listenSsl(0, store("broker.p12"), PWD);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	@Test
	public void keystoreTruststoreProtocolAndSuiteFromSetSSLPropertiesExchangeMessages() throws Exception {
		Properties ssl = new Properties();
		// The broker's own key store doubles as the client's key store here, while trust.p12 holds
		// only the broker's certificate.
		ssl.setProperty("Keystore", store("broker.p12"));
		ssl.setProperty("KeystorePwd", PWD);
		ssl.setProperty("Truststore", store("trust.p12"));
		ssl.setProperty("TruststorePwd", PWD);
		ssl.setProperty("Protocol", "TLSv1.2");
		ssl.setProperty("CipherSuites", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		MqttProperties props = new MqttProperties();
		props.setSSLProperties(ssl);
		// A size of 300 makes the body wrap past 255, so byte 256 is 0 again and the comparison
		// also covers the byte cast.
		exchange(MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("ssl1", "ssl://localhost:" + port, props), 300);
	}

	@Test
	public void secureMqttPropertiesSettersAloneConnect() throws Exception {
		exchange(MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("ssl2", "ssl://localhost:" + port, secure("trust.p12", null)), 10);
	}

	@Test
	public void failedHandshakesFailTheConnect() throws Exception {
		// a truststore without the broker's certificate; a suite the broker's RSA key can't serve;
		// a trusted certificate issued for another host than localhost
		SecureMqttProperties[] props = {secure("other.p12", null), secure("trust.p12", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"), secure("other.p12", null)};
		// The third case needs a second listener that serves the unrelated key, opened on its own
		// port.
		int[] ports = {port, port, broker.listenSsl(0, store("other.p12"), PWD)};
		for (int i = 0; i < props.length; i++) {
			MqttExtendedClient client = MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("ssl3", "ssl://localhost:" + ports[i], props[i]);
			try {
				client.createConnection();
				fail("case " + i);
			} catch (MqttNotConnectedException e) {
				// All three cases share this message text, so the handshake exception as cause is
				// what marks them as handshake failures.
				assertEquals("SSLInitiator: the SSL handshake failed.", e.getMessage());
				assertTrue(e.getCause() instanceof SSLHandshakeException);
			}
		}
	}

	private static SecureMqttProperties secure(String truststore, String cipherSuites) throws Exception {
		SecureMqttProperties props = new SecureMqttProperties();
		props.setTruststore(store(truststore));
		props.setTruststorePassword(PWD);
		// The protocol is pinned only together with a suite; with no suite given, neither is set
		// on the properties.
		if (cipherSuites != null) {
			props.setSecureProtocol("TLSv1.2");
			props.setCipherSuites(cipherSuites);
		}
		return props;
	}

	/**
	 * Connects, sends a message of the size given to a queue, receives it back and closes.
	 */
	public static void exchange(MqttExtendedClient client, int size) throws Exception {
		client.createConnection();
		try {
			MqttNonTransactedSession session = client.createNonTransactedSession(1);
			byte[] body = new byte[size];
			for (int i = 0; i < size; i++) {
				body[i] = (byte) i;
			}
			session.createProducer("q", MqttSession.TYPE_QUEUE, (byte) 1, false).send(session.createMqttMessage("q", body, 1, false, null));
			MqttConsumer consumer = session.createConsumer("q", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
			MqttPayload got = consumer.get(5000).getPayload();
			// The comparison starts at the payload offset and runs to the end of the array, so any
			// bytes before the offset are ignored.
			assertArrayEquals(body, Arrays.copyOfRange(got.payload, got.offset, got.payload.length));
			session.acknowledge();
			session.close();
		} finally {
			client.closeConnection();
		}
	}

	/**
	 * The path of a store made once with the JDK's keytool: broker.p12 (the broker's key),
	 * trust.p12 (its certificate) or other.p12 (an unrelated key), all with password PWD.
	 */
	public static synchronized String store(String name) throws Exception {
		// Built lazily, once per run. The method is synchronized so two first callers do not both
		// run keytool. stores is set only after all four commands succeed, so a failure leaves it
		// null and the next call tries again.
		if (stores == null) {
			File dir = Files.createTempDirectory("stores").toFile();
			keytool(dir, "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", "broker.p12");
			keytool(dir, "-exportcert", "-alias", "broker", "-keystore", "broker.p12", "-file", "broker.cer");
			// Importing the exported certificate into a fresh store makes trust.p12 hold just the
			// broker's certificate.
			keytool(dir, "-importcert", "-noprompt", "-alias", "broker", "-file", "broker.cer", "-keystore", "trust.p12");
			keytool(dir, "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-keystore", "other.p12");
			stores = dir;
		}
		return new File(stores, name).getPath();
	}

	private static void keytool(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storepass", PWD));
		// Runs in dir so the relative store and certificate names land there. Error output is
		// merged into the captured output, which is read fully before waiting, and on a nonzero
		// exit it becomes the assertion message.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}
}
