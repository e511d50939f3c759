package com.ibm.mqttclient.v4.internal.extended;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;

import java.util.Hashtable;

/**
 * The necessary methods to encapsulate an internal MQTTExtendedSend message implementation.
 */
public class MqttMessageImpl implements MqttMessage {
	/**
	 * Every getter and setter delegates to this wrapped send flow, so changes made here are
	 * changes to the message that is later sent.
	 */
	private MQTTExtendedSend message = null;


	/**
	 * Creates an extended MQTT message implement we can pass around.
	 *
	 * @param sessionId the stack identifier of the session.
	 * @param msgId the stack identifier of the message.
	 * @param destinationName the destination for the message.
	 * @param payload the pre-prepared payload message to send.
	 * @param qos the desired quality of service for publishing.
	 * @param retain the desired retain setting.
	 * @param properties a Hashtable containing user properties to 
	 * associate with the message. These may be null if no properties 
	 * are required.
	 * @exception MqttException if there is an internal problem.
	 */
	public MqttMessageImpl(int sessionId, int msgId, String destinationName, byte[] payload, int qos, boolean retain, Hashtable properties) throws MqttException {

		// Convert the property Hashtable if it is present.

		Hashtable typedProps = null;

		// A null property table becomes an empty one, so the send flow always gets a non-null
		// table of typed attributes.
		if (properties != null) {
			typedProps = MQTTTypedAttributeEncoder.convertToTypedAttributeValues(properties);
		} else {
			typedProps = new Hashtable();
		}

		try {
			// The argument order differs from this constructor's order: qos and retain come before
			// the destination name, and msgId follows it.
			message = new MQTTExtendedSend(sessionId, qos, retain, destinationName, msgId, false, typedProps, payload);
		} catch (MQTTException mqtte) {
			// The internal encoding exception is wrapped so that callers only ever see the
			// client's MqttException type.
			throw new MqttException(mqtte);
		}
	}


	/**
	 * Creates an extended MQTT message implement we can pass around.
	 *
	 * @param message the internal message to wrap.
	 */
	public MqttMessageImpl(MQTTExtendedSend message) {
		this.message = message;
		getProperties();
	}


	/**
	 * Return the internal wrapped MQTTExtendedSend message.
	 * @return the internal wrapped MQTTExtendedSend message.
	 */
	public MQTTExtendedSend getMQTTMessage() {
		return message;
	}


	/**
	 * Returns the destination name.
	 * @return the destination name
	 */
	public String getDestinationName() {
		return message.getDestinationName();
	}


	/**
	 * Returns the type of destination that this message may be sent to:
	 * 0 for a queue, 1 for a topic.
	 *
	 * @return the type of destination that this message may be sent to.
	 */
	public byte getDestinationType() {
		byte destType  = message.getDestinationType();

		// Only 0 is reported as a queue. Any other stored value, for example 2, is reported as 1
		// (topic).
		if (destType == 0) {
			return 0;
		} else {
			return 1;
		}
	}


	/**
	 * Returns the expiry time of the message.
	 * @return the expiry time of the message.
	 */
	public long getExpiry() {
		return message.getExpiry();
	}


	/**
	 * Returns the message type descriptor of the message.
	 * @return the message type descriptor of the message.
	 */
	public byte getMessageType() {
		return message.getMessageTypeDescriptor();
	}


	/**
	 * Returns the message payload.
	 * @return the message payload.
	 */
	public MqttPayload getPayload() {
		return message.getPayload();
	}


	/**
	 * Returns the priority of the message.
	 * 
	 * @return the priority of the message.
	 */
	public byte getPriority() {
		return message.getPriority();
	}


	/**
	 * Returns the message properties. This will be null if there are 
	 * no properties.
	 *
	 * @return the message properties.
	 */
	public Hashtable getProperties() {
		Hashtable properties = null;
		// The header properties are held as typed attributes and are converted back to plain
		// values for the caller.
		Hashtable typedProps = message.getHeaderProperties();

		// The result is null only when the wrapped message has no header table. A message built by
		// the first constructor always has one, even if it is empty.
		if (typedProps != null) {
			properties = MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(typedProps);
		}

		return properties;
	}


	/**
	 * Returns the QoS of the message.
	 * @return the QoS of the message.
	 */
	public int getQoS() {
		return message.getQoS();
	}


	/**
	 * Returns whether the message has been retained.
	 *
	 * @return whether the message has been retained.
	 */
	public boolean isRetained() {
		return message.isRetained();
	}


	/**
	 * Returns whether the message is a duplicate.
	 *
	 * @return whether the message is a duplicate.
	 */
	public boolean isDuplicate() {
		return message.isDuplicate();
	}


	/**
	 * Sets the expiry time of the message.
	 * @param expiry the expiry time of the message.
	 */
	public void setExpiry(long expiry) {
		message.setExpiry(expiry);
	}


	/**
	 * Sets message type descriptor.
	 * @param type the message type descriptor.
	 */
	public void setMessageType(byte type) {
		message.setMessageTypeDescriptor(type);
	}


	/**
	 * Sets priority of the message.
	 * @param priority the priority of the message.
	 */
	public void setPriority(byte priority) {
		message.setPriority(priority);
	}


	/**
	 * Sets the JMS message id as a header property.
	 * @param jmsMsgId the JMS message id as a header property.
	 */
	public void setJMSMessageId(String jmsMsgId) {
		// The property is stored under the attribute's own name. getJMSMessageId reads the same
		// literal key, so the two strings must stay identical.
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSMessageID", jmsMsgId);
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS message id as a header property.
	 * @return the JMS message id as a header property.
	 */
	public String getJMSMessageId() {
		MQTTTypedAttribute attr = message.getHeaderProperty("JMSMessageID");

		if (attr != null) {
			return (String) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
		}

		return null;
	}


	/**
	 * Sets the JMS correlation id as a header property.
	 * @param jmsCorrelId the JMS correlation id as a header property.
	 */
	public void setJMSCorrelationId(String jmsCorrelId) {
		// The key must match the literal used in getJMSCorrelationId.
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSCorrelationID", jmsCorrelId);
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS correlation id as a header property.
	 * @return the JMS correlation id as a header property.
	 */
	public String getJMSCorrelationId() {
		MQTTTypedAttribute attr = message.getHeaderProperty("JMSCorrelationID");

		if (attr != null) {
			return (String) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
		}

		return null;
	}


	/**
	 * Sets the JMS timestamp as a header property.
	 * @param jmsTimestamp the JMS timestamp as a header property.
	 */
	public void setJMSTimestamp(long jmsTimestamp) {
		// The value is boxed because typed attributes are built from objects.
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSTimestamp", new Long(jmsTimestamp));
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS timestamp as a header property.
	 * @return the JMS timestamp as a header property or -1 if there isn't one set.
	 */
	public long getJMSTimestamp() {
		// -1 is returned both when the property is absent and when it converts to null.
		long ts = -1;

		MQTTTypedAttribute attr = message.getHeaderProperty("JMSTimestamp");

		if (attr != null) {
			// The cast assumes the attribute was stored as a Long, as setJMSTimestamp does.
			Long tsl = (Long) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
			if (tsl != null) {
				ts = tsl.longValue();
			}
		}

		return ts;
	}


	/**
	 * Sets the JMS redelivered flag as a header property.
	 * @param jmsRedelivered the JMS redelivered flag as a header property.
	 */
	public void setJMSRedelivered(boolean jmsRedelivered) {
		// The key must match the literal used in getJMSRedelivered.
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSRedelivered", new Boolean(jmsRedelivered));
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS redelivered flag as a header property.
	 * @return the JMS redelivered flag as a header property.
	 */
	public boolean getJMSRedelivered() {
		MQTTTypedAttribute attr = message.getHeaderProperty("JMSRedelivered");

		if (attr != null) {
			Boolean rd = (Boolean) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
			if (rd != null) {
				return rd.booleanValue();
			}
		}

		// An absent or null-valued property reads as not redelivered.
		return false;
	}


	/**
	 * Sets the JMS replyTo as a header property.
	 * @param jmsReplyTo the JMS replyTo as a header property.
	 */
	public void setJMSReplyTo(String jmsReplyTo) {
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSReplyTo", jmsReplyTo);
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS replyTo as a header property.
	 * @return the JMS replyTo as a header property.
	 */
	public String getJMSReplyTo() {
		MQTTTypedAttribute attr = message.getHeaderProperty("JMSReplyTo");

		if (attr != null) {
			return (String) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
		}

		return null;
	}


	/**
	 * Sets the JMS message type name as a header property.
	 * @param jmsType the JMS message type name as a header property.
	 */
	public void setJMSType(String jmsType) {
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMSType", jmsType);
		message.addHeaderProperty(attr.getName(), attr);
	}


	/**
	 * Returns the JMS message type name as a header property.
	 * @return the JMS message type name as a header property.
	 */
	public String getJMSType() {
		MQTTTypedAttribute attr = message.getHeaderProperty("JMSType");

		if (attr != null) {
			return (String) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr);
		}

		return null;
	}


	/**
	 * Sets the destination type of the message.
	 * @param destType the destination type of the message.
	 */
	public void setDestinationType(byte destType) {
		message.setDestinationType(destType);
	}


	/**
	 * Returns whether the message payload has been marked as null.
	 *
	 * @return the message payloadNull field.
	 */
	public boolean isPayloadNull() {
		// A null payload is recorded as a header property, so the flag travels with the headers
		// rather than the payload bytes.
		MQTTTypedAttribute attr = message.getHeaderProperty("JMS_IBM_PAYLOAD_NULL");

		if (attr != null) {
			// The cast assumes a Boolean value, as markPayloadNull stores.
			return ((Boolean) MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(attr)).booleanValue();
		}

		return false;
	}


	/**
	 * Marks the message payload as null in the internal message object.
	 */
	public void markPayloadNull() {
		// There is no call to clear the flag. Once set, isPayloadNull returns true for this
		// message.
		MQTTTypedAttribute attr = MQTTTypedAttributeEncoder.convertToTypedAttributeValue("JMS_IBM_PAYLOAD_NULL", Boolean.TRUE);
		message.addHeaderProperty(attr.getName(), attr);
	}
}
