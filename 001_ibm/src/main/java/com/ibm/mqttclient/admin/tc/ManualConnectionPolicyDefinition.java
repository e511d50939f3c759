package com.ibm.mqttclient.admin.tc;

/**
 * This class is used to configure a connection policy where the user of the
 * device is responsible for initiating the device management session with the
 * server. Whenever the user wants to initiate device management, the user must
 * request a manual or on-demand connection.
 * <p> 
 * This is the <i>most appropriate</i> connection policy when 
 * factors like expenditure of power or actual cost are not matters of concern,
 * or when the user is content to take on an active role to ensure that the 
 * connection occurs at the appropriate time.
 */
public interface ManualConnectionPolicyDefinition extends
  ConnectionPolicyDefinition {
}
