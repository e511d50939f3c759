/*
 * Round-trip and wire-format tests for the MQTT flow classes. wire() joins a flow's header and
 * payload into packet bytes, and parse() picks the flow class from the first byte, as a receiver
 * would. The first test builds each flow kind with its fields set, sends it through wire() and
 * parse(), and compares the two copies field by field. Further tests pin exact header bytes and
 * check that parsing starts at the buffer offset and advances it to the packet end. The last test
 * checks that malformed bytes and invalid constructor arguments raise MQTTException.
 */
package com.ibm.mqttv4.flows.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;
import com.ibm.mqttv4.types.internal.MQTTDestination;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

public class MQTTFlowsTest {

	/** The packet as it goes on the wire: getHeader() followed by getPayload(). */
	static byte[] wire(MQTTMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(m.getHeader());
		MqttPayload p = m.getPayload();
		if (p != null) {
			// Only the bytes from the payload offset to the array end belong to the packet. A flow
			// with a null payload contributes its header alone.
			out.write(p.payload, p.offset, p.payload.length - p.offset);
		}
		return out.toByteArray();
	}

	/** Parses one packet by its first byte, as a receiver does. */
	static MQTTMessage parse(MqttPayload p) throws MQTTException {
		// The message type sits in the high four bits of the first byte, as the assertion in the
		// round-trip loop checks. The constructors advance p.offset past the packet they read.
		switch (MQTTMessage.getMessageType(p)) {
			case MQTTMessage.CONNECT: return new MQTTConnect(p);
			case MQTTMessage.SEND: return new MQTTExtendedSend(p);
			case MQTTMessage.GET: return new MQTTGet(p);
			case MQTTMessage.CONFIRM: return new MQTTExtendedConfirm(p);
			case MQTTMessage.UNDO: return new MQTTUndo(p);
			case MQTTMessage.CREATE: return new MQTTExtendedCreate(p);
			case MQTTMessage.DELETE: return new MQTTExtendedDelete(p);
			case MQTTMessage.START: return new MQTTStart(p);
			case MQTTMessage.STOP: return new MQTTStop(p);
			case MQTTMessage.CONTROL: return new MQTTControl(p);
			// For ACK, the low bit of the first byte chooses the extended form. For example, the
			// connect ack header starting -63 (0xC1) has it set, while a plain ack starting -64
			// (0xC0) does not.
			case MQTTMessage.ACK: return (p.payload[p.offset] & 1) != 0 ? new MQTTExtendedAck(p) : new MQTTAck(p);
			case MQTTMessage.NACK: return new MQTTNack(p);
			// Any type not listed, disconnect included, is read as MQTTDisconnect.
			default: return new MQTTDisconnect(p);
		}
	}

	static MQTTExtendedSend send(int sid, int qos, String dest, int msgId, int payloadSize) throws MQTTException {
		Hashtable props = new Hashtable();
		props.put("colour", "blue");
		props.put("count", Long.valueOf(7));
		byte[] payload = new byte[payloadSize];
		// Payload bytes 0, 1, 2 and so on, so a shifted or truncated payload shows up as a
		// different string in fields().
		for (int i = 0; i < payloadSize; i++) {
			payload[i] = (byte) i;
		}
		MQTTExtendedSend s = new MQTTExtendedSend(sid, qos, true, dest, msgId, true, MQTTTypedAttributeEncoder.convertToTypedAttributeValues(props), payload);
		s.setResourceID(12);
		s.setDestinationType((byte) 1);
		s.setExpiry(1234567890123L);
		s.setPriority((byte) 9);
		s.setMessageTypeDescriptor((byte) 5);
		return s;
	}

	/**
	 * The first nine entries cover every header field, and the tenth is the payload. The
	 * truncation test compares only the first nine.
	 */
	static List<Object> fields(MQTTExtendedSend s) {
		MqttPayload p = s.getPayload();
		return Arrays.asList(s.getQoS(), s.isRetained(), s.isDuplicate(), s.getDestinationName(), s.getDestinationType(),
				s.getExpiry(), s.getPriority(), s.getMessageTypeDescriptor(),
				MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(s.getHeaderProperties()),
				Arrays.toString(Arrays.copyOfRange(p.payload, p.offset, p.payload.length)));
	}

	/**
	 * Pairs a flow with a function that extracts its flow-specific fields. The same function is
	 * applied to the built flow and to the parsed flow.
	 */
	static Object[] row(MQTTMessage m, Function<MQTTMessage, List<Object>> f) {
		return new Object[] {m, f};
	}

	@Test
	public void everyFlowIsEncodedAndParsedBackWithEveryField() throws Exception {
		MqttProperties props = new MqttProperties();
		props.setCredentials("user", "secret");
		props.setKeepAliveInterval(30000);
		props.setDisconnectExisting(false);
		props.setLastWillAndTestament("will/topic", "gone", (byte) 2, true);
		// The client id is set on the connect context that the properties hand out, so the connect
		// flow carries it together with credentials, keep-alive and will.
		MQTTConnectContext cc = (MQTTConnectContext) props.getConnectContext();
		cc.setClientId("client1");
		MQTTConnect connect = new MQTTConnect(cc);
		connect.setClientType("IBM_MB_JMS");
		connect.setClientVersion("3.0.3.1");

		MQTTDestination dest = new MQTTDestination();
		dest.setDestinationType((byte) 1);
		dest.setName("q1");
		dest.setMessageSelector("colour = 'blue'");
		dest.setNoLocal(true);
		dest.setQoS((byte) 2);
		dest.setDurableSubscription("sub1");
		MQTTExtendedCreate create = new MQTTExtendedCreate(41, 1);
		create.setSessionID(3);
		create.setResourceID(4);
		create.setExclusive();
		create.setDestination(dest);
		MQTTExtendedDelete delete = new MQTTExtendedDelete(42, 8);
		delete.setSessionID(3);
		delete.setResourceID(5);

		MQTTGetContext gc = new MQTTGetContext();
		gc.setAll(true);
		gc.setCopy(true);
		gc.setMessagesToRetrieve(1);
		gc.setRetrieveOffset(2);
		gc.setTimeout(-1);

		MQTTExtendedAck getReply = new MQTTExtendedAck(43, 3, 4, MQTTMessage.GET);
		getReply.setRolledBackSessions(new int[] {7, 65535});
		getReply.setTemporaryName("TEMP/1");
		// Two sends with different QoS and message ids. The second one's message id is compared
		// apart from fields(), which does not include it.
		getReply.setSentMessages(new MQTTExtendedSend[] {send(3, 0, "t1", 0, 0), send(3, 2, "q2", 44, 3)});

		Object[][] table = {
			row(connect, m -> { MQTTConnect c = (MQTTConnect) m; MQTTConnectContext x = c.getContext();
				return Arrays.asList(c.getProtocolName(), c.getProtocolVersion(), c.getClientType(), c.getClientVersion(),
						x.getClientId(), x.getKeepAlive(), x.isAuthenticated(), x.getUsername(), x.getPassword(), x.isDisconnectExisting(),
						x.isWill(), x.getWillTopic(), x.getWillMessage(), x.getWillQoS(), x.isWillRetain()); }),
			row(new MQTTDisconnect(), m -> Arrays.asList()),
			row(new MQTTStart(0), m -> Arrays.asList()),
			row(new MQTTStop(0), m -> Arrays.asList()),
			row(new MQTTControl(40, (short) 1), m -> Arrays.asList(((MQTTControl) m).getControlCode())),
			row(create, m -> { MQTTExtendedCreate c = (MQTTExtendedCreate) m; MQTTDestination d = c.getDestination();
				return Arrays.asList(c.getResourceType(), c.isExclusive(), d.getDestinationType(), d.getName(), d.getMessageSelector(),
						d.isNoLocal(), d.getQoS(), d.getDurableSubscription()); }),
			row(delete, m -> Arrays.asList(((MQTTExtendedDelete) m).getResourceType(), ((MQTTExtendedDelete) m).isExclusive(),
					((MQTTExtendedDelete) m).getDestination())),
			row(new MQTTExtendedConfirm(45, 3, new int[] {1, 2}, null), m -> Arrays.asList(
					Arrays.toString(((MQTTExtendedConfirm) m).getSentMessageIds()), ((MQTTExtendedConfirm) m).getReceivedMessageIds())),
			row(new MQTTExtendedConfirm(46, 3, new int[0], new int[] {9}), m -> Arrays.asList(
					Arrays.toString(((MQTTExtendedConfirm) m).getSentMessageIds()), Arrays.toString(((MQTTExtendedConfirm) m).getReceivedMessageIds()))),
			row(new MQTTUndo(47, 3), m -> Arrays.asList()),
			row(new MQTTGet(48, 4, 3, gc), m -> { MQTTGetContext x = ((MQTTGet) m).getContext();
				return Arrays.asList(x.isAll(), x.isCopy(), x.getMessagesToRetrieve(), x.getRetrieveOffset(), x.getTimeout()); }),
			// 300 bytes of payload need two bytes of remaining length
			row(send(3, 1, "q1", 49, 300), m -> fields((MQTTExtendedSend) m)),
			row(new MQTTAck(50, 3, 4, MQTTMessage.SEND), m -> Arrays.asList(((MQTTAck) m).getAckType())),
			row(getReply, m -> { MQTTExtendedAck a = (MQTTExtendedAck) m;
				return Arrays.asList(a.getAckType(), Arrays.toString(a.getRolledBackSessions()), a.getTemporaryTopicName(), a.getTemporaryQueueName(),
						fields((MQTTExtendedSend) a.getSentMessages()[0]), a.getSentMessages()[1].getMessageID(), fields((MQTTExtendedSend) a.getSentMessages()[1])); }),
			row(new MQTTNack(51, 3, 4, MQTTMessage.CREATE, (short) 504, "bad selector"), m -> { MQTTNack n = (MQTTNack) m;
				return Arrays.asList(n.getNackType(), n.getReasonCode(), n.getReasonInfo()); }),
		};
		for (Object[] r : table) {
			MQTTMessage built = (MQTTMessage) r[0];
			Function<MQTTMessage, List<Object>> f = (Function<MQTTMessage, List<Object>>) r[1];
			byte[] bytes = wire(built);
			// The high four bits of the first byte carry the type. For example, -112 is 0x90,
			// which is type 9.
			assertEquals(built.getMessageType(), (bytes[0] >> 4) & 0x0f);
			MqttPayload p = new MqttPayload(bytes, 0);
			MQTTMessage parsed = parse(p);
			String what = built.toString();
			assertEquals(what, built.getClass(), parsed.getClass());
			// The parser must consume exactly the packet's bytes, no fewer and no more.
			assertEquals(what, bytes.length, p.offset);
			// Message, session and resource ids are shared by all flows, so they are compared here
			// rather than in each extractor.
			assertEquals(what, Arrays.asList(built.getMessageID(), built.getSessionID(), built.getResourceID()),
					Arrays.asList(parsed.getMessageID(), parsed.getSessionID(), parsed.getResourceID()));
			// Lists compare by equals, which is why the extractors turn arrays into strings first.
			assertEquals(what, f.apply(built), f.apply(parsed));
		}
	}

	@Test
	public void encodingFollowsTheWireFormat() throws Exception {
		// 0x90 is START's type 9, remaining length 6, then six zero bytes. The ack below carries
		// 9, START's type, as its last byte.
		assertEquals("[-112, 6, 0, 0, 0, 0, 0, 0]", Arrays.toString(new MQTTStart(0).getHeader()));
		assertEquals("[-64, 7, 0, 0, 0, 0, 0, 0, 9]", Arrays.toString(new MQTTAck(0, 0, 0, MQTTMessage.START).getHeader()));
		MQTTExtendedAck connack = new MQTTExtendedAck(0, 0, 0, MQTTMessage.CONNECT);
		connack.setRolledBackSessions(new int[0]);
		// 0xC1 is the extended ack type byte, followed by remaining length 15 and the fields of a
		// connect ack with no rolled-back sessions.
		assertEquals("[-63, 15, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, -1, 0, 0]", Arrays.toString(connack.getHeader()));
		// flags of a send: duplicate, QoS 2, retain; 20000 bytes take three bytes of remaining length
		byte[] h = send(1, 2, "t", 1, 20000).getHeader();
		// 0x3d has high four bits 3, the SEND type, and low bits 1101: duplicate (8), QoS 2 in
		// bits 2-1 (4), and retain (1).
		assertEquals(0x3d, h[0] & 0xff);
		// The length uses seven bits per byte, least significant group first. Two bytes hold at
		// most 16383, so 20000 needs a third byte. The count covers everything after the type byte
		// and these three length bytes.
		int remaining = (h[1] & 0x7f) + ((h[2] & 0x7f) << 7) + ((h[3] & 0x7f) << 14);
		assertEquals(h.length - 4 + 20000, remaining);
		// the header is encoded from the fields as they are when it is asked for
		MQTTExtendedAck ack = new MQTTExtendedAck(send(1, 1, "t", 5, 0));
		ack.setSessionID(2);
		ack.setResourceID(3);
		// The ack takes the send's message id 5. The session and resource ids set after
		// construction still appear, and the plain MQTTAck reads the extended header.
		MQTTAck parsed = new MQTTAck(new MqttPayload(ack.getHeader(), 0));
		assertEquals(Arrays.asList(5, 2, 3, MQTTMessage.SEND), Arrays.asList(parsed.getMessageID(), parsed.getSessionID(), parsed.getResourceID(), parsed.getAckType()));
	}

	@Test
	public void packetsAreReadFromTheirOffsetToTheirEnd() throws Exception {
		byte[] start = new MQTTStart(0).getHeader();
		byte[] nack = wire(new MQTTNack(1, 2, 3, MQTTMessage.SEND, (short) 302, null));
		// Three leading bytes followed by two packets back to back. Parsing must start at offset 3
		// and stop exactly at each packet's end.
		byte[] bytes = new byte[3 + start.length + nack.length];
		System.arraycopy(start, 0, bytes, 3, start.length);
		System.arraycopy(nack, 0, bytes, 3 + start.length, nack.length);
		MqttPayload p = new MqttPayload(bytes, 3);
		assertTrue(parse(p) instanceof MQTTStart);
		assertEquals(3 + start.length, p.offset);
		MQTTNack n = (MQTTNack) parse(p);
		// The null reason info comes back as null.
		assertEquals(Arrays.asList(1, 302, null), Arrays.asList(n.getMessageID(), (int) n.getReasonCode(), n.getReasonInfo()));
		assertEquals(bytes.length, p.offset);

		// a send whose array holds only the header (and what comes before it) loses only its payload
		MQTTExtendedSend s = send(1, 1, "q", 2, 50);
		byte[] header = s.getHeader();
		byte[] stored = new byte[3 + header.length];
		System.arraycopy(header, 0, stored, 3, header.length);
		MQTTExtendedSend read = new MQTTExtendedSend(new MqttPayload(stored, 3));
		assertEquals(fields(s).subList(0, 9), fields(read).subList(0, 9));
		// The missing payload reads back as an empty array.
		assertEquals(0, read.getPayload().payload.length);
	}

	@Test
	public void malformedAndWrongFlowsAreRefused() throws Exception {
		byte[] plainAck = new MQTTAck(1, 2, 3, MQTTMessage.GET).getHeader();
		MqttPayload p = new MqttPayload(plainAck, 0);
		try {
			// An extended ack parser refuses bytes whose first-byte low bit marks a plain ack.
			new MQTTExtendedAck(p);
			fail("a plain ack read as extended");
		} catch (MQTTException expected) {
		}
		// Reset so that the plain read starts at the first byte, whatever the failed read
		// consumed.
		p.offset = 0;
		assertEquals(MQTTMessage.GET, new MQTTAck(p).getAckType());
		MQTTExtendedAck ext = new MQTTExtendedAck(1, 2, 3, MQTTMessage.CREATE);
		ext.setTemporaryName("TQ");
		// A plain MQTTAck can still read the ack type from an extended ack's bytes.
		assertEquals(MQTTMessage.CREATE, new MQTTAck(new MqttPayload(ext.getHeader(), 0)).getAckType());

		byte[][] bad = {
			plainAck,                                   // not a nack
			Arrays.copyOf(plainAck, 5),                 // cut short
			{(byte) 0xd0, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1},  // five bytes of length
			{(byte) 0xd0},                              // no length
		};
		for (byte[] b : bad) {
			try {
				new MQTTNack(new MqttPayload(b, 0));
				fail(Arrays.toString(b));
			} catch (MQTTException expected) {
			}
		}
		for (int type : new int[] {0, 10}) {
			try {
				// Resource types 0 and 10 are refused when the flow is built.
				new MQTTExtendedCreate(1, type);
				fail("resource type " + type);
			} catch (MQTTException expected) {
			}
		}
		try {
			// QoS 3 is refused at construction.
			new MQTTExtendedSend(1, 3, false, "q", 1, false, new Hashtable(), null);
			fail("QoS 3");
		} catch (MQTTException expected) {
		}
		// A name this long is accepted at construction and refused only when getHeader() encodes
		// it.
		MQTTExtendedSend longName = new MQTTExtendedSend(1, 0, false, new String(new char[70000]), 0, false, new Hashtable(), null);
		try {
			longName.getHeader();
			fail("destination name over 65534 bytes");
		} catch (MQTTException expected) {
		}
	}
}
