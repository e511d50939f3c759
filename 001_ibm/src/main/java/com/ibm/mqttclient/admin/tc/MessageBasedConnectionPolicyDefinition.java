package com.ibm.mqttclient.admin.tc;

import com.ibm.mqttclient.admin.AdminException;

/**
 * This class is used to specify that a device connects based on the arrival
 * of messages to that device.
 * <p>
 * Typical usage for wireless devices:
 * <ul>
 *  <li>Limiting connections when network congestion prohibits more connections</li>
 *  <li>Millions of connected devices all connecting and using the network at the same time would create too much congestion.</li>
 *  <li>Prioritizing connections in industries with a mix of high and low profile connections (e.g. public safety agencies) </li>
 * </ul>
 */
public interface MessageBasedConnectionPolicyDefinition extends
  ConnectionPolicyDefinition {
  
	/**
	 * Configures the policy for high priority messaging.
	 */
	void configureAsHighPriority() throws AdminException;
	
	/**
	 * Configures the policy to connect based on message priority and volume.
	 */
	void configureAsPriorityAndVolume() throws AdminException;
	
	/**
	 * In seconds.
	 */
	int getConnectionDelay() throws AdminException;

	
  /**
   * In seconds.
   * Specifies when an established connection that is not being used should be closed rather than just leaving it idle until the next connection becomes valid according to the policy criteria.
   * Valid values are: <p>
   * 		IDLE_TIMEOUT_NEVER = { -1 } <p>
   * 			Never timeout a connection, let it be idle until we can disconnect it anyway at the next interval change. <p>
   * 		IDLE_TIMEOUT_IMMEDIATELY  = { 0 } <p>
   * 			Timeout as soon as the connection becomes idle. <p>
   * 		IDLE_TIMEOUT_1_SECOND  = { 1 } <p>
   * 			1 second. <p>
   * 		IDLE_TIMEOUT_1_MINUTE  = { 60 } <p>
   * 			1 minute.<p>
   * 		IDLE_TIMEOUT_1_HOUR  = { 3600 } <p>
   * 			1 hour.<p>
   * 		IDLE_TIMEOUT_1_DAY  = { 86400 } <p>
   * 			1 day<p>
   */
	int getIdleTimeout() throws AdminException;

	/**
	 * High volume limit priority watermark. Provides the means for the administrator to specify that if a message rate equal to
	 * or larger than the specified value is pending in the client queue then the client requests to be connected.
	 * Valid values are:
	 * 		MESSAGE_PRIORITY_NO_PRIORITY = -1 (will usually only do volume)
	 * 		0..9 (0=lowest, 9=highest). For example, selecting 4 (medium priority), makes the
	 * 		client request to be connected if it wants to use at least 4 priority worth of data.       
	 */ 
	int getMessagePriorityHighWatermark() throws AdminException;
	
	/**
	 * Low volume limit priority watermark. Provides the means for the administrator to ensure that we kept the connection up for
	 * a long enough period of time. The message volume of messages arriving on the device is calculated against the low volume priority
	 * watermark which specifies the volume of messages that must be sent before the connection is closed (but when a connection is open already, and some messages it wants to send are being received, it
   	 * may remain open for as long as there are messages at or above this value). <p>
	 * Valid values are:<p>
	 * 		MESSAGE_PRIORITY_NO_MESSAGES = -2 (Only close the connection when there are no messages)<p>
	 * 		MESSAGE_PRIORITY_NO_PRIORITY = -1 (will usually only do volume)<p>
	 * 		0..9 (0=lowest, 9=highest). For example, selecting 4 (medium priority), makes the
	 * client request to be connected if it wants to use at least 4 priority worth of data.<p>     
	 */ 
	int getMessagePriorityLowWatermark() throws AdminException;
	
	/**
	 * Message based high volume limit high watermark. Provides the means for the administrator to specify whether the size (in
	 * bytes) of messages in the client queue has reached a level at which the client requests to be connected.
	 */ 
	int getMessageVolumeHighWatermark() throws AdminException;	


	/**
	 * Message based Low volume limit low watermark. Provides the means for the administrator to define the number of
	 * bytes (within specified time span) to be transmitted until the connection can be closed.
	 */
	int getMessageVolumeLowWatermark() throws AdminException;
	
	/**
	 * In seconds. The amount of time before the connection is implicitly broken, if the policy requires the connection 
	 * to be maintained. This allows the connection to attempt to be re-established. <p>
	 * Valid values are: <p>
	 * 		CONNECTION_DURATION_NONE = { -1 } <p>
	 * 		CONNECTION_DURATION_1_SECOND  = { 1 } <p>
	 * 		CONNECTION_DURATION_1_MINUTE  = { 60 } <p>
	 * 		CONNECTION_DURATION_1_HOUR  = { 3600 } <p>
	 * 		CONNECTION_DURATION_1_DAY  = { 86400 } <p>
	 */
	int getMaximumConnectionDuration() throws AdminException;

	/**
	 * Value in seconds. See getConnectionDelay.
	 */
	void setConnectionDelay(int delay) throws AdminException;

	/**
	 * Value in seconds, using the CONNECTION_DURATION_* constants. -1 means none, and 3600 is one
	 * hour.
	 */
	void setMaximumConnectionDuration(int duration) throws AdminException;

	/**
	 * @see #getIdleTimeout()
	 */
	void setIdleTimeout(int timeout) throws AdminException;

	/**
	 * Takes -1 (MESSAGE_PRIORITY_NO_PRIORITY) or a priority from 0 (lowest) to 9 (highest). With
	 * 4, pending data at priority 4 or above makes the client ask to connect.
	 */
	void setMessagePriorityHighWatermark(int watermark)
			throws AdminException;

	/**
	 * Also accepts -2 (MESSAGE_PRIORITY_NO_MESSAGES), which closes the connection only when no
	 * messages remain. It otherwise takes -1 or 0 to 9, like the high watermark.
	 */
	void setMessagePriorityLowWatermark(int watermark)
			throws AdminException;

	/**
	 * Size in bytes of queued messages at which the client requests a connection.
	 */
	void setMessageVolumeHighWatermark(int watermark)
			throws AdminException;

	/**
	 * Number of bytes to be transmitted before the connection can be closed. See
	 * getMessageVolumeLowWatermark.
	 */
	void setMessageVolumeLowWatermark(int watermark)
			throws AdminException;
}
