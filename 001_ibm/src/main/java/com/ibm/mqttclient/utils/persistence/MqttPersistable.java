package com.ibm.mqttclient.utils.persistence;

/**
 * Data that can be put in a {@link MqttClientPersistence}: a header and a payload, each given as
 * an array with an offset and a length. The payload may be absent (null).
 * <p>
 * Data got back from a store has the header and the payload joined in the header array, from
 * index 0, and no payload.
 */
public interface MqttPersistable {

	public byte[] getHeaderBytes() throws MqttPersistenceException;

	public int getHeaderOffset() throws MqttPersistenceException;

	public int getHeaderLength() throws MqttPersistenceException;

	public byte[] getPayloadBytes() throws MqttPersistenceException;

	public int getPayloadOffset() throws MqttPersistenceException;

	public int getPayloadLength() throws MqttPersistenceException;
}
