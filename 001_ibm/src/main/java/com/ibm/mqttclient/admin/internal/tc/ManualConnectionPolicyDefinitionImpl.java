/*
 * Connection policy whose constructor sets the inherited retry interval to 0 and retry duration to
 * -2 through the base setters; it adds no state or methods of its own.
 */
package com.ibm.mqttclient.admin.internal.tc;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.tc.ManualConnectionPolicyDefinition;

/**
 * Implementation of {@link ManualConnectionPolicyDefinition}.
 */
public class ManualConnectionPolicyDefinitionImpl	extends ConnectionPolicyDefinitionImpl 
	implements ManualConnectionPolicyDefinition
{

	private static final int DEFAULT_CONNECTION_RETRY_INTERVAL = 0;
	
	private static final int DEFAULT_CONNECTION_RETRY_DURATION = -2;

	/**
	 * sets up defaults
	 */
	public ManualConnectionPolicyDefinitionImpl() throws AdminException {

		setConnectionRetryInterval(DEFAULT_CONNECTION_RETRY_INTERVAL);
		
		setConnectionRetryDuration(DEFAULT_CONNECTION_RETRY_DURATION);
		
	}

	
}
