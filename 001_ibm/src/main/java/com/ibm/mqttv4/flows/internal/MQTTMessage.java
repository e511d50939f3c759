package com.ibm.mqttv4.flows.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * A flow between client and server. On the wire a flow is an MQTT fixed header (the message
 * type in the high nibble of the first byte, flags in the low nibble, then the remaining length
 * in 1 to 4 bytes of 7 bits each, low digits first, 0x80 = more follow), the variable header
 * and, for a send, the application payload. Integers are big-endian; a string is a u16 length
 * and UTF-8 bytes, length 0xFFFF standing for null; most flows start their variable header
 * with the u16 message, session and resource ids.
 * <p>
 * The header is encoded from the current field values each time getHeader() is called, so ids
 * and properties may be changed after the flow was built.
 */
public abstract class MQTTMessage {
	// The message types.
	public static final int CONNECT = 1;
	public static final int SEND = 3;
	public static final int GET = 4;
	public static final int CONFIRM = 5;
	public static final int UNDO = 6;
	public static final int CREATE = 7;
	public static final int DELETE = 8;
	public static final int START = 9;
	public static final int STOP = 10;
	public static final int CONTROL = 11;
	public static final int ACK = 12;
	public static final int NACK = 13;
	public static final int DISCONNECT = 14;

	private static final int MAX_REMAINING_LENGTH = 268435455;

	private int type;
	protected int messageID = 0;
	protected int sessionID = 0;
	protected int resourceID = 0;

	protected MQTTMessage(int type) {
		this.type = type;
	}

	/**
	 * Returns the message type of a packet.
	 * @param packet the packet, its offset at the first byte of the fixed header.
	 * @return the message type, 1 to 14.
	 */
	public static int getMessageType(MqttPayload packet) {
		return (packet.payload[packet.offset] >>> 4) & 0x0f;
	}

	/**
	 * @return the message type of this flow; an ack or nack of this flow carries it as its type.
	 */
	public int getMessageType() {
		return type;
	}

	/**
	 * Encodes the fixed header and the variable header from the current field values.
	 * @return the header bytes; the payload, if any, follows them on the wire.
	 * @throws MQTTException if a field cannot be encoded.
	 */
	public byte[] getHeader() throws MQTTException {
		ByteArrayOutputStream variable = new ByteArrayOutputStream();
		try {
			writeVariableHeader(new DataOutputStream(variable));
		} catch (IOException e) {
			throw new MQTTException("Cannot encode " + this, e);
		}
		MqttPayload payload = getPayload();
		long remaining = variable.size() + (payload == null ? 0 : payload.payload.length - payload.offset);
		if (remaining > MAX_REMAINING_LENGTH) {
			throw new MQTTException("Flow too long: " + remaining + " bytes");
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream(variable.size() + 5);
		header.write(type << 4 | getFlags());
		do {
			int digit = (int) (remaining & 0x7f);
			remaining >>>= 7;
			header.write(remaining > 0 ? digit | 0x80 : digit);
		} while (remaining > 0);
		byte[] bytes = variable.toByteArray();
		header.write(bytes, 0, bytes.length);
		return header.toByteArray();
	}

	/**
	 * @return the application payload, or null for a flow without one.
	 */
	public MqttPayload getPayload() {
		return null;
	}

	/**
	 * @return the message id; 0 = none.
	 */
	public int getMessageID() {
		return messageID;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * @return the id of the consumer, producer or session the flow is about.
	 */
	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * @param name a header property name.
	 * @return the property; flows other than sends have none, and return null.
	 */
	public MQTTTypedAttribute getHeaderProperty(String name) {
		return null;
	}

	public String toString() {
		return getClass().getName() + " type=" + type + " msgId=" + messageID + " sessionId=" + sessionID + " resourceId=" + resourceID;
	}

	/**
	 * @return the low nibble of the first byte.
	 */
	protected int getFlags() {
		return 0;
	}

	/**
	 * Writes the variable header; by default the three ids.
	 */
	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		out.writeShort(messageID);
		out.writeShort(sessionID);
		out.writeShort(resourceID);
	}

	/**
	 * Reads the variable header written by writeVariableHeader.
	 * @param in the rest of the packet after the fixed header.
	 * @param flags the low nibble of the first byte.
	 */
	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		messageID = in.readUnsignedShort();
		sessionID = in.readUnsignedShort();
		resourceID = in.readUnsignedShort();
	}

	/**
	 * Parses a packet of this flow's type into its fields, and moves the packet offset to the end
	 * of the packet (or of the array, if that ends first).
	 * @param packet the packet, its offset at the first byte of the fixed header.
	 * @throws MQTTException if the packet is of another type or is cut short.
	 */
	protected void parse(MqttPayload packet) throws MQTTException {
		byte[] bytes = packet.payload;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, packet.offset, bytes.length - packet.offset));
			int first = in.readUnsignedByte();
			if (first >>> 4 != type) {
				throw new MQTTException("Flow of type " + (first >>> 4) + " where type " + type + " was expected");
			}
			long remaining = 0;
			int digit;
			int shift = 0;
			do {
				if (shift == 28) {
					throw new MQTTException("Malformed remaining length");
				}
				digit = in.readUnsignedByte();
				remaining |= (long) (digit & 0x7f) << shift;
				shift += 7;
			} while ((digit & 0x80) != 0);
			int start = bytes.length - in.available();
			int end = (int) Math.min(start + remaining, bytes.length);
			packet.offset = end;
			readVariableHeader(new DataInputStream(new ByteArrayInputStream(bytes, start, end - start)), first & 0x0f);
		} catch (IOException e) {
			throw new MQTTException("Flow of type " + type + " cut short", e);
		}
	}

	protected static void writeString(DataOutputStream out, String s) throws IOException, MQTTException {
		if (s == null) {
			out.writeShort(0xffff);
			return;
		}
		byte[] bytes = s.getBytes("UTF-8");
		if (bytes.length >= 0xffff) {
			throw new MQTTException("String too long: " + bytes.length + " bytes");
		}
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	protected static String readString(DataInputStream in) throws IOException {
		int length = in.readUnsignedShort();
		if (length == 0xffff) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Writes a list of u16 ids after its i32 count; -1 stands for null.
	 */
	protected static void writeIdList(DataOutputStream out, int[] ids) throws IOException {
		if (ids == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(ids.length);
		for (int i = 0; i < ids.length; i++) {
			out.writeShort(ids[i]);
		}
	}

	protected static int[] readIdList(DataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = in.readUnsignedShort();
		}
		return ids;
	}
}
