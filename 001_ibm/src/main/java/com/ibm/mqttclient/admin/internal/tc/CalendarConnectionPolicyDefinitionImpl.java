/*
 * Holds a schedule-driven connection policy: days of week, hours and minutes to connect, plus idle
 * timeout, maximum connection duration, message priority and volume watermarks, and the inherited
 * retry settings. Four presets (hourly, daily, daytime and night) each write all eleven values
 * through the setters, so applying one fully replaces the previous one; the constructor applies
 * the night preset. The day, hour and minute settings are kept as int arrays. Each has a
 * single-value setter that wraps its argument in a one-element array and an array setter that
 * stores the given array as is, and no setter validates its input.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.CalendarConnectionPolicyDefinition;

/**
 * Implementation of {@link CalendarConnectionPolicyDefinition}.
 */
public class CalendarConnectionPolicyDefinitionImpl	extends ConnectionPolicyDefinitionImpl
	implements CalendarConnectionPolicyDefinition 
{
	/**
	 * Hourly preset: connect at minute 0 with -1 for days and hours, an idle timeout of 60 and a
	 * maximum duration of 300, which under the setter's seconds parameter is five minutes; it is
	 * the only preset with a positive idle timeout, the others use -1.
	 */
	private static final int HOURLY_CONNECTION_RETRY_INTERVAL = 60;
	
	private static final int HOURLY_CONNECTION_RETRY_DURATION = 60;
	
	private static final int HOURLY_IDLE_TIMEOUT = 60;
	
	private static final int HOURLY_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	
	private static final int HOURLY_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	
	private static final int HOURLY_MESSAGE_VOLUME_HIGH_WATER_MARK = 10;
	
	private static final int HOURLY_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int HOURLY_CONNECT_DAYS_OF_THE_WEEK = -1;
	
	private static final int HOURLY_CONNECT_HOURS = -1;
	
	private static final int HOURLY_CONNECT_MINUTES = 0;
	
	private static final int HOURLY_MAXIMUM_CONNECT_DURATION = 300;

	/**
	 * Daily preset: hour 0, minute 0, a maximum duration of 3600 (one hour as seconds) and a
	 * volume high watermark of 100, the largest of the four presets.
	 */
	private static final int DAILY_CONNECTION_RETRY_INTERVAL = 60;
	
	private static final int DAILY_CONNECTION_RETRY_DURATION = 60;
	
	private static final int DAILY_IDLE_TIMEOUT = -1;
	
	private static final int DAILY_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	
	private static final int DAILY_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	
	private static final int DAILY_MESSAGE_VOLUME_HIGH_WATER_MARK = 100;
	
	private static final int DAILY_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int DAILY_CONNECT_DAYS_OF_THE_WEEK = -1;
	
	private static final int DAILY_CONNECT_HOURS = 0;
	
	private static final int DAILY_CONNECT_MINUTES = 0;
	
	private static final int DAILY_MAXIMUM_CONNECT_DURATION = 3600;

	/**
	 * Daytime preset: starts at hour 7 with a maximum duration of 43200; read as seconds that is
	 * 12 hours, so the window ends at hour 19, where the night preset starts.
	 */
	private static final int DAYTIME_CONNECTION_RETRY_INTERVAL = 60;
	
	private static final int DAYTIME_CONNECTION_RETRY_DURATION = 60;
	
	private static final int DAYTIME_IDLE_TIMEOUT = -1;
	
	private static final int DAYTIME_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	
	private static final int DAYTIME_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	
	private static final int DAYTIME_MESSAGE_VOLUME_HIGH_WATER_MARK = 50;
	
	private static final int DAYTIME_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int DAYTIME_CONNECT_DAYS_OF_THE_WEEK = -1;
	
	private static final int DAYTIME_CONNECT_HOURS = 7;
	
	private static final int DAYTIME_CONNECT_MINUTES = 0;
	
	private static final int DAYTIME_MAXIMUM_CONNECT_DURATION = 43200;

	/**
	 * Night preset, also the constructor default: hour 19, minute 0, and the same 43200 maximum
	 * duration and volume high watermark of 50 as the daytime preset.
	 */
	private static final int NIGHT_CONNECTION_RETRY_INTERVAL = 60;
	
	private static final int NIGHT_CONNECTION_RETRY_DURATION = 60;
	
	private static final int NIGHT_IDLE_TIMEOUT = -1;
	
	private static final int NIGHT_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	
	private static final int NIGHT_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	
	private static final int NIGHT_MESSAGE_VOLUME_HIGH_WATER_MARK = 50;
	
	private static final int NIGHT_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int NIGHT_CONNECT_DAYS_OF_THE_WEEK = -1;
	
	private static final int NIGHT_CONNECT_HOURS = 19;
	
	private static final int NIGHT_CONNECT_MINUTES = 0;
	
	private static final int NIGHT_MAXIMUM_CONNECT_DURATION = 43200;

	/**
	 * The three schedule arrays are non-null after construction because the night preset fills
	 * each one, but the array setters store any reference given, null included, and the getters
	 * return the stored array itself, so changes a caller makes to it show in this object.
	 */
	private int[] connectDaysOfWeek;

	private int[] connectMinutes;

	private int[] connectHours;
	
	/**
	 * Plain values written by the presets or setters; nothing checks that a low watermark stays
	 * below its high one.
	 */
	private int idleTimeout;

	private int maxConnectionDuration;
	
	private int messagePriorityHighWatermark;
	
	private int messagePriorityLowWatermark;
	
	private int messageVolumeHighWatermark;
	
	private int messageVolumeLowWatermark;

    /**
	 * sets up defaults
	 */
	public CalendarConnectionPolicyDefinitionImpl() throws AdminException {

		// Night is the starting preset; calling another configure method replaces all eleven
		// values at once.
		configureAsNighttime();
		
	}

	/**
	 * Configures the connection as being necessary on a daily basis.
	 */
	public void configureAsDaily() throws AdminException {
		
		// Retry settings go through the inherited base setters, then the calendar fields follow;
		// no value is read back, so the order of these calls carries no dependency.
		setConnectionRetryInterval(DAILY_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(DAILY_CONNECTION_RETRY_DURATION);
		
		setIdleTimeout(DAILY_IDLE_TIMEOUT);
		
		setMessagePriorityHighWatermark(DAILY_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(DAILY_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		setMessageVolumeHighWatermark(DAILY_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(DAILY_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		// Each single-value setter replaces the whole array with one element, so any multi-value
		// schedule set earlier is discarded here.
		setConnectDaysOfWeek(DAILY_CONNECT_DAYS_OF_THE_WEEK);
		
		setConnectHours(DAILY_CONNECT_HOURS);
		
		setConnectMinutes(DAILY_CONNECT_MINUTES);
		
		setMaximumConnectionDuration(DAILY_MAXIMUM_CONNECT_DURATION);
		
	}

	/**
	 * Configures the connection as being necessary on a daytime-only basis.
	 */
	public void configureAsDaytime() throws AdminException {
		
		setConnectionRetryInterval(DAYTIME_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(DAYTIME_CONNECTION_RETRY_DURATION);
		
		setIdleTimeout(DAYTIME_IDLE_TIMEOUT);
		
		setMessagePriorityHighWatermark(DAYTIME_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(DAYTIME_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		setMessageVolumeHighWatermark(DAYTIME_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(DAYTIME_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		setConnectDaysOfWeek(DAYTIME_CONNECT_DAYS_OF_THE_WEEK);
		
		setConnectHours(DAYTIME_CONNECT_HOURS);
		
		setConnectMinutes(DAYTIME_CONNECT_MINUTES);
		
		setMaximumConnectionDuration(DAYTIME_MAXIMUM_CONNECT_DURATION);
		
	}

	/**
	 * Configures the connection as being necessary on an hourly basis.
	 */
	public void configureAsHourly() throws AdminException {
		
		setConnectionRetryInterval(HOURLY_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(HOURLY_CONNECTION_RETRY_DURATION);
		
		setIdleTimeout(HOURLY_IDLE_TIMEOUT);
		
		setMessagePriorityHighWatermark(HOURLY_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(HOURLY_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		setMessageVolumeHighWatermark(HOURLY_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(HOURLY_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		setConnectDaysOfWeek(HOURLY_CONNECT_DAYS_OF_THE_WEEK);
		
		setConnectHours(HOURLY_CONNECT_HOURS);
		
		setConnectMinutes(HOURLY_CONNECT_MINUTES);
		
		setMaximumConnectionDuration(HOURLY_MAXIMUM_CONNECT_DURATION);
		
	}

	/**
	 * Configures the connection as being necessary on a night-time only basis.
	 */
	public void configureAsNighttime() throws AdminException {

		// Same eleven calls as the other presets; only the constants differ.
		setConnectionRetryInterval(NIGHT_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(NIGHT_CONNECTION_RETRY_DURATION);
		
		setIdleTimeout(NIGHT_IDLE_TIMEOUT);
		
		setMessagePriorityHighWatermark(NIGHT_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		
		setMessagePriorityLowWatermark(NIGHT_MESSAGE_PRIORITY_LOW_WATER_MARK);
		
		setMessageVolumeHighWatermark(NIGHT_MESSAGE_VOLUME_HIGH_WATER_MARK);
		
		setMessageVolumeLowWatermark(NIGHT_MESSAGE_VOLUME_LOW_WATER_MARK);
		
		setConnectDaysOfWeek(NIGHT_CONNECT_DAYS_OF_THE_WEEK);
		
		setConnectHours(NIGHT_CONNECT_HOURS);
		
		setConnectMinutes(NIGHT_CONNECT_MINUTES);
		
		setMaximumConnectionDuration(NIGHT_MAXIMUM_CONNECT_DURATION);
		
	}

	public int[] getConnectDaysOfWeek() throws AdminException {

		return connectDaysOfWeek;
	}

	public int[] getConnectHours() throws AdminException {

		return connectHours;
	}

	public int[] getConnectMinutes() throws AdminException {

		return connectMinutes;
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

	/**
	 * Wraps the one value in a new one-element array, so setConnectDaysOfWeek(3) makes the getter
	 * return {3}.
	 */
	public void setConnectDaysOfWeek(int dayOfWeek) throws AdminException {

		this.connectDaysOfWeek = new int[] {dayOfWeek} ;
	}

	/**
	 * Stores the caller's array reference without copying; an empty array leaves a schedule with
	 * no entries.
	 */
	public void setConnectDaysOfWeek(int[] daysOfWeek) throws AdminException {

		this.connectDaysOfWeek = daysOfWeek;
	}

	public void setConnectHours(int hour) throws AdminException {

		this.connectHours = new int[] {hour} ;
	}

	public void setConnectHours(int[] hours) throws AdminException {

		this.connectHours = hours;
	}

	public void setConnectMinutes(int minute) throws AdminException {

		this.connectMinutes = new int[] {minute} ;
	}

	public void setConnectMinutes(int[] minutes) throws AdminException {

		this.connectMinutes = minutes;
	}

	public void setIdleTimeout(int seconds) throws AdminException {

		this.idleTimeout = seconds;
	}

	/**
	 * Overwritten by every preset, so a custom duration must be set after the last configure call.
	 */
	public void setMaximumConnectionDuration(int seconds) throws AdminException {

		this.maxConnectionDuration = seconds;
	}

	/**
	 * Priority watermarks are 5 high and 4 low in all four presets; only the volume marks vary.
	 */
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
