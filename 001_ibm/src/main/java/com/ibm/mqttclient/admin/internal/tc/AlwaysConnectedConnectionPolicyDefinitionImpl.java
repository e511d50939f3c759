/*
 * Connection policy whose constructor sets the inherited retry interval to 30 and retry duration
 * to -2 through the base setters, stored without checks.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.AlwaysConnectedConnectionPolicyDefinition;

/**
 * Implementation of {@link AlwaysConnectedConnectionPolicyDefinition}.
 */
public class AlwaysConnectedConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl 
	implements AlwaysConnectedConnectionPolicyDefinition 
{

	public static final int DEFAULT_CONNECTION_RETRY_INTERVAL = 30;
	
	public static final int DEFAULT_CONNECTION_RETRY_DURATION = -2;

	/**
	 * sets up defaults
	 */
	public AlwaysConnectedConnectionPolicyDefinitionImpl() throws AdminException {

		// The getters return these public defaults until a caller changes them.
		setConnectionRetryInterval(DEFAULT_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(DEFAULT_CONNECTION_RETRY_DURATION);
		
	}
	
}
