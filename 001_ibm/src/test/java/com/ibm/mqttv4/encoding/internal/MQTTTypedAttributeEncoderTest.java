/*
 * Checks that a message built with typed user properties and JMS header fields keeps every value
 * after it is turned into wire bytes and read back. The first test builds an MqttMessageImpl,
 * takes its MQTTExtendedSend flow, and joins the header with the payload bytes from the payload
 * offset onward. It then parses those bytes into a new message and compares each getter and each
 * property. The second test calls MQTTTypedAttributeEncoder directly to show which values get a
 * type and which are refused.
 */
package com.ibm.mqttv4.encoding.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;

public class MQTTTypedAttributeEncoderTest {

	@Test
	public void typedUserPropertiesAndJmsHeaderFieldsSurviveASend() throws Exception {
		Hashtable user = new Hashtable();
		// One property of each Java type the encoder accepts, plus a String and a byte array, with
		// edge values such as Integer.MIN_VALUE, Long.MAX_VALUE and non-ASCII characters.
		user.put("bool", Boolean.TRUE);
		user.put("byte", Byte.valueOf((byte) -2));
		user.put("short", Short.valueOf((short) -300));
		user.put("char", Character.valueOf('\u00e9'));
		user.put("int", Integer.valueOf(Integer.MIN_VALUE));
		user.put("long", Long.valueOf(Long.MAX_VALUE));
		user.put("float", Float.valueOf(1.5f));
		user.put("double", Double.valueOf(-2.25e300));
		user.put("string", "gr\u00fc\u00df \u20ac");
		user.put("bytes", new byte[] {0, -1, 2});
		// The assertions below read 7 back as the message id, "orders" as the destination, 1 as
		// the QoS and false as retained.
		MqttMessageImpl msg = new MqttMessageImpl(3, 7, "orders", "body".getBytes("UTF-8"), 1, false, user);
		msg.setJMSTimestamp(1700000000123L);
		msg.setJMSMessageId("ID:1");
		msg.setJMSCorrelationId(null);
		msg.setJMSRedelivered(true);
		msg.setJMSReplyTo("replies");
		msg.setJMSType("order");
		// The payload is still read back as "body" at the end, so this flag only travels as the
		// JMS_IBM_PAYLOAD_NULL property checked at the end.
		msg.markPayloadNull();
		msg.setPriority((byte) 6);
		msg.setExpiry(1800000000000L);
		msg.setMessageType((byte) 2);
		msg.setDestinationType((byte) 1);

		MQTTExtendedSend flow = msg.getMQTTMessage();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(flow.getHeader());
		// Writes the payload from its offset to the array end, so the bytes form one packet
		// starting at index 0 for the parse below.
		out.write(flow.getPayload().payload, flow.getPayload().offset, flow.getPayload().payload.length - flow.getPayload().offset);
		MqttMessageImpl got = new MqttMessageImpl(new MQTTExtendedSend(new MqttPayload(out.toByteArray(), 0)));

		assertEquals(1700000000123L, got.getJMSTimestamp());
		assertEquals(1700000000123L, got.getMQTTMessage().getHeaderProperty("JMSTimestamp").getLongValue());
		assertEquals("ID:1", got.getJMSMessageId());
		// The correlation id was set to null, and a null comes back null; the property count below
		// leaves it out.
		assertNull(got.getJMSCorrelationId());
		assertTrue(got.getJMSRedelivered());
		assertEquals("replies", got.getJMSReplyTo());
		assertEquals("order", got.getJMSType());
		assertTrue(got.isPayloadNull());
		assertEquals("body", new String(got.getPayload().payload, got.getPayload().offset, 4, "UTF-8"));
		assertEquals(6, got.getPriority());
		assertEquals(1800000000000L, got.getExpiry());
		assertEquals(2, got.getMessageType());
		assertEquals(1, got.getDestinationType());
		assertEquals("orders", got.getDestinationName());
		assertEquals(1, got.getQoS());
		assertFalse(got.isRetained());
		assertEquals(7, got.getMQTTMessage().getMessageID());

		// every property but the null correlation id, each as the same Java type
		Hashtable props = got.getProperties();
		// Ten user properties plus six more added by the message, one of which is
		// JMS_IBM_PAYLOAD_NULL.
		assertEquals(10 + 6, props.size());
		// Arrays are compared by content here and removed from both tables, because the loop's
		// assertEquals would compare arrays by identity.
		assertArrayEquals((byte[]) user.remove("bytes"), (byte[]) props.remove("bytes"));
		for (Object name : user.keySet()) {
			assertEquals(name.toString(), user.get(name), props.get(name));
		}
		assertEquals(Boolean.TRUE, props.get("JMS_IBM_PAYLOAD_NULL"));
	}

	@Test
	public void onlyTheKnownJavaTypesAreTyped() {
		// A null value becomes a NULL-typed attribute, and a Short is widened so getLongValue
		// returns -5.
		assertEquals(MQTTTypedAttribute.NULL, MQTTTypedAttributeEncoder.convertToTypedAttributeValue("n", null).getType());
		assertEquals(-5L, MQTTTypedAttributeEncoder.convertToTypedAttributeValue("s", Short.valueOf((short) -5)).getLongValue());
		try {
			// A type the encoder does not know makes it throw IllegalArgumentException instead of
			// encoding the value.
			MQTTTypedAttributeEncoder.convertToTypedAttributeValue("o", new Object());
			fail("an Object typed");
		} catch (IllegalArgumentException expected) {
		}
	}
}
