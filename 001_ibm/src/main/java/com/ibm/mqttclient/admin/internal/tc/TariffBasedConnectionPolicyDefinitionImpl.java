/*
 * Holds a tariff-based connection policy: a connection delay, an idle timeout and a maximum
 * connection duration, plus the inherited retry settings. Two presets, one for connect-time
 * charging and one for data charging, each set all five values, and the constructor applies the
 * data preset. Connection frequency is not a separate setting, because its getter and setter read
 * and write the same connectionDelay field.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.TariffBasedConnectionPolicyDefinition;

/**
 * Implementation of {@link TariffBasedConnectionPolicyDefinition}.
 */
public class TariffBasedConnectionPolicyDefinitionImpl	extends ConnectionPolicyDefinitionImpl
	implements TariffBasedConnectionPolicyDefinition 
{

	/**
	 * The connect-time profile keeps the idle timeout and maximum duration at 5, against 30 for
	 * the data profile; both share a retry interval of 60, a delay of 5 and a retry duration of
	 * -2.
	 */
	public static final int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_INTERVAL = 60;
	
	public static final int DEFAULT_CONNECT_TIME_PROFILE_IDLE_TIMEOUT = 5;

	public static final int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_DELAY = 5;

	public static final int DEFAULT_CONNECT_TIME_PROFILE_MAXIMUM_CONNECT_DURATION = 5;

	public static final int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_DURATION = -2;

	public static final int DEFAULT_DATA_PROFILE_CONNECTION_RETRY_INTERVAL = 60;
	
	public static final int DEFAULT_DATA_PROFILE_IDLE_TIMEOUT = 30;

	public static final int DEFAULT_DATA_PROFILE_CONNECTION_DELAY = 5;

	public static final int DEFAULT_DATA_PROFILE_MAXIMUM_CONNECT_DURATION = 30;

	public static final int DEFAULT_DATA_PROFILE_CONNECTION_RETRY_DURATION = -2;

	/**
	 * Zero until the constructor's preset runs; the setters store any int without checks.
	 */
	private int connectionDelay;

	private int idleTimeout;

	private int maxConnectionDuration;

	/**
	 * sets up defaults
	 */
	public TariffBasedConnectionPolicyDefinitionImpl() throws AdminException {

		configureAsChargedOnData();
		
	}

	/**
	 * Configures the connection as being necessary based on the time of connection.
	 */
	public void configureAsChargedOnConnectTime() throws AdminException {

		setConnectionDelay(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_DELAY);
		
		setIdleTimeout(DEFAULT_CONNECT_TIME_PROFILE_IDLE_TIMEOUT);
		
		setConnectionRetryInterval(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_INTERVAL);
		
		setMaximumConnectionDuration(DEFAULT_CONNECT_TIME_PROFILE_MAXIMUM_CONNECT_DURATION);
		
		setConnectionRetryDuration(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_DURATION);
		
	}

	/**
	 * Configures the connection as being necessary based on the amount of data transferred.
	 */
	public void configureAsChargedOnData() throws AdminException {

		setConnectionDelay(DEFAULT_DATA_PROFILE_CONNECTION_DELAY);
		
		setIdleTimeout(DEFAULT_DATA_PROFILE_IDLE_TIMEOUT);
		
		setConnectionRetryInterval(DEFAULT_DATA_PROFILE_CONNECTION_RETRY_INTERVAL);
		
		setMaximumConnectionDuration(DEFAULT_DATA_PROFILE_MAXIMUM_CONNECT_DURATION);
		
		setConnectionRetryDuration(DEFAULT_DATA_PROFILE_CONNECTION_RETRY_DURATION);
		
	}

	/**
	 * Alias for getConnectionDelay, so after setConnectionDelay(15) this returns 15.
	 */
	public int getConnectionFrequency() throws AdminException {
		
		return getConnectionDelay();
	}

	public int getConnectionDelay() throws AdminException {

		return connectionDelay;
	}

	public int getIdleTimeout() throws AdminException {

		return idleTimeout;
	}

	public int getMaximumConnectionDuration() throws AdminException {

		return maxConnectionDuration;
	}

	public void setConnectionDelay(int minutes) throws AdminException {

		this.connectionDelay = minutes;
	}

	/**
	 * Writes connectionDelay through its setter, so a later configure call overwrites a frequency
	 * set here.
	 */
	public void setConnectionFrequency(int minutes) throws AdminException {
		
		setConnectionDelay(minutes);
		
	}

	public void setIdleTimeout(int seconds) throws AdminException {

		this.idleTimeout = seconds;
	}

	public void setMaximumConnectionDuration(int seconds) throws AdminException {

		this.maxConnectionDuration = seconds;
	}
		
}
