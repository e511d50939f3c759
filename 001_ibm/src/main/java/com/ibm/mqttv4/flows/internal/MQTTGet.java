package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

/**
 * Asks the server for messages for a consumer (a get) or for copies of them (a browse). After
 * the ids come a flag byte (bit 0 all, bit 1 copy), the number of messages to retrieve, the
 * retrieve offset and the timeout in milliseconds.
 */
public class MQTTGet extends MQTTMessage {
	private MQTTGetContext context;

	/**
	 * @param resourceId the consumer id.
	 */
	public MQTTGet(int msgId, int resourceId, int sessionId, MQTTGetContext context) {
		super(GET);
		messageID = msgId;
		resourceID = resourceId;
		sessionID = sessionId;
		this.context = context;
	}

	/**
	 * Parses a received get.
	 * @param packet the packet, its offset at the fixed header; left at the end of the packet.
	 * @throws MQTTException if the packet is no get or is cut short.
	 */
	public MQTTGet(MqttPayload packet) throws MQTTException {
		super(GET);
		parse(packet);
	}

	/**
	 * @return the live context; changes to it are sent with the next encoding.
	 */
	public MQTTGetContext getContext() {
		return context;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeByte((context.isAll() ? 1 : 0) | (context.isCopy() ? 2 : 0));
		out.writeInt(context.getMessagesToRetrieve());
		out.writeInt(context.getRetrieveOffset());
		out.writeLong(context.getTimeout());
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		int gflags = in.readUnsignedByte();
		context = new MQTTGetContext();
		context.setAll((gflags & 1) != 0);
		context.setCopy((gflags & 2) != 0);
		context.setMessagesToRetrieve(in.readInt());
		context.setRetrieveOffset(in.readInt());
		context.setTimeout(in.readLong());
	}
}
