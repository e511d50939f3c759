/*
 * Defines the integer settings for the connection policy definitions: retry intervals, connection
 * durations and idle timeouts in seconds, retry durations in minutes, plus sentinels for priority
 * watermarks and calendar wildcards. Each time ladder builds its larger values by multiplying the
 * next smaller one, and each negative sentinel lies below all of its positive time values.
 */
package com.ibm.mqttclient.admin.tc;

/**
 *  Constant values used within the Predictive Connectivity Administration.
 */
public interface Constants {
	
	//////////////////////////////////////////////////////// 
	// Connection policy definition specific constants
	
  // Retry intervals, connection durations and idle timeouts are in seconds;
  // retry durations are in minutes.
  
	/**
	 * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
	 */
	public final static int CONNECTION_RETRY_NEVER = -1;
	/**
   * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
   */
	public final static int CONNECTION_RETRY_IMMEDIATELY = 0;
	/**
   * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
   */
	public final static int CONNECTION_RETRY_INTERVAL_1_SECOND = 1;
	/**
   * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
   */
	public final static int CONNECTION_RETRY_INTERVAL_1_MINUTE = 60 * CONNECTION_RETRY_INTERVAL_1_SECOND;
	/**
   * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
   */
	public final static int CONNECTION_RETRY_INTERVAL_1_HOUR = 60 * CONNECTION_RETRY_INTERVAL_1_MINUTE;
	/**
   * See {@link ConnectionPolicyDefinition#getConnectionRetryInterval()}
   */
	public final static int CONNECTION_RETRY_INTERVAL_1_DAY = 24 * CONNECTION_RETRY_INTERVAL_1_HOUR;

	/**
	 * Retry durations count minutes, so 1_DAY works out to 24 * 60 * 1 = 1440, whereas the
	 * seconds-based day constants below come to 24 * 60 * 60 = 86400; the forever sentinel here is
	 * -2, not -1.
	 */
	public final static int CONNECTION_RETRY_DURATION_FOREVER = -2;
	public final static int CONNECTION_RETRY_DURATION_1_MINUTE = 1;
	public final static int CONNECTION_RETRY_DURATION_1_HOUR = 60 * CONNECTION_RETRY_DURATION_1_MINUTE;
	public final static int CONNECTION_RETRY_DURATION_1_DAY = 24 * CONNECTION_RETRY_DURATION_1_HOUR;

  /**
   * Connection durations are in seconds; NONE (-1) is documented for the tariff policy as "do not
   * disconnect".
   */
  public final static int CONNECTION_DURATION_NONE = -1;
  public final static int CONNECTION_DURATION_1_SECOND = 1;
  public final static int CONNECTION_DURATION_1_MINUTE = 60 * CONNECTION_DURATION_1_SECOND;
  public final static int CONNECTION_DURATION_1_HOUR = 60 * CONNECTION_DURATION_1_MINUTE;
  public final static int CONNECTION_DURATION_1_DAY = 24 * CONNECTION_DURATION_1_HOUR;

  /**
   * NEVER (-1) and IMMEDIATELY (0) are separate values, so a timeout of 0 means close at once
   * rather than "unset".
   */
  public final static int IDLE_TIMEOUT_NEVER = -1;
  public final static int IDLE_TIMEOUT_IMMEDIATELY = 0;
  public final static int IDLE_TIMEOUT_1_SECOND = 1;
  public final static int IDLE_TIMEOUT_1_MINUTE = 60 * IDLE_TIMEOUT_1_SECOND;
  public final static int IDLE_TIMEOUT_1_HOUR = 60 * IDLE_TIMEOUT_1_MINUTE;
  public final static int IDLE_TIMEOUT_1_DAY = 24 * IDLE_TIMEOUT_1_HOUR;
  
  /**
   * Both sentinels lie below the valid priority range 0..9; NO_MESSAGES (-2) is documented only
   * for the low priority watermark.
   */
  public final static int MESSAGE_PRIORITY_NO_PRIORITY = -1;
  public final static int MESSAGE_PRIORITY_NO_MESSAGES = -2;
  
  /** 
   * Use with <code>CalendarConnectionPolicyDefinition</code>        
   */
  public final static int ALL_DAYS = -1;
  /**
   * All three wildcards share -1, which lies outside every calendar range (minutes 0-59, hours
   * 0-23, days 1-7), so it cannot be mistaken for a real slot.
   */
  public final static int ALL_HOURS = -1;
  public final static int ALL_MINUTES = -1;
}
