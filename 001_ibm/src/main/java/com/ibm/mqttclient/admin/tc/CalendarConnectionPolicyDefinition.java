package com.ibm.mqttclient.admin.tc;

import com.ibm.mqttclient.admin.AdminException;

/**
 * This class is used to specify when it is acceptable for the device to connect
 * to ease congestion during heavy usage or to avoid the cost of connecting at
 * peak usage times.
 */
public interface CalendarConnectionPolicyDefinition extends
  ConnectionPolicyDefinition {

  
  /**
   * Typical usage for wireless devices:
   * <ul>
   *  <li><code>configureAsDaytime</code> and <code>configureAsNighttime</code> is used when spare capacity in a wireless network usually occurs outside of peak business hours.</li>
   * </ul>
   * Calling this method configures the policy so that the device only connects during the daytime.
   *  <p>
   * See the individual parameter defaults for more details.
   */
  void configureAsDaytime() throws AdminException;

  /**
   * Typical usage for wireless devices:
   * <ul>
   *  <li><code>configureAsDaytime</code> and <code>configureAsNighttime</code> is used when spare capacity in a wireless network usually occurs outside of peak business hours.</li>
   * </ul>
   * <p>
   * Calling this method configures the policy so that the device only connects during the nighttime.
   * <p>
   * See the individual parameter defaults for more details.
   */
  void configureAsNighttime() throws AdminException;

  /**
   * Calling this method configures the policy to connect every hour of every day.
   * <p>
   * See the individual parameter defaults for more details.
   */
  void configureAsHourly() throws AdminException;
  
  /**
   * Calling this method configures the policy to connect every day.
   * <p>
   * See the individual parameter defaults for more details.
   */
  void configureAsDaily() throws AdminException;
  
  /**
   * Connect only on certain minutes of an hour. Defined as an array of integers, each between 0 and 59. <p>
   * 
   * <code>ALL_MINUTES</code> means that the device can use the postponed nature of this connection policy to opportunistically connect on any minute of any hour.<p>
   *   
   */
  int[] getConnectMinutes() throws AdminException;

  /**
   * Connect only on certain hours of the day. Defined as an array of integers, each between 0 and 23.
   * Will not affect manual connections. <p>
   * 
   * <code>ALL_HOURS</code> means that the device can use the postponed nature of this connection policy to opportunistically connect on any hour of any day.
   * 
   */
  int[] getConnectHours() throws AdminException;

  /**
   * Connect only on certain days of the week. Defined as an array of integers, each between 1 and 7 (Sunday = 1, Monday = 2).
   * Will not affect manual connections. <p>
   * 
   * <code>ALL_DAYS</code> means that the device can use the postponed nature of this connection policy to opportunistically connect on any day.
   * 
   */
  int[] getConnectDaysOfWeek() throws AdminException;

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
   * 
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
   * Low-volume counterpart of getMessageVolumeHighWatermark. setMessageVolumeLowWatermark refers
   * here, and the value is passed as a plain int with no sentinel constant of its own.
   */
  int getMessageVolumeLowWatermark() throws AdminException;
  
  /**
   * In seconds.
   * The amount of time before the connection is implicitly broken, if the policy requires the connection to be maintained.
   * This allows the connection to attempt to be re-established.
   * Valid values are: <p>
   * 		CONNECTION_DURATION_NONE = { -1 } <p>
   * 		CONNECTION_DURATION_1_SECOND  = { 1 } <p>
   * 		CONNECTION_DURATION_1_MINUTE  = { 60 } <p>
   * 		CONNECTION_DURATION_1_HOUR  = { 3600 } <p>
   * 		CONNECTION_DURATION_1_DAY  = { 86400 } <p>
   */
  int getMaximumConnectionDuration() throws AdminException;

  /**
   * @see #getConnectMinutes()
   */
  public void setConnectMinutes(int minute) throws AdminException;

  /**
   * @see #getConnectMinutes()
   */
  public void setConnectMinutes(int[] minutes) throws AdminException;
  
  /**
   * Single-hour form of setConnectHours(int[]). The value is 0 to 23, or ALL_HOURS (-1) to allow
   * any hour. Because ALL_HOURS lies outside 0 to 23, it cannot be mistaken for a real hour.
   */
  public void setConnectHours(int hour) throws AdminException;

  /**
   * @see #getConnectHours()
   */
  public void setConnectHours(int[] hours) throws AdminException;

  /**
   * @see #getConnectDaysOfWeek()
   */
  public void setConnectDaysOfWeek(int dayOfWeek) throws AdminException;
  
  /**
   * @see #getConnectDaysOfWeek()
   */
  public void setConnectDaysOfWeek(int[] daysOfWeek) throws AdminException;
  

  /**
   * Value in seconds, using the CONNECTION_DURATION_* constants: -1 for none, 60 for a minute,
   * 3600 for an hour, 86400 for a day. See getMaximumConnectionDuration.
   */
  public void setMaximumConnectionDuration(int duration) throws AdminException;
  
  /**
   * @see #getIdleTimeout()
   */
  public void setIdleTimeout(int timeout) throws AdminException;

  /**
   * Takes MESSAGE_PRIORITY_NO_PRIORITY (-1) or a priority from 0 to 9, as described for
   * getMessagePriorityHighWatermark. For example, 4 requests a connection once data at priority 4
   * or above is pending.
   */
  public void setMessagePriorityHighWatermark(int watermark) throws AdminException;

  /**
   * Takes MESSAGE_PRIORITY_NO_MESSAGES (-2), MESSAGE_PRIORITY_NO_PRIORITY (-1) or 0 to 9. The
   * value -2 is listed only for the low watermark, so the high-watermark setter's documented range
   * excludes it.
   */
  public void setMessagePriorityLowWatermark(int watermark) throws AdminException;

  /**
   * Size in bytes of queued messages at which the client requests a connection. See
   * getMessageVolumeHighWatermark.
   */
  public void setMessageVolumeHighWatermark(int watermark) throws AdminException;

  /**
   * @see #getMessageVolumeLowWatermark()
   */
  public void setMessageVolumeLowWatermark(int watermark) throws AdminException;
}
