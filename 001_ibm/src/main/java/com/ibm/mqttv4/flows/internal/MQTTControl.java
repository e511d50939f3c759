package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * A control code for the connection. Code 1 is sent after a reconnect, once the sessions the
 * server rolled back have been dealt with.
 */
public class MQTTControl extends MQTTMessage {
	private short controlCode;

	public MQTTControl(int msgId, short controlCode) {
		super(CONTROL);
		messageID = msgId;
		this.controlCode = controlCode;
	}

	/**
	 * Parses a received flow.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no control flow or is cut short.
	 */
	public MQTTControl(MqttPayload packet) throws MQTTException {
		super(CONTROL);
		parse(packet);
	}

	public short getControlCode() {
		return controlCode;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeShort(controlCode);
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		controlCode = (short) in.readUnsignedShort();
	}
}
