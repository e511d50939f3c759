package com.ibm.mqttdirect.core.utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the MQTT fixed header: one type byte followed by the remaining length, 7 bits a byte,
 * least significant first, the top bit set on every byte but the last.
 */
public final class MQTTHeaderUtil {
	private MQTTHeaderUtil() {
	}

	/**
	 * A fixed header as read: its bytes, how many there are, and the remaining length they encode.
	 */
	public static class MQTTHdr {
		public byte[] header = new byte[6];
		public int headerLength;
		public int remainingLength;
	}

	/**
	 * Blocks until a whole header is read. At most 5 length bytes are read, so a header whose
	 * fifth length byte still has the top bit set comes back with headerLength 6.
	 */
	public static MQTTHdr getHeader(DataInputStream in) throws IOException {
		MQTTHdr hdr = new MQTTHdr();
		hdr.header[0] = in.readByte();
		int i = 1;
		int value = 0;
		int multiplier = 1;
		byte b;
		do {
			b = in.readByte();
			hdr.header[i++] = b;
			value += (b & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((b & 0x80) != 0 && i < 6);
		hdr.headerLength = i;
		hdr.remainingLength = value;
		return hdr;
	}
}
