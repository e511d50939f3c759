/*
 * Holds the settings of a message-driven connection policy: message priority and volume
 * watermarks, a connection delay, an idle timeout and a maximum connection duration, alongside the
 * inherited retry settings. The two presets, high-priority and priority-and-volume, each write all
 * nine values through the setters, so switching presets leaves nothing from the previous one. The
 * constructor applies the priority-and-volume preset. In both presets the maximum duration is
 * copied from the idle timeout after that timeout is set, which fixes the order of those two
 * calls.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.MessageBasedConnectionPolicyDefinition;

/**
 * Implementation of {@link MessageBasedConnectionPolicyDefinition}.
 */
public class MessageBasedConnectionPolicyDefinitionImpl	extends ConnectionPolicyDefinitionImpl
	implements MessageBasedConnectionPolicyDefinition 
{

	private static final int H_P_MESSAGE_PRIORITY_HIGH_WATER_MARK = 9;

	private static final int H_P_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;

	private static final int H_P_MESSAGE_VOLUME_HIGH_WATER_MARK = 0;

	private static final int H_P_MESSAGE_VOLUME_LOW_WATER_MARK = 0;

	private static final int H_P_IDLE_TIMEOUT = 30;
	
	private static final int H_P_CONNECTION_RETRY_INTERVAL = 30;
	
	private static final int H_P_CONNECTION_RETRY_DURATION = 3600;
	
	/**
	 * Seven days in minutes, the unit named by the setConnectionDelay parameter: 7*24*60 = 10080.
	 */
	private static final int H_P_CONNECTION_DELAY = 7*24*60;
	
	private static final int P_V_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;

	private static final int P_V_MESSAGE_PRIORITY_LOW_WATER_MARK = -2;

	private static final int P_V_MESSAGE_VOLUME_HIGH_WATER_MARK = 10;

	private static final int P_V_MESSAGE_VOLUME_LOW_WATER_MARK = 0;

	private static final int P_V_IDLE_TIMEOUT = 30;
	
	private static final int P_V_CONNECTION_RETRY_INTERVAL = 60;
	
	private static final int P_V_CONNECTION_RETRY_DURATION = 300;
	
	private static final int P_V_CONNECTION_DELAY = 60;
	
	/**
	 * These fields start at zero, and the constructor's preset fills each one; the setters store
	 * values without range checks.
	 */
	private int connectionDelay;

	private int idleTimeout;

	private int maxConnectionDuration;
	
	private int messagePriorityHighWatermark;
	
	private int messagePriorityLowWatermark;
	
	private int messageVolumeHighWatermark;
	
	private int messageVolumeLowWatermark;
	
	/**
	 * sets up defaults
	 */
	public MessageBasedConnectionPolicyDefinitionImpl() throws AdminException {

		configureAsPriorityAndVolume();
		
	}

	/**
	 * Configures the connection as being necessary for high priority messages only.
	 */
	public void configureAsHighPriority() throws AdminException {

		setMessagePriorityHighWatermark(H_P_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(H_P_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		// Both volume watermarks are 0 in this preset, unlike the priority-and-volume preset's
		// high mark of 10.
		setMessageVolumeHighWatermark(H_P_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(H_P_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		setConnectionDelay(H_P_CONNECTION_DELAY);
		
		setConnectionRetryInterval(H_P_CONNECTION_RETRY_INTERVAL);
		
		setIdleTimeout(H_P_IDLE_TIMEOUT);
		
		// Must follow setIdleTimeout, because the maximum duration is read back from the idle
		// timeout, making both 30 here; moved earlier, it would copy whatever the previous preset
		// left.
		setMaximumConnectionDuration(getIdleTimeout());
		
		setConnectionRetryDuration(H_P_CONNECTION_RETRY_DURATION);
		
	}

	/**
	 * Configures the connection as being necessary on a variable priority and volume basis.
	 */
	public void configureAsPriorityAndVolume() throws AdminException {

		setMessagePriorityHighWatermark(P_V_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(P_V_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		setMessageVolumeHighWatermark(P_V_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(P_V_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		setConnectionRetryInterval(P_V_CONNECTION_RETRY_INTERVAL);
		
		setConnectionDelay(P_V_CONNECTION_DELAY);
		
		setIdleTimeout(P_V_IDLE_TIMEOUT);
		
		// Same ordering rule; on a fresh object idleTimeout is still 0 before this preset runs, so
		// calling this line first would store 0 instead of 30.
		setMaximumConnectionDuration(getIdleTimeout());
		
		setConnectionRetryDuration(P_V_CONNECTION_RETRY_DURATION);
		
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

	public int getMessagePriorityHighWatermark() throws AdminException {

		return messagePriorityHighWatermark;
	}

	public int getMessagePriorityLowWatermark() throws AdminException {

		return messagePriorityLowWatermark;
	}

	public int getMessageVolumeHighWatermark() throws AdminException {

		return messageVolumeHighWatermark;
	}

	public int getMessageVolumeLowWatermark() throws AdminException {

		return messageVolumeLowWatermark;
	}

	public void setConnectionDelay(int minutes) throws AdminException {

		this.connectionDelay = minutes;
	}

	public void setIdleTimeout(int seconds) throws AdminException {

		this.idleTimeout = seconds;
	}

	/**
	 * Setting this directly after a preset overrides the copied idle timeout until the next preset
	 * call resets it.
	 */
	public void setMaximumConnectionDuration(int seconds) throws AdminException {

		this.maxConnectionDuration = seconds;
	}

	public void setMessagePriorityHighWatermark(int highWatermark) throws AdminException {

		this.messagePriorityHighWatermark = highWatermark;
	}

	public void setMessagePriorityLowWatermark(int lowWatermark) throws AdminException {

		this.messagePriorityLowWatermark = lowWatermark;
	}

	public void setMessageVolumeHighWatermark(int highWatermark) throws AdminException {

		this.messageVolumeHighWatermark = highWatermark;
	}

	public void setMessageVolumeLowWatermark(int lowWatermark) throws AdminException {

		this.messageVolumeLowWatermark = lowWatermark;
	}
	
}
