package com.ibm.mqttclient.admin.internal;

import com.ibm.mqttclient.admin.AdminException;
import com.ibm.mqttclient.admin.MqttBufferedClientAdmin;
import com.ibm.mqttclient.admin.MqttBufferedClientAdminFactory;
import com.ibm.mqttclient.admin.internal.tc.AlwaysConnectedConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.internal.tc.CalendarConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.internal.tc.ManualConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.internal.tc.MessageBasedConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.internal.tc.TariffBasedConnectionPolicyDefinitionImpl;
import com.ibm.mqttclient.admin.tc.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.CalendarConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.ManualConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.MessageBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.TariffBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedExtendedClient;
import com.ibm.msg.client.jms.JmsConnection;

import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * The entry point used to create an initialise MQTT Administered Objects.  Each
 * administrated object is specific to an MQTT client.  
 */
public class MqttBufferedClientAdminFactoryImpl implements MqttBufferedClientAdminFactory
{

	/**
	 * Admin objects keyed by "clientId:key". Both registerClient and getAdminForConnection go
	 * through this map, so a connection and its client share one admin object. Entries are never
	 * removed here.
	 */
	private HashMap adminHandles = new HashMap();

	/**
	 * Creates a new object.
	 */
	private MqttBufferedClientAdminFactoryImpl()
	{
	}	

	/**
	 * Creates a <code>AlwaysConnectedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>AlwaysConnectedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public AlwaysConnectedConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition() throws AdminException
	{
		return new AlwaysConnectedConnectionPolicyDefinitionImpl();
	}

	/**
	 * Creates a <code>CalendarConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>CalendarConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public CalendarConnectionPolicyDefinition createCalendarConnectionPolicyDefinition() throws AdminException
	{
		return new CalendarConnectionPolicyDefinitionImpl();
	}

	/**
	 * Creates a <code>ManualConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>ManualConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public ManualConnectionPolicyDefinition createManualConnectionPolicyDefinition() throws AdminException
	{
		return new ManualConnectionPolicyDefinitionImpl();
	}

	/**
	 * Creates a <code>MessageBasedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>MessageBasedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public MessageBasedConnectionPolicyDefinition createMessageBasedConnectionPolicyDefinition() throws AdminException
	{
		return new MessageBasedConnectionPolicyDefinitionImpl();
	}

	/**
	 * Creates a <code>TariffBasedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>TariffBasedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public TariffBasedConnectionPolicyDefinition createTariffBasedConnectionPolicyDefinition() throws AdminException
	{
		return new TariffBasedConnectionPolicyDefinitionImpl();
	}

	/**
	 * Created lazily by newInstance. The interface's INSTANCE field holds the result.
	 */
	private static MqttBufferedClientAdminFactoryImpl singleton = null;

	/**
	 * Factory Method.
	 *
	 * @return The single instance of the <code>MqttBufferedClientAdminFactoryImpl</code>.
	 */
	public static MqttBufferedClientAdminFactory newInstance()
	{
		if (singleton == null)
			singleton = new MqttBufferedClientAdminFactoryImpl();
		
		return singleton;
	}

	/**
	 * Attaches the client to the admin object for this pair, creating the object if needed. An
	 * admin handed out earlier keeps its identity and any policy it already holds, because
	 * setClient passes that policy on.
	 */
	public MqttBufferedClientAdmin registerClient(String clientId, String key, MqttBufferedExtendedClient client) 
	{
		MqttBufferedClientAdmin admin = getAdmin(clientId, key);
		if (admin == null)
		{
			admin = new MqttBufferedClientAdminImpl(client);
			adminHandles.put(clientId + ":" + key, admin);
		}
		else
		{
			((MqttBufferedClientAdminImpl)admin).setClient(client);
		}
		return admin;
	}

	/**
	 * Get the <code>MqttBufferedClientAdmin</code> for a connection.
	 *
	 * @param connection the connection that the administration object will apply to
	 * @return the <code>MqttBufferedClientAdmin</code>.
	 * @throws AdminException Error thrown
	 */
	public MqttBufferedClientAdmin getAdminForConnection(Connection connection) throws AdminException
	{
		
		String clientId = null;
		String key = null;
		try
		{
			clientId = connection.getClientID();
			// The key must match the one later passed to registerClient, or the lookup lands on a
			// separate admin object with no client. Falls back to the "url" property when
			// "persistenceKey" is unset.
			key = ((JmsConnection)connection).getStringProperty("persistenceKey");
			if (key == null)
			{
				key = ((JmsConnection)connection).getStringProperty("url");
			}
		}
		catch (JMSException jmse)
		{
			// Keeps the JMSException as the cause.
			throw new AdminException(jmse.getLocalizedMessage(), jmse);
		}
		return getAdmin(clientId, key);
	}
	

	/**
	 * Never returns null. An unknown pair gets a new admin with no client, stored so that later
	 * calls and registerClient find the same object.
	 */
	private MqttBufferedClientAdmin getAdmin(String clientId, String key)
	{
		MqttBufferedClientAdmin admin = null;
		// Null parts are concatenated as "null", e.g. clientId "c1" with key null gives "c1:null".
		String lookup = clientId + ":" + key;
		if (adminHandles.containsKey(lookup))
		{
			admin = (MqttBufferedClientAdmin)adminHandles.get(lookup);
		}
		else
		{
			admin = new MqttBufferedClientAdminImpl();
			adminHandles.put(lookup, admin);
		}

		return admin;
	}


}
