package com.ibm.mqttdirect.core;

/**
 * Something packets and shutdowns can be dispatched to. "Send" travels down the stack towards
 * the connection, "receive" travels up.
 */
public interface IProtocolHandler {
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException;

	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException;

	public void shutdownSend(IProtocolHandler source, Throwable cause);

	public void shutdownReceive(IProtocolHandler source, Throwable cause);
}
