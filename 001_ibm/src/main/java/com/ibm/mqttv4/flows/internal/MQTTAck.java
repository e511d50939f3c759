package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * The acceptance of a flow: its ids are those of the flow, its ack type the flow's message type.
 */
public class MQTTAck extends MQTTMessage {
	private int ackType;

	/**
	 * @param ackType the message type of the acknowledged flow.
	 */
	public MQTTAck(int msgId, int sessionId, int resourceId, int ackType) {
		super(ACK);
		messageID = msgId;
		sessionID = sessionId;
		resourceID = resourceId;
		this.ackType = ackType;
	}

	/**
	 * Parses a received ack, plain or extended; the extension is skipped.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no ack or is cut short.
	 */
	public MQTTAck(MqttPayload packet) throws MQTTException {
		super(ACK);
		parse(packet);
	}

	public int getAckType() {
		return ackType;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeByte(ackType);
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		ackType = in.readUnsignedByte();
	}
}
