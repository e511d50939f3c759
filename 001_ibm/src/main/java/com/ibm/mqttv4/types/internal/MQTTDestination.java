package com.ibm.mqttv4.types.internal;

/**
 * The destination of a consumer, browser or producer, or the durable subscription to remove.
 */
public class MQTTDestination {
	// 1 = queue, 0 = topic.
	private byte destinationType = 0;
	private String name = null;
	private String messageSelector = null;
	private boolean noLocal = false;
	private byte qos = 0;
	private String durableSubscription = null;

	/**
	 * @return 1 for a queue, 0 for a topic.
	 */
	public byte getDestinationType() {
		return destinationType;
	}

	/**
	 * @param destinationType 1 for a queue, 0 for a topic.
	 */
	public void setDestinationType(byte destinationType) {
		this.destinationType = destinationType;
	}

	/**
	 * @return the destination name; null when the server is to make a temporary one.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessageSelector() {
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}

	/**
	 * @return whether messages published on this connection are withheld from the consumer.
	 */
	public boolean isNoLocal() {
		return noLocal;
	}

	public void setNoLocal(boolean noLocal) {
		this.noLocal = noLocal;
	}

	public byte getQoS() {
		return qos;
	}

	public void setQoS(byte qos) {
		this.qos = qos;
	}

	/**
	 * @return the durable subscription name, or null for a non-durable consumer.
	 */
	public String getDurableSubscription() {
		return durableSubscription;
	}

	public void setDurableSubscription(String durableSubscription) {
		this.durableSubscription = durableSubscription;
	}
}
