package com.ibm.mqttclient.admin;

import com.ibm.mqttclient.admin.internal.MqttBufferedClientAdminFactoryImpl;
import com.ibm.mqttclient.admin.tc.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.CalendarConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.ManualConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.MessageBasedConnectionPolicyDefinition;
import com.ibm.mqttclient.admin.tc.TariffBasedConnectionPolicyDefinition;

import javax.jms.Connection;

/**
 * The entry point used to create an initialise MQTT Administered Objects.  Each
 * administrated object is specific to an MQTT client.  
 */
public interface MqttBufferedClientAdminFactory
{

	/**
	 * Singleton Factory object.
	 */
	public static final MqttBufferedClientAdminFactory INSTANCE = MqttBufferedClientAdminFactoryImpl.newInstance();

	/**
	 * Get the <code>MqttBufferedClientAdmin</code> for a connection.
	 *
	 * @param connection the connection that the administration object will apply to
	 * @return the <code>MqttBufferedClientAdmin</code>.
	 * @throws AdminException Error thrown
	 */
	public MqttBufferedClientAdmin getAdminForConnection(Connection connection) throws AdminException;

	/**
	 * Creates a <code>AlwaysConnectedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>AlwaysConnectedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public AlwaysConnectedConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition() throws AdminException;

	/**
	 * Creates a <code>CalendarConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>CalendarConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public CalendarConnectionPolicyDefinition createCalendarConnectionPolicyDefinition() throws AdminException;

	/**
	 * Creates a <code>ManualConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>ManualConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public ManualConnectionPolicyDefinition createManualConnectionPolicyDefinition() throws AdminException;

	/**
	 * Creates a <code>MessageBasedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>MessageBasedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public MessageBasedConnectionPolicyDefinition createMessageBasedConnectionPolicyDefinition() throws AdminException;

	/**
	 * Creates a <code>TariffBasedConnectionPolicyDefinition</code> object.
	 *
	 * @return The <code>TariffBasedConnectionPolicyDefinition</code> object.
	 * @throws AdminException exception thrown if the method fails.
	 */
	public TariffBasedConnectionPolicyDefinition createTariffBasedConnectionPolicyDefinition() throws AdminException;

}
