package com.ibm.mqttclient.admin;

import com.ibm.mqttclient.admin.tc.ConnectionPolicyDefinition;

/**
 * The interface implemented by all MQTT Buffered Client Administration 
 * objects.
 */
public interface MqttBufferedClientAdmin
{
	/**
	 * Sets the current connection policy definition that will apply to
	 * the client
	 *
	 * @param cpd The new connection policy definition.
	 */
	public void setConnectionPolicyDefinition(ConnectionPolicyDefinition cpd);

	/**
	 * Get the number of messages in the outbound buffer.
	 *
	 * @return number of messages in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferMessageCount() throws AdminException;
	
	/**
	 * Get the used space in the outbound buffer.
	 *
	 * @return used space in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferUsedSpace() throws AdminException;
	
	/**
	 * Get the free space in the outbound buffer.
	 *
	 * @return free space in the buffer.
	 * @throws AdminException Error occurred.
	 */
	public int getOutboundBufferFreeSpace() throws AdminException;

	/**
	 * Send all the messages out.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStart() throws AdminException;

	/**
	 * Send all the messages out using provided retryInterval, 
         * retryDuration and idleTimeout values.
	 *
	 * @param retryInterval The new retryInterval value.
	 * @param retryDuration The new retryDuration value.
	 * @param idleTimeout The new idleTimeout value.
	 * 
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStart(int retryInterval,int retryDuration, int idleTimeout) throws AdminException;

	/**
	 * Stop sending messages.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitStop() throws AdminException;

	/**
	 * Transmits messages as determined by the current connection policy.
	 *
	 * @throws AdminException Error is thrown.
	 */
	public void transmitAsPolicy() throws AdminException;
}
