package com.ibm.mqttv4.encoding.internal;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts between plain Java property values and typed attributes.
 */
public class MQTTTypedAttributeEncoder {

	/**
	 * Converts a table of name to Java object into a table of name to MQTTTypedAttribute.
	 * @param values the plain values.
	 * @return the typed attributes.
	 */
	public static Hashtable convertToTypedAttributeValues(Hashtable values) {
		Hashtable attrs = new Hashtable();
		Enumeration names = values.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			attrs.put(name, convertToTypedAttributeValue(name, values.get(name)));
		}
		return attrs;
	}

	/**
	 * Converts a table of name to MQTTTypedAttribute into a table of name to Java object.
	 * Attributes whose value is null are left out, as a Hashtable cannot hold them.
	 * @param attrs the typed attributes.
	 * @return the plain values.
	 */
	public static Hashtable convertFromTypedAttributeValues(Hashtable attrs) {
		Hashtable values = new Hashtable();
		Enumeration names = attrs.keys();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			Object value = convertFromTypedAttributeValue((MQTTTypedAttribute) attrs.get(name));
			if (value != null) {
				values.put(name, value);
			}
		}
		return values;
	}

	/**
	 * Types a Java value.
	 * @param name the property name.
	 * @param value a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String,
	 * byte[] or null.
	 * @return the typed attribute.
	 * @throws IllegalArgumentException for a value of any other type.
	 */
	public static MQTTTypedAttribute convertToTypedAttributeValue(String name, Object value) {
		byte type;
		if (value == null) {
			type = MQTTTypedAttribute.NULL;
		} else if (value instanceof Boolean) {
			type = MQTTTypedAttribute.BOOLEAN;
		} else if (value instanceof Byte) {
			type = MQTTTypedAttribute.BYTE;
		} else if (value instanceof Short) {
			type = MQTTTypedAttribute.SHORT;
		} else if (value instanceof Character) {
			type = MQTTTypedAttribute.CHAR;
		} else if (value instanceof Integer) {
			type = MQTTTypedAttribute.INT;
		} else if (value instanceof Long) {
			type = MQTTTypedAttribute.LONG;
		} else if (value instanceof Float) {
			type = MQTTTypedAttribute.FLOAT;
		} else if (value instanceof Double) {
			type = MQTTTypedAttribute.DOUBLE;
		} else if (value instanceof String) {
			type = MQTTTypedAttribute.STRING;
		} else if (value instanceof byte[]) {
			type = MQTTTypedAttribute.BYTES;
		} else {
			throw new IllegalArgumentException("Property " + name + " has an unsupported type: " + value.getClass().getName());
		}
		return new MQTTTypedAttribute(name, type, value);
	}

	/**
	 * @param attr a typed attribute.
	 * @return its Java value, or null for a NULL attribute.
	 */
	public static Object convertFromTypedAttributeValue(MQTTTypedAttribute attr) {
		return attr.getValue();
	}
}
