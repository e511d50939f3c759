package com.ibm.mqttdirect.core;

import com.ibm.mqttdirect.core.utils.Iterator;

import java.util.Vector;

/**
 * A unit of data passed through a stack: a list of headers and a payload from an offset. Each
 * module adds its header in front of those already there, so the last header added is the first
 * on the wire. References are handed out without copying.
 */
public class Packet {
	private Vector headers = new Vector();
	private byte[] payload = null;
	private int offset = 0;

	public void addHeader(byte[] header) {
		headers.insertElementAt(header, 0);
	}

	/**
	 * Iterates the headers (byte[]) outermost first.
	 */
	public Iterator getHeaderRefIterator() {
		final java.util.Iterator it = headers.iterator();
		return new Iterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				return it.next();
			}
		};
	}

	public byte[] getRawPayloadRef() {
		return payload;
	}

	/**
	 * The offset is left as it is.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * The bytes of the payload from the offset on.
	 */
	public int getPayloadSize() {
		return payload == null ? 0 : payload.length - offset;
	}

	/**
	 * The bytes of all headers and the payload.
	 */
	public int getDataSize() {
		int size = getPayloadSize();
		for (int i = 0; i < headers.size(); i++) {
			size += ((byte[]) headers.elementAt(i)).length;
		}
		return size;
	}

	/**
	 * Returns a new array of the headers, outermost first, followed by the payload.
	 */
	public byte[] flattenPacket() {
		byte[] flat = new byte[getDataSize()];
		int pos = 0;
		for (int i = 0; i < headers.size(); i++) {
			byte[] header = (byte[]) headers.elementAt(i);
			System.arraycopy(header, 0, flat, pos, header.length);
			pos += header.length;
		}
		if (payload != null) {
			System.arraycopy(payload, offset, flat, pos, getPayloadSize());
		}
		return flat;
	}
}
