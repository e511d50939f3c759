package com.ibm.mqttdirect.core.utils;

import com.ibm.mqttdirect.core.Packet;

/**
 * The simple framing: a 4-byte length, most significant byte first, in front of each packet. The
 * length does not count the 4 bytes themselves.
 */
public final class SimpleHeaderUtils {
	private SimpleHeaderUtils() {
	}

	/**
	 * The length header for the packet as it is, before the header is added to it.
	 */
	public static byte[] getHeaderForPacket(Packet packet) {
		int length = packet.getDataSize();
		return new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
	}

	public static int getDataLengthFromHeader(byte[] header) {
		return ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
	}
}
