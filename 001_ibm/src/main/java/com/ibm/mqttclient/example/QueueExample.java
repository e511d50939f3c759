/*
 * Runs one queue round trip: one client and one non-transacted session hold a producer and a
 * consumer on example.queue, three messages go out and three are read back, then the session
 * acknowledges and everything closes in reverse order of creation.
 */
package com.ibm.mqttclient.example;

import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.extended.MqttConsumer;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.mqttclient.v4.extended.MqttExtendedClientFactory;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;

/**
 * Example of the library: connects to the broker at the URI given on the command line, sends
 * three messages to a queue and prints each one received.
 */
public class QueueExample {
	public static void main(String[] args) throws Exception {
		// With no argument, the broker is port 1883 on this machine.
		String uri = (args.length > 0) ? args[0] : "tcp://localhost:1883";
		MqttExtendedClient client = MqttExtendedClientFactory.INSTANCE.createMqttExtendedClient("QueueExample", uri, new MqttProperties());
		client.createConnection();
		MqttNonTransactedSession session = client.createNonTransactedSession(1);
		MqttProducer producer = session.createProducer("example.queue", MqttSession.TYPE_QUEUE, (byte) 1, false);
		MqttConsumer consumer = session.createConsumer("example.queue", MqttSession.TYPE_QUEUE, null, false, (byte) 1, false);
		for (int i = 1; i <= 3; i++) {
			producer.send(session.createMqttMessage("example.queue", ("message " + i).getBytes("UTF-8"), 1, false, null));
		}
		for (int i = 1; i <= 3; i++) {
			MqttMessage message = consumer.get(5000);
			// The text runs from offset to the end of the array; for example, offset 2 in an
			// 11-byte array gives 9 bytes, "message 1".
			System.out.println("received: " + new String(message.getPayload().payload, message.getPayload().offset,
					message.getPayload().payload.length - message.getPayload().offset, "UTF-8"));
		}
		// Acknowledgement comes once, after all three reads and before the session closes.
		session.acknowledge();
		session.close();
		client.closeConnection();
	}
}
