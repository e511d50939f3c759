/*
 * Carries a keyed header slice and payload slice for the persistence stores; join copies any
 * MqttPersistable into one fresh array, so a stored entry no longer shares the caller's arrays.
 */
package com.ibm.mqttclient.utils.persistence;

/**
 * The {@link MqttPersistable} of the client and of the stores. The arrays are kept as given.
 */
public class MqttPersistentData implements MqttPersistable {

	/**
	 * The key is not part of MqttPersistable; only getKey exposes it.
	 */
	private String key;
	private byte[] header;
	private int headerOffset;
	private int headerLength;
	private byte[] payload;
	private int payloadOffset;
	private int payloadLength;

	public MqttPersistentData(String key, byte[] header, int headerOffset, int headerLength,
			byte[] payload, int payloadOffset, int payloadLength) {
		this.key = key;
		this.header = header;
		this.headerOffset = headerOffset;
		this.headerLength = headerLength;
		this.payload = payload;
		this.payloadOffset = payloadOffset;
		this.payloadLength = payloadLength;
	}

	/**
	 * @return a copy of the data with the header and the payload joined in the header array.
	 */
	static MqttPersistentData join(String key, MqttPersistable data) throws MqttPersistenceException {
		int headerLength = data.getHeaderLength();
		// A null payload array counts as length 0 whatever getPayloadLength reports, so only the
		// header is copied.
		int payloadLength = (data.getPayloadBytes() == null) ? 0 : data.getPayloadLength();
		// For example, a 4-byte header at offset 2 and a 10-byte payload at offset 0 give a
		// 14-byte array, with the header at 0..3 and the payload at 4..13.
		byte[] all = new byte[headerLength + payloadLength];
		System.arraycopy(data.getHeaderBytes(), data.getHeaderOffset(), all, 0, headerLength);
		if (payloadLength > 0) {
			System.arraycopy(data.getPayloadBytes(), data.getPayloadOffset(), all, headerLength, payloadLength);
		}
		// The result starts at offset 0, has its full length as the header length and has no
		// payload: the shape the stores return.
		return new MqttPersistentData(key, all, 0, all.length, null, 0, 0);
	}

	public String getKey() {
		return key;
	}

	public byte[] getHeaderBytes() {
		return header;
	}

	public int getHeaderOffset() {
		return headerOffset;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public byte[] getPayloadBytes() {
		return payload;
	}

	public int getPayloadOffset() {
		return payloadOffset;
	}

	public int getPayloadLength() {
		return payloadLength;
	}
}
