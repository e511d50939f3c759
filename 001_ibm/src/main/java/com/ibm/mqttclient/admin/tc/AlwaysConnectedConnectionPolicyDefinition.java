package com.ibm.mqttclient.admin.tc;

/**
 * This class provides the means to configure a device management connection
 * policy based on the principle that the TC device will maintain a permanent
 * connection to the server. The <code>ConnectionPolicyDefinition</code> can be
 * used to define additional features that determine when the connection policy
 * will be used.
 * <p>
 * Typical usage for wireless devices:
 * <ul>
 * <li>Cable connected, as a charging cradle.</li>
 * </ul>
 */
public interface AlwaysConnectedConnectionPolicyDefinition extends
  ConnectionPolicyDefinition {
}
