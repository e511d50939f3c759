package com.ibm.mqttv4.flows.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * What a create and a delete have in common: after the ids, the resource type (1 consumer,
 * 2 temporary consumer, 3 temporary queue, 4 non-transacted session, 5 transacted session,
 * 6 listener, 7 queue browser, 8 producer, 9 temporary topic), a flag byte (bit 0 exclusive,
 * bit 1 destination present) and the destination: type (1 queue, 0 topic), QoS, a flag byte
 * (bit 0 no local), name, message selector and durable subscription.
 */
abstract class MQTTResourceMessage extends MQTTMessage {
	private int resourceType;
	protected boolean exclusive = false;
	private MQTTDestination destination = null;

	protected MQTTResourceMessage(int type) {
		super(type);
	}

	protected MQTTResourceMessage(int type, int msgId, int resourceType) throws MQTTException {
		super(type);
		if (resourceType < 1 || resourceType > 9) {
			throw new MQTTException("Unknown resource type " + resourceType);
		}
		messageID = msgId;
		this.resourceType = resourceType;
	}

	public int getResourceType() {
		return resourceType;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * @return the destination, or null if none was set.
	 */
	public MQTTDestination getDestination() {
		return destination;
	}

	public void setDestination(MQTTDestination destination) {
		this.destination = destination;
	}

	protected void writeVariableHeader(DataOutputStream out) throws IOException, MQTTException {
		super.writeVariableHeader(out);
		out.writeByte(resourceType);
		out.writeByte((exclusive ? 1 : 0) | (destination != null ? 2 : 0));
		if (destination != null) {
			out.writeByte(destination.getDestinationType());
			out.writeByte(destination.getQoS());
			out.writeByte(destination.isNoLocal() ? 1 : 0);
			writeString(out, destination.getName());
			writeString(out, destination.getMessageSelector());
			writeString(out, destination.getDurableSubscription());
		}
	}

	protected void readVariableHeader(DataInputStream in, int flags) throws IOException, MQTTException {
		super.readVariableHeader(in, flags);
		resourceType = in.readUnsignedByte();
		int rflags = in.readUnsignedByte();
		exclusive = (rflags & 1) != 0;
		if ((rflags & 2) != 0) {
			destination = new MQTTDestination();
			destination.setDestinationType(in.readByte());
			destination.setQoS(in.readByte());
			destination.setNoLocal((in.readUnsignedByte() & 1) != 0);
			destination.setName(readString(in));
			destination.setMessageSelector(readString(in));
			destination.setDurableSubscription(readString(in));
		}
	}
}
