package com.ibm.mqttclient.v4.internal.extended.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.MqttBufferedClientAdmin;
import com.ibm.mqttclient.admin.MqttBufferedClientAdminFactory;
import com.ibm.mqttclient.admin.tc.CalendarConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.ManualConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.MessageBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.TariffBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClientFactory;
import com.ibm.msg.client.jms.JmsConnection;

/**
 * Administration of the buffered client: the admin of a JMS connection, and the connection
 * policy definitions driving the client's link.
 */
public class MqttBufferedClientAdminTest extends BufferedClientTestBase {
	private static final MqttBufferedClientAdminFactory ADMIN = MqttBufferedClientAdminFactory.INSTANCE;

	/** A JMS connection of the provider layer with this client id and these settings. */
	private static JmsConnection connection(final String clientId, String persistenceKey, String url) {
		final Map<String, String> settings = new HashMap<String, String>();
		settings.put("persistenceKey", persistenceKey);
		settings.put("url", url);
		return (JmsConnection) Proxy.newProxyInstance(JmsConnection.class.getClassLoader(), new Class[] { JmsConnection.class },
				(proxy, method, args) -> "getClientID".equals(method.getName()) ? clientId : settings.get(args[0]));
	}

	@Test
	public void adminOfAConnectionCountsAndDrivesItsClient() throws Exception {
		open("a1", props("key1", null));
		client.transmitStop();
		client.createConnection();
		MqttBufferedClientAdmin admin = ADMIN.getAdminForConnection(connection("a1", "key1", uri));
		send("m1", 4);
		send("m2", 4);
		assertEquals(2, admin.getOutboundBufferMessageCount());
		assertEquals(client.getOutboundBufferUsedSpace(), admin.getOutboundBufferUsedSpace());
		assertEquals(client.getOutboundBufferFreeSpace(), admin.getOutboundBufferFreeSpace());
		admin.transmitStart();
		assertArrive("m1", "m2");
		admin.transmitStop();
		settle();
		send("m3", 4);
		assertHeld(1);
		// no policy was set: the default, always connected
		admin.transmitAsPolicy();
		assertArrive("m3");

		// without a persistence key the client and the connection both use the url
		MqttBufferedExtendedClientFactory.INSTANCE.createMqttBufferedExtendedClient("a2", uri, props(null, null));
		assertEquals(0, ADMIN.getAdminForConnection(connection("a2", null, uri)).getOutboundBufferMessageCount());
		try {
			ADMIN.getAdminForConnection(connection("a1", "other", uri)).transmitStart();
			fail("admin without a client");
		} catch (AdminException e) {
			assertEquals("The administration object is not assigned to a client.", e.getMessage());
		}
	}

	@Test
	public void eachPolicyDefinitionDrivesTheLinkAndAnInvalidOneFallsBack() throws Exception {
		open("a3", props("k", null));
		MqttBufferedClientAdmin admin = ADMIN.getAdminForConnection(connection("a3", "k", uri));
		ManualConnectionPolicyDefinition manual = ADMIN.createManualConnectionPolicyDefinition();
		admin.setConnectionPolicyDefinition(manual);
		client.createConnection();
		send("m1", 4);
		assertHeld(1);
		// rejected by the policy: always connected instead
		manual.setConnectionRetryInterval(-5);
		admin.setConnectionPolicyDefinition(manual);
		assertArrive("m1");

		MessageBasedConnectionPolicyDefinition messageBased = ADMIN.createMessageBasedConnectionPolicyDefinition();
		messageBased.configureAsHighPriority();
		admin.setConnectionPolicyDefinition(messageBased);
		settle();
		send("m2", 4);
		assertHeld(1);
		send("m3", 9);
		assertArrive("m3", "m2");

		// a window that is not open now; two messages reach the volume high watermark
		CalendarConnectionPolicyDefinition calendar = ADMIN.createCalendarConnectionPolicyDefinition();
		calendar.setConnectHours(-1);
		calendar.setConnectMinutes((Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60);
		calendar.setMaximumConnectionDuration(60);
		calendar.setMessageVolumeHighWatermark(2);
		admin.setConnectionPolicyDefinition(calendar);
		settle();
		send("m4", 4);
		assertHeld(1);
		send("m5", 4);
		assertArrive("m4", "m5");

		// connects while messages wait; after the idle timeout the next waits the connection delay
		TariffBasedConnectionPolicyDefinition tariff = ADMIN.createTariffBasedConnectionPolicyDefinition();
		tariff.setIdleTimeout(1);
		admin.setConnectionPolicyDefinition(tariff);
		settle();
		send("m6", 4);
		assertArrive("m6");
		Thread.sleep(1300);
		send("m7", 4);
		assertHeld(1);

		admin.setConnectionPolicyDefinition(ADMIN.createAlwaysConnectedConnectionPolicyDefinition());
		assertArrive("m7");
	}
}
