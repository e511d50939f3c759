package com.ibm.mqttclient.v4.base;

/** Indicates one or more specific operations have been called on a closed Mqtt Connection or Mqtt Session.  
*/

public class MqttClosedException extends MqttException 
{
  /**
   * This extends MqttException, so a handler catching MqttException also receives it.
   */
  public MqttClosedException() {
    super();
  }

  public MqttClosedException(String reason) {
    super(reason);
  }

  public MqttClosedException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public MqttClosedException(Throwable cause) {
    super(cause);
  }
}
