package com.ibm.mqttclient.v4.base;

/** Indicates an attempt to create a connection failed because one was already established
*/

public class MqttAlreadyConnectedException extends MqttException 
{
  /**
   * Like its siblings, each constructor passes its arguments straight through to MqttException.
   */
  public MqttAlreadyConnectedException() {
    super();
  }

  public MqttAlreadyConnectedException(String reason) {
    super(reason);
  }

  public MqttAlreadyConnectedException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public MqttAlreadyConnectedException(Throwable cause) {
    super(cause);
  }
}
