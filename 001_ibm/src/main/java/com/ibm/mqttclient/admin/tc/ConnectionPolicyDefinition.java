package com.ibm.mqttclient.admin.tc;

import com.ibm.mqttclient.admin.AdminException;

/**
 * Base of every connection policy definition type. The retry interval is in seconds but the retry
 * duration is in minutes, so 60 means one minute for the interval and one hour for the duration.
 */
public interface ConnectionPolicyDefinition {
	
	/**
	 * In seconds.
	 * The interval between attempts to establish the connection, if the policy requires the connection to be maintained.
	 * This interval is not used if <code>CONNECTION_RETRY_NEVER</code> is specified.
	 * Valid values are: <p>
	 * 		CONNECTION RETRY <p> 
	 * 		CONNECTION_RETRY_NEVER = { -1 } <p>
	 * 			Never retry a lost connection. <p>
	 * 		CONNECTION_RETRY_IMMEDIATELY  = { 0 } <p>
	 * 			Retry as soon as the connection is lost. <p>
	 * 		CONNECTION_RETRY_INTERVAL_1_SECOND  = { 1 } <p>
	 * 			Retry every 1 second. <p>
	 * 		CONNECTION_RETRY_INTERVAL_1_MINUTE  = { 60 } <p>
	 * 			Retry every minute.<p>
	 * 		CONNECTION_RETRY_INTERVAL_1_HOUR  = { 3600 } <p>
	 * 			Retry every hour.<p>
	 * 		CONNECTION_RETRY_INTERVAL_1_DAY  = { 86400 } <p>
	 * 			Retry every day<p>
	 */
	int getConnectionRetryInterval() throws AdminException;
	
	/**
	 * Value in seconds, from the CONNECTION_RETRY_* constants. -1 means never retry and 0 means
	 * retry at once.
	 */
	public void setConnectionRetryInterval(int retryInterval) throws AdminException;

	/**
	 * In minutes.
	 * 
	 * 
	 * If the connection was lost due to an error condition, retries should be attempted
	 * for this duration before giving up.
	 * Valid values are: <p>
	 * 		CONNECTION RETRY DURATION <p> 
	 * 		CONNECTION_RETRY_DURATION_FOREVER = { -2 } <p>
	 * 			Never discontinue retries for a lost connection. <p>
	 * 		CONNECTION_RETRY_DURATION_1_MINUTE  = { 1 } <p>
	 * 			Retry for 1 minute.<p>
	 * 		CONNECTION_RETRY_DURATION_1_HOUR  = { 60 } <p>
	 * 			Retry for an hour.<p>
	 * 		CONNECTION_RETRY_DURATION_1_DAY  = { 1440 } <p>
	 * 			Retry for a day.<p>
	 */
	int getConnectionRetryDuration() throws AdminException;
	
	/**
	 * Value in minutes, not seconds. -2 (CONNECTION_RETRY_DURATION_FOREVER) means retries never
	 * stop, and 1440 is one day.
	 */
	public void setConnectionRetryDuration(int retryDuration) throws AdminException;
}
