package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;

/**
 * Opens the connection. It carries no ids; its variable header is the protocol name and
 * version, a flag byte (bit 7 authenticated, bit 5 will retain, bits 4-3 will QoS, bit 2 will,
 * bit 1 disconnect existing), the keep-alive in milliseconds, the client id, type and version,
 * then the will topic and message if there is a will, and the username and password if
 * authenticated.
 */
public class MQTTConnect extends MQTTMessage {
	public static final String PROTOCOL_NAME = "MQTTX";
	public static final int PROTOCOL_VERSION = 4;

	private String protocolName = PROTOCOL_NAME;
	private int protocolVersion = PROTOCOL_VERSION;
	private MQTTConnectContext context;
	private String clientType = null;
	private String clientVersion = null;

	public MQTTConnect(MQTTConnectContext context) {
		super(CONNECT);
		this.context = context;
	}

	/**
	 * Parses a received connect.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no connect or is cut short.
	 */
	public MQTTConnect(MqttPayload packet) throws MQTTException {
		super(CONNECT);
		parse(packet);
	}

	public MQTTConnectContext getContext() {
		return context;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * @return the protocol name received; a server refuses other than PROTOCOL_NAME.
	 */
	public String getProtocolName() {
		return protocolName;
	}

	/**
	 * @return the protocol version received; a server refuses other than PROTOCOL_VERSION.
	 */
	public int getProtocolVersion() {
		return protocolVersion;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		writeString(out, protocolName);
		out.writeByte(protocolVersion);
		out.writeByte((context.isAuthenticated() ? 0x80 : 0)
				| (context.isWillRetain() ? 0x20 : 0)
				| (context.getWillQoS() & 3) << 3
				| (context.isWill() ? 0x04 : 0)
				| (context.isDisconnectExisting() ? 0x02 : 0));
		out.writeInt(context.getKeepAlive());
		writeString(out, context.getClientId());
		writeString(out, clientType);
		writeString(out, clientVersion);
		if (context.isWill()) {
			writeString(out, context.getWillTopic());
			writeString(out, context.getWillMessage());
		}
		if (context.isAuthenticated()) {
			writeString(out, context.getUsername());
			writeString(out, context.getPassword());
		}
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException {
		protocolName = readString(in);
		protocolVersion = in.readUnsignedByte();
		int cflags = in.readUnsignedByte();
		context = new MQTTConnectContext();
		context.setAuthenticated((cflags & 0x80) != 0);
		context.setWillRetain((cflags & 0x20) != 0);
		context.setWillQoS((byte) (cflags >> 3 & 3));
		context.setWill((cflags & 0x04) != 0);
		context.setDisconnectExisting((cflags & 0x02) != 0);
		context.setKeepAlive(in.readInt());
		context.setClientId(readString(in));
		clientType = readString(in);
		clientVersion = readString(in);
		if (context.isWill()) {
			context.setWillTopic(readString(in));
			context.setWillMessage(readString(in));
		}
		if (context.isAuthenticated()) {
			context.setUsername(readString(in));
			context.setPassword(readString(in));
		}
	}
}
