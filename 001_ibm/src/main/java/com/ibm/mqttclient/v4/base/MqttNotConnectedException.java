package com.ibm.mqttclient.v4.base;

/** Indicates an operation failed because a pre-requisite active MqttConn did not exist
*/

public class MqttNotConnectedException extends MqttException 
{
  /**
   * Each constructor passes its arguments to MqttException unchanged.
   */
  public MqttNotConnectedException() {
    super();
  }

  public MqttNotConnectedException(String reason) {
    super(reason);
  }

  public MqttNotConnectedException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public MqttNotConnectedException(Throwable cause) {
    super(cause);
  }
}
