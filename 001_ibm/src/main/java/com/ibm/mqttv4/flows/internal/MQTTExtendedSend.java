package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * A message with its destination, expiry, priority, type descriptor and typed header
 * properties (the JMS header fields and the user properties). The flags of the first byte are
 * bit 3 duplicate, bits 2-1 QoS and bit 0 retain; the application payload follows the
 * variable header up to the end of the packet.
 */
public class MQTTExtendedSend extends MQTTSend {
	private int qos;
	private boolean retain;
	private boolean duplicate;
	private String destinationName;
	// 1 = queue, 0 = topic.
	private byte destinationType = 0;
	// Epoch milliseconds; 0 or less = never.
	private long expiry = 0;
	private byte priority = 0;
	private byte messageTypeDescriptor = 0;
	// Name to MQTTTypedAttribute.
	private Hashtable headerProperties;
	private MqttPayload payload;

	/**
	 * Builds a send.
	 * @param sessionId the session id.
	 * @param qos 0, 1 or 2.
	 * @param retain whether the message is retained.
	 * @param destinationName the destination.
	 * @param msgId the message id; 0 for QoS 0.
	 * @param duplicate whether the message is sent again.
	 * @param typedProps the header properties, name to MQTTTypedAttribute; kept, not copied.
	 * @param payload the application bytes; null stands for none.
	 * @throws MQTTException if the QoS is not 0, 1 or 2.
	 */
	public MQTTExtendedSend(int sessionId, int qos, boolean retain, String destinationName, int msgId, boolean duplicate, Hashtable typedProps, byte[] payload) throws MQTTException {
		if (qos < 0 || qos > 2) {
			throw new MQTTException("Invalid QoS " + qos);
		}
		sessionID = sessionId;
		this.qos = qos;
		this.retain = retain;
		this.destinationName = destinationName;
		messageID = msgId;
		this.duplicate = duplicate;
		headerProperties = typedProps;
		this.payload = new MqttPayload(payload == null ? new byte[0] : payload, 0);
	}

	/**
	 * Parses a send. Where the array ends before the remaining length says, the payload is what
	 * the array holds after the variable header.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no send or its header is cut short.
	 */
	public MQTTExtendedSend(MqttPayload packet) throws MQTTException {
		parse(packet);
	}

	public int getQoS() {
		return qos;
	}

	public boolean isRetained() {
		return retain;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * @return 1 for a queue, 0 for a topic.
	 */
	public byte getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(byte destinationType) {
		this.destinationType = destinationType;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public byte getMessageTypeDescriptor() {
		return messageTypeDescriptor;
	}

	public void setMessageTypeDescriptor(byte messageTypeDescriptor) {
		this.messageTypeDescriptor = messageTypeDescriptor;
	}

	/**
	 * @return the live table of header properties, name to MQTTTypedAttribute.
	 */
	public Hashtable getHeaderProperties() {
		return headerProperties;
	}

	public MQTTTypedAttribute getHeaderProperty(String name) {
		return (MQTTTypedAttribute) headerProperties.get(name);
	}

	public void addHeaderProperty(String name, MQTTTypedAttribute attr) {
		headerProperties.put(name, attr);
	}

	/**
	 * @return the application bytes, from the offset to the end of the array.
	 */
	public MqttPayload getPayload() {
		return payload;
	}

	protected int getFlags() {
		return (duplicate ? 8 : 0) | qos << 1 | (retain ? 1 : 0);
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeByte(destinationType);
		writeString(out, destinationName);
		out.writeLong(expiry);
		out.writeByte(priority);
		out.writeByte(messageTypeDescriptor);
		out.writeShort(headerProperties.size());
		Enumeration attrs = headerProperties.elements();
		while (attrs.hasMoreElements()) {
			writeAttribute(out, (MQTTTypedAttribute) attrs.nextElement());
		}
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		duplicate = (flags & 8) != 0;
		qos = (flags >> 1) & 3;
		retain = (flags & 1) != 0;
		destinationType = in.readByte();
		destinationName = readString(in);
		expiry = in.readLong();
		priority = in.readByte();
		messageTypeDescriptor = in.readByte();
		int count = in.readUnsignedShort();
		headerProperties = new Hashtable();
		for (int i = 0; i < count; i++) {
			MQTTTypedAttribute attr = readAttribute(in);
			headerProperties.put(attr.getName(), attr);
		}
		// A copy, as the payload is taken to run to the end of its array.
		byte[] bytes = new byte[in.available()];
		in.readFully(bytes);
		payload = new MqttPayload(bytes, 0);
	}

	/**
	 * Writes a str name, a u8 type code and the value: nothing for NULL, u8 for BOOLEAN, i8,
	 * i16, u16, i32, i64 for BYTE to LONG, the IEEE bits for FLOAT and DOUBLE, an i32 length and
	 * the bytes (UTF-8 for a STRING) for STRING and BYTES.
	 */
	private static void writeAttribute(DataOutputStream out, MQTTTypedAttribute attr) throws IOException, MQTTException {
		writeString(out, attr.getName());
		out.writeByte(attr.getType());
		Object value = attr.getValue();
		switch (attr.getType()) {
			case MQTTTypedAttribute.NULL:
				break;
			case MQTTTypedAttribute.BOOLEAN:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case MQTTTypedAttribute.BYTE:
				out.writeByte(((Byte) value).byteValue());
				break;
			case MQTTTypedAttribute.SHORT:
				out.writeShort(((Short) value).shortValue());
				break;
			case MQTTTypedAttribute.CHAR:
				out.writeChar(((Character) value).charValue());
				break;
			case MQTTTypedAttribute.INT:
				out.writeInt(((Integer) value).intValue());
				break;
			case MQTTTypedAttribute.LONG:
				out.writeLong(((Long) value).longValue());
				break;
			case MQTTTypedAttribute.FLOAT:
				out.writeFloat(((Float) value).floatValue());
				break;
			case MQTTTypedAttribute.DOUBLE:
				out.writeDouble(((Double) value).doubleValue());
				break;
			case MQTTTypedAttribute.STRING:
				writeBytes(out, ((String) value).getBytes("UTF-8"));
				break;
			case MQTTTypedAttribute.BYTES:
				writeBytes(out, (byte[]) value);
				break;
			default:
				throw new MQTTException("Property " + attr.getName() + " has an unknown type code " + attr.getType());
		}
	}

	private static MQTTTypedAttribute readAttribute(DataInputStream in) throws IOException, MQTTException {
		String name = readString(in);
		byte type = in.readByte();
		Object value;
		switch (type) {
			case MQTTTypedAttribute.NULL:
				value = null;
				break;
			case MQTTTypedAttribute.BOOLEAN:
				value = Boolean.valueOf(in.readBoolean());
				break;
			case MQTTTypedAttribute.BYTE:
				value = Byte.valueOf(in.readByte());
				break;
			case MQTTTypedAttribute.SHORT:
				value = Short.valueOf(in.readShort());
				break;
			case MQTTTypedAttribute.CHAR:
				value = Character.valueOf(in.readChar());
				break;
			case MQTTTypedAttribute.INT:
				value = Integer.valueOf(in.readInt());
				break;
			case MQTTTypedAttribute.LONG:
				value = Long.valueOf(in.readLong());
				break;
			case MQTTTypedAttribute.FLOAT:
				value = Float.valueOf(in.readFloat());
				break;
			case MQTTTypedAttribute.DOUBLE:
				value = Double.valueOf(in.readDouble());
				break;
			case MQTTTypedAttribute.STRING:
				value = new String(readBytes(in), "UTF-8");
				break;
			case MQTTTypedAttribute.BYTES:
				value = readBytes(in);
				break;
			default:
				throw new MQTTException("Property " + name + " has an unknown type code " + type);
		}
		return new MQTTTypedAttribute(name, type, value);
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
