/*
 * Abstract base holding the retry interval and retry duration shared by the policy subclasses; its
 * getters and setters only read and write the two fields with no range check, and each subclass
 * sets both in its constructor.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.ConnectionPolicyDefinition;

/**
 * Implementation of {@link ConnectionPolicyDefinition}.
 */
public abstract class ConnectionPolicyDefinitionImpl implements ConnectionPolicyDefinition {

	private int connectionRetryDuration;

	private int connectionRetryInterval;

	public int getConnectionRetryDuration() throws AdminException {
		
		return connectionRetryDuration;
	}

	public int getConnectionRetryInterval() throws AdminException {
		
		return connectionRetryInterval;
	}

	public void setConnectionRetryDuration(int minutes) throws AdminException{
		
		this.connectionRetryDuration = minutes;
		
	}
	
	public void setConnectionRetryInterval(int seconds) throws AdminException {
		
		this.connectionRetryInterval = seconds;
		
	}

}
