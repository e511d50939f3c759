package com.ibm.mqttclient.admin.internal;

import com.ibm.micro.internal.tc.TCException;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.MqttBufferedClientAdmin;
import com.ibm.mqttclient.admin.internal.tc.AlwaysConnectedConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.tc.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.CalendarConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.ConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.ManualConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.MessageBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.TariffBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.internal.extended.buffered.MqttBufferedExtendedClientImpl;
import com.ibm.msg.client.commonservices.nls.NLSServices;

/**
 * The class that represents an MQTT Buffered Client Administration Object.
 */
public class MqttBufferedClientAdminImpl implements MqttBufferedClientAdmin
{

	/**
	 * The class name of the MQTT Buffered Client Administration Object.
	 */
	private static final String CLASS_NAME = "com.ibm.mqttclient.admin.internal.MqttBufferedClientAdminImpl";

	/**
	 * Any TCException that was thrown while setting the connection policy
         * before the adminstration object was attached to an instance of a 
         * MqttConnection.
	 */
	private TCException savedTCException = null;

	/**
	 * The method within the MQTT Buffered Client Administration Object
	 * that threw a TCException above that was not attached to an 
	 * instance of a MqttConnection.
	 */
	private String savedMethodName = null;

	/**
	 * The MQTT extended connection client that the MQTT Buffered 
	 * Adminstration Object is processing specific requests for.
	 */
	private MqttBufferedExtendedClientImpl client = null;

	/**
	 * The full TC connection policy object
	 */
	private TCPolicy policy = null;
	
	/**
	 * Protected constructor for MQTT Buffert Client Administration Object.
	 */
	protected MqttBufferedClientAdminImpl()
	{
	}
	
	/**
	 * Only MqttBufferedExtendedClientImpl is accepted; any other MqttBaseClient fails the cast
	 * with ClassCastException.
	 */
	protected MqttBufferedClientAdminImpl(MqttBaseClient client)
	{
		this.client = (MqttBufferedExtendedClientImpl)client;
	}
	
	/**
	 * Sets the current connection policy definition that will apply to
	 * the client
	 *
	 * @param cpd The new connection policy definition.
	 */
	public void setConnectionPolicyDefinition(ConnectionPolicyDefinition cpd)
	{
		// Recorded with a saved TCException so setClient can log the method it came from.
		final String METHOD_NAME = "setConnectionPolicyDefinition";
		
		// Clear out the current policy
		policy = null;
		
		// If we've been given null
		if (cpd == null)
		{
			// Create an AlwaysConnectedConnectionPolicyDefinition
			policy = TCPolicy.createAlwaysConnected(
				AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_INTERVAL,
				AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_DURATION);
		}
		else
		{
			// An AdminException from a definition getter, or a TCException from a TCPolicy
			// factory, leaves the always-connected policy (30, -2) in place. This is the same
			// policy used for a null definition or an unknown type.
			try
			{
				// Create the appropriate TCPolicy instance based on the
				// Connection Policy Definition
				if (cpd instanceof AlwaysConnectedConnectionPolicyDefinition)
				{
					// Create an AlwaysConnectedConnectionPolicyDefinition
					AlwaysConnectedConnectionPolicyDefinition accpd = 
						(AlwaysConnectedConnectionPolicyDefinition)cpd;
					policy = TCPolicy.createAlwaysConnected(
						accpd.getConnectionRetryInterval(),
						accpd.getConnectionRetryDuration());
				}
				else if (cpd instanceof CalendarConnectionPolicyDefinition)
				{
					// Create an CalendarConnectionPolicyDefinition
					CalendarConnectionPolicyDefinition ccpd = 
						(CalendarConnectionPolicyDefinition)cpd;
					policy = TCPolicy.createCalendar(
						ccpd.getConnectionRetryInterval(),
						ccpd.getConnectionRetryDuration(),
						ccpd.getIdleTimeout(),
						ccpd.getMaximumConnectionDuration(),
						ccpd.getMessagePriorityHighWatermark(),
						ccpd.getMessagePriorityLowWatermark(),
						ccpd.getMessageVolumeHighWatermark(),
						ccpd.getMessageVolumeLowWatermark(),
						ccpd.getConnectDaysOfWeek(),
						ccpd.getConnectHours(),
						ccpd.getConnectMinutes());
				}
				else if (cpd instanceof ManualConnectionPolicyDefinition)
				{
					// Create an ManualConnectionPolicyDefinition
					ManualConnectionPolicyDefinition mcpd = 
						(ManualConnectionPolicyDefinition)cpd;
					policy = TCPolicy.createManual(
						mcpd.getConnectionRetryInterval(),
						mcpd.getConnectionRetryDuration());
				}
				else if (cpd instanceof MessageBasedConnectionPolicyDefinition)
				{
					// Create an MessageBasedConnectionPolicyDefinition
					MessageBasedConnectionPolicyDefinition mbcpd = 
						(MessageBasedConnectionPolicyDefinition)cpd;
					policy = TCPolicy.createMessageBased(
						mbcpd.getConnectionRetryInterval(),
						mbcpd.getConnectionRetryDuration(),
						mbcpd.getIdleTimeout(),
						mbcpd.getMaximumConnectionDuration(),
						mbcpd.getMessagePriorityHighWatermark(),
						mbcpd.getMessagePriorityLowWatermark(),
						mbcpd.getMessageVolumeHighWatermark(),
						mbcpd.getMessageVolumeLowWatermark(),
						mbcpd.getConnectionDelay());
				}
				else if (cpd instanceof TariffBasedConnectionPolicyDefinition)
				{
					// Create an TariffBasedConnectionPolicyDefinition
					TariffBasedConnectionPolicyDefinition tbcpd = 
						(TariffBasedConnectionPolicyDefinition)cpd;
					policy = TCPolicy.createTariffBased(
						tbcpd.getConnectionRetryInterval(),
						tbcpd.getConnectionRetryDuration(),
						tbcpd.getIdleTimeout(),
						tbcpd.getMaximumConnectionDuration(),
						tbcpd.getConnectionDelay());
				}
				else
				{
					// Just put an AlwaysConnectedConnectionPolicyDefinition in
					// (this should not happen)
					policy = TCPolicy.createAlwaysConnected(
						AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_INTERVAL,
						AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_DURATION);
				}
			}
			catch (AdminException ae)
			{
				// Fall back to the always connected policy.
				policy = TCPolicy.createAlwaysConnected(
					AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_INTERVAL,
					AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_DURATION);
			}
			catch (TCException tce)
			{
				// If the client is set then log it against the client.
				// If not, then save it until the client is set, then log it.
				if (client != null)
				{
					// Logged straight away when a client is already attached.
					client.logTCException(CLASS_NAME, METHOD_NAME, tce);
				}
				else
				{
					// With no client yet, the exception is kept for setClient to log. A second
					// failure before then replaces the first, so only the latest is logged.
					savedTCException = tce;
					savedMethodName = METHOD_NAME;
				}
				policy = TCPolicy.createAlwaysConnected(
					AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_INTERVAL,
					AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_DURATION);
			}
		}

		// The policy is kept even without a client, so setClient can apply it once the client
		// arrives.
		if (client != null)
		{
			client.setTCPolicy(policy);
		}
	}

	/**
	 * This method assigns an MQTT client to this administration object and
         * logs any previous TC Exception with the client.
	 *
	 * @param client The MQTT client to assign to this administration object.
	 */
	public void setClient(MqttBaseClient client)
	{
		// Assign the client
		this.client = (MqttBufferedExtendedClientImpl)client;
		
		// Has there been some earlier TC Exception, if yes then log it
		if (null != savedTCException)
		{
			// Cleared after logging so a later setClient does not log the same exception again.
			this.client.logTCException(CLASS_NAME, savedMethodName, savedTCException);
			savedTCException = null;
			savedMethodName = null;
		}
		// policy stays null until setConnectionPolicyDefinition has run; until then the client's
		// own policy is left as it is.
		if (policy != null)
		{
			this.client.setTCPolicy(policy);
		}
	}

	/**
	 * Get the free space in the outbound buffer.
	 *
	 * @return free space in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferFreeSpace() throws AdminException
	{
		// Every buffer query and transmit call first requires an attached client. An admin
		// obtained before registerClient throws AdminException here.
		checkState();

		return client.getOutboundBufferFreeSpace();
	}
	
	/**
	 * Get the used space in the outbound buffer.
	 *
	 * @return used space in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferUsedSpace() throws AdminException
	{
		checkState();

		return client.getOutboundBufferUsedSpace();
	}
	
	/**
	 * Get the number of messages in the outbound buffer.
	 *
	 * @return number of messages in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferMessageCount() throws AdminException
	{
		checkState();

		return client.getOutboundBufferMessageCount();
	}

	/**
	 * Transmits messages as determined by the current connection policy.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitAsPolicy() throws AdminException
	{
		checkState();

		try
		{
			client.transmitAsPolicy();
		}
		catch (MqttException me)
		{
			// Wraps the MqttException as the cause of an AdminException carrying a localized
			// message.
			throw new AdminException(NLSServices.getMessage("JMSTT0069"), me);
		}

	}
	
		/**
	 * Transmit all the messages out.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStart() throws AdminException
	{
		checkState();

		try
		{
			client.transmitStart();
		}
		catch (MqttException me)
		{
			// Both transmitStart overloads report failures with the same message key.
			throw new AdminException(NLSServices.getMessage("JMSTT1003"), me);
		}
	}
	/**
	 * Transmit all the messages out.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStart(int retryInterval,int retryDuration, int idleTimeout) throws AdminException
	{
		checkState();

		try
		{
			// Values are passed to the client unchanged; no range check is made here.
			client.transmitStart(retryInterval,retryDuration,idleTimeout);
		}
		catch (MqttException me)
		{
			throw new AdminException(NLSServices.getMessage("JMSTT1003"), me);
		}
	}

	/**
	 * Stop sending messages.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStop() throws AdminException
	{
		checkState();

		try
		{
			client.transmitStop();
		}
		catch (MqttException me)
		{
			throw new AdminException(NLSServices.getMessage("JMSTT1130"), me);
		}
	}

	/**
	 * Check the state of the MQTT Buffered Client Adminstration Object.
         * If the MQTT Buffered Client Adminstration Object is not assigned
         * to a specific MQTT client, then it will throw an administration
         * exception.
         * 
         * @throws AdminException The administration exception.
	 */
	private void checkState() throws AdminException
	{

		// client is set only by the one-argument constructor or by setClient. The no-argument
		// constructor used by getAdmin leaves it null.
		if (client == null)
		{
			throw new AdminException(NLSServices.getMessage("JMSTT0070"));	
		}
	}

}
