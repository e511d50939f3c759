package com.ibm.mqttv4.encoding.internal;

/**
 * A named value that carries its type across the wire: a header or user property of a send.
 */
public class MQTTTypedAttribute {
	// The type codes, as written on the wire ahead of the value.
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 1;
	public static final byte BYTE = 2;
	public static final byte SHORT = 3;
	public static final byte CHAR = 4;
	public static final byte INT = 5;
	public static final byte LONG = 6;
	public static final byte FLOAT = 7;
	public static final byte DOUBLE = 8;
	public static final byte STRING = 9;
	public static final byte BYTES = 10;

	private String name;
	private byte type;
	private Object value;

	/**
	 * @param name the property name.
	 * @param type one of the type codes above.
	 * @param value the Java object of that type (Boolean, Byte, Short, Character, Integer, Long,
	 * Float, Double, String or byte[]), or null for NULL.
	 */
	public MQTTTypedAttribute(String name, byte type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public byte getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Returns the value widened to a long; for BYTE, SHORT, INT and LONG attributes.
	 * @return the value as a long.
	 */
	public long getLongValue() {
		return ((Number) value).longValue();
	}
}
