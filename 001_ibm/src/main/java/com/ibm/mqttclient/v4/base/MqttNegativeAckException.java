package com.ibm.mqttclient.v4.base;

/**
 * This class is a sub class of the {@link MqttException} class that is used when a
 * negative ack is received following a send.
 * 
 * @see MqttException
 *  
 */
public class MqttNegativeAckException extends MqttException {

    /**
     * A message failed a validation check done by the JMS client prior to
     * sending it to JMS
     */
    public static final short REASON_CODE_CORRUPTED_MESSAGE =
        1;

    /**
     * A message that was received from JMS is missing a required property
     */
    public static final short REASON_CODE_MISSING_PROPERTY =
        2;

    /**
     * A message that was received from JMS contains an invalid property
     */
    public static final short REASON_CODE_INVALID_PROPERTY =
        3;

    /**
     * A JMS connection failed in the transport layer because either the
     * client or the queue manager was using a mismatched value for the MQTT
     * transport version.
     */
    public static final short REASON_CODE_CONN_BAD_NAME_VERSION =
        200;

    /**
     * A JMS connection was rejected because the begin message contained a
     * client-id that is currently in use (possibly due to a connection that
     * hasn't disappeared yet after a sudden disconnect).
     */
    public static final short REASON_CODE_CONN_BAD_CLIENTID =
        201;

    /**
     * A JMS connection failed, due to failure of queue manager, that
     * potentially may succeed at a later point in time if retried.
     */
    public static final short REASON_CODE_CONN_UNAVAILABLE =
        202;

    /**
     * A JMS connection failed due to failed authentication.
     */
    public static final short REASON_CODE_CONN_FAILED_AUTHENTICATION =
        204;

    /**
     * A JMS send failed because the message destination was not found.
     */
    public static final short REASON_CODE_SEND_BAD_DESTINATION =
        302;

    /**
     * A JMS receive, existing/create durable, or message consumer creation
     * failed because the selector was invalid.
     */
    public static final short REASON_CODE_INVALID_SELECTOR =
        504;
    
    /**
     * A message violates some limitation such as size.
     */
    public static final short REASON_CODE_MESSAGE_TOO_BIG =
        4;

    /**
     * A timeout occured while waiting for a response.
     */
    public static final short REASON_CODE_TIMED_OUT =
        5;
      
    /**
     * An operation was not authorized.
     */
    public static final short REASON_CODE_NOT_AUTHORIZED =
      6;
    
    
    /**
     * Holds one of the REASON_CODE_* values. They come in ranges: 1 to 6 for message and operation
     * errors, the 200s for connection failures, 302 for send and 504 for selector. A value of 0 is
     * used only if no code was given.
     */
    private short reason = 0;
    
    
    /**
     * Constructs an instance of
     * <code>MqttNegativeAckException</code> with the specified reason code
     * and detail message.
     * 
     * 
     * @param reasonCode
     *                the reason code.
     * @param reasonInfo
     *                the detail message.
     */
    public MqttNegativeAckException(short reasonCode, String reasonInfo) {
        super(reasonInfo);
        // Kept separate from the message, so callers can test the code without parsing text.
        this.reason = reasonCode;
    }
    
    /**
     * Returns the reason code
     * 
     * 
     * @return the reason code
     */
    public short getReasonCode() {
        return reason;
    }
    
	/**
	 * Overrides getMessage to append reason code so it's really obvious what type of error it is.
	 */
	public String getMessage() {
        String msg = super.getMessage();
        // With no message the result is just " (Reason code=202)", not the text "null".
        if (msg == null) {
            msg = "";
        }
        // For example, "timeout (Reason code=5)". Throwable.toString and getLocalizedMessage go
        // through getMessage, so they also show the code.
        return new StringBuffer().append(msg).append(" (Reason code=").append(reason).append(")").toString ();
	}
}
