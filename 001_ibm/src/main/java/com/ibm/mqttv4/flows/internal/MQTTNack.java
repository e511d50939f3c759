package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * The server's refusal of a request: its ids are those of the request, its nack type the
 * request's message type.
 */
public class MQTTNack extends MQTTMessage {
	private int nackType;
	private short reasonCode;
	private String reasonInfo;

	/**
	 * @param nackType the message type of the refused flow.
	 * @param reasonCode why it was refused.
	 * @param reasonInfo text for the client's exception; may be null.
	 */
	public MQTTNack(int msgId, int sessionId, int resourceId, int nackType, short reasonCode, String reasonInfo) {
		super(NACK);
		messageID = msgId;
		sessionID = sessionId;
		resourceID = resourceId;
		this.nackType = nackType;
		this.reasonCode = reasonCode;
		this.reasonInfo = reasonInfo;
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no nack or is cut short.
	 */
	public MQTTNack(MqttPayload packet) throws MQTTException {
		super(NACK);
		parse(packet);
	}

	public int getNackType() {
		return nackType;
	}

	public short getReasonCode() {
		return reasonCode;
	}

	public String getReasonInfo() {
		return reasonInfo;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeByte(nackType);
		out.writeShort(reasonCode);
		writeString(out, reasonInfo);
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		nackType = in.readUnsignedByte();
		reasonCode = (short) in.readUnsignedShort();
		reasonInfo = readString(in);
	}
}
