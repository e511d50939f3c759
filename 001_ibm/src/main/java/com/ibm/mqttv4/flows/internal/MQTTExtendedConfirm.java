package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * Commits a session's sends and consumes the messages it received: the ids of both follow the
 * ids of the flow, each list as an i32 count (-1 = null) and u16 ids.
 */
public class MQTTExtendedConfirm extends MQTTMessage {
	private int[] sentMessageIds;
	private int[] receivedMessageIds;

	/**
	 * @param sentMsgIds the ids of the sends confirmed; may be null.
	 * @param rcvdMsgIds the ids of the received messages confirmed; may be null.
	 */
	public MQTTExtendedConfirm(int msgId, int sessionId, int[] sentMsgIds, int[] rcvdMsgIds) {
		super(CONFIRM);
		messageID = msgId;
		sessionID = sessionId;
		sentMessageIds = sentMsgIds;
		receivedMessageIds = rcvdMsgIds;
	}

	/**
	 * Parses a received confirm.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no confirm or is cut short.
	 */
	public MQTTExtendedConfirm(MqttPayload packet) throws MQTTException {
		super(CONFIRM);
		parse(packet);
	}

	public int[] getSentMessageIds() {
		return sentMessageIds;
	}

	public int[] getReceivedMessageIds() {
		return receivedMessageIds;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		writeIdList(out, sentMessageIds);
		writeIdList(out, receivedMessageIds);
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		sentMessageIds = readIdList(in);
		receivedMessageIds = readIdList(in);
	}
}
