package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * An ack with the extended flag (bit 0 of the first byte) set. After the plain ack it carries
 * the sessions the server rolled back (the reply to a connect), the name of a temporary
 * destination (the reply to its create) and the messages that answer a get or a browse, each as
 * an i32 length and a complete send flow.
 */
public class MQTTExtendedAck extends MQTTAck {
	private int[] rolledBackSessions = null;
	private String temporaryName = null;
	private MQTTSend[] sentMessages = new MQTTSend[0];

	/**
	 * @param ackType the message type of the acknowledged flow.
	 */
	public MQTTExtendedAck(int msgId, int sessionId, int resourceId, int ackType) {
		super(msgId, sessionId, resourceId, ackType);
	}

	/**
	 * Builds the client's ack of a message delivered to it.
	 * @param received the delivered send; the ack takes its ids.
	 */
	public MQTTExtendedAck(MQTTExtendedSend received) {
		super(received.getMessageID(), received.getSessionID(), received.getResourceID(), SEND);
	}

	/**
	 * Parses a received extended ack.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no ack, is a plain ack or is cut short.
	 */
	public MQTTExtendedAck(MqttPayload packet) throws MQTTException {
		super(0, 0, 0, 0);
		parse(packet);
	}

	/**
	 * @return the ids of the sessions the server rolled back; null if not given.
	 */
	public int[] getRolledBackSessions() {
		return rolledBackSessions;
	}

	public void setRolledBackSessions(int[] rolledBackSessions) {
		this.rolledBackSessions = rolledBackSessions;
	}

	/**
	 * @return the messages of a get or browse reply (MQTTExtendedSend); empty if none.
	 */
	public MQTTSend[] getSentMessages() {
		return sentMessages;
	}

	public void setSentMessages(MQTTExtendedSend[] sentMessages) {
		this.sentMessages = sentMessages;
	}

	/**
	 * @return the name of the temporary topic, or of the temporary queue, that was created.
	 */
	public String getTemporaryTopicName() {
		return temporaryName;
	}

	/**
	 * @return the same name as getTemporaryTopicName: one field serves both.
	 */
	public String getTemporaryQueueName() {
		return temporaryName;
	}

	public void setTemporaryName(String temporaryName) {
		this.temporaryName = temporaryName;
	}

	protected int getFlags() {
		return 1;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		writeIdList(out, rolledBackSessions);
		writeString(out, temporaryName);
		out.writeShort(sentMessages.length);
		for (int i = 0; i < sentMessages.length; i++) {
			byte[] header = sentMessages[i].getHeader();
			MqttPayload payload = sentMessages[i].getPayload();
			out.writeInt(header.length + payload.payload.length - payload.offset);
			out.write(header);
			out.write(payload.payload, payload.offset, payload.payload.length - payload.offset);
		}
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		if ((flags & 1) == 0) {
			throw new MQTTException("Not an extended ack");
		}
		super.readVariableHeader(in, flags);
		rolledBackSessions = readIdList(in);
		temporaryName = readString(in);
		sentMessages = new MQTTSend[in.readUnsignedShort()];
		for (int i = 0; i < sentMessages.length; i++) {
			byte[] packet = new byte[in.readInt()];
			in.readFully(packet);
			sentMessages[i] = new MQTTExtendedSend(new MqttPayload(packet, 0));
		}
	}
}
