package com.ibm.mqttclient.admin.tc;

import com.ibm.mqttclient.admin.AdminException;

/**
 * This class is used to configure a connection policy based on tariff charges
 * for network usage.
 */
public interface TariffBasedConnectionPolicyDefinition extends
  ConnectionPolicyDefinition {
	  
  /**
   * In seconds.
   * Valid values are: <p>
   * 		CONNECTION_DURATION_NONE (-1, do not disconnect) <p>
   * 		CONNECTION_DURATION_1_SECOND (1)<p>
   * 		CONNECTION_DURATION_1_MINUTE <p>
   * 		CONNECTION_DURATION_1_HOUR <p>
   * 		CONNECTION_DURATION_1_DAY <p>
   */  
	int getMaximumConnectionDuration() throws AdminException;

  /**
   * In seconds.
   * If the connection was lost, a new connection will not be attempted to be re-established until
   * at least the configured time period has passed.
   * Valid values are: <p>
   * 		CONNECTION RETRY <p> 
   * 		CONNECTION_RETRY_NEVER = { -1 } <p>
   * 			Never retry a lost connection. <p>
   * 		CONNECTION_RETRY_IMMEDIATELY  = { 0 } <p>
   * 			Retry as soon as the connection is lost. <p>
   * 		CONNECTION_RETRY_INTERVAL_1_SECOND  = { 1 } <p>
   * 			Retry every 1 second. <p>
   * 		CONNECTION_RETRY_INTERVAL_1_MINUTE  = { 60 } <p>
   * 			Retry at most once per minute.<p>
   */
	int getConnectionDelay() throws AdminException;

  /**
   * When connections are being used that are charged on connection time, the charges
   * will be made each period of time specified here.
   */	
	int getConnectionFrequency() throws AdminException;
  
  /**
   * Value in seconds, using the IDLE_TIMEOUT_* values: -1 never, 0 at once, 60 a minute, 3600 an
   * hour, 86400 a day.
   */
  int getIdleTimeout() throws AdminException;

  /**
   * Preset for networks that charge by connection time. It relates to getConnectionFrequency, the
   * charging period.
   */
  public void configureAsChargedOnConnectTime() throws AdminException;

  /**
   * Preset for networks that charge by data sent rather than by connection time.
   */
  public void configureAsChargedOnData() throws AdminException;
  
  /**
   * @see #getConnectionFrequency()
   */
	public void setConnectionFrequency(int frequency) throws AdminException;

	/**
	 * Value in seconds, from the CONNECTION_RETRY_* constants. -1 means never reconnect and 60
	 * means at most once a minute.
	 */
	public void setConnectionDelay(int delay) throws AdminException;

	/**
	 * Value in seconds. -1 (CONNECTION_DURATION_NONE) means do not disconnect.
	 */
	public void setMaximumConnectionDuration(int duration) throws AdminException;

	/**
	 * Value in seconds. -1 never times out and 0 times out as soon as the connection is idle.
	 */
	public void setIdleTimeout(int timeout) throws AdminException;

  
}
