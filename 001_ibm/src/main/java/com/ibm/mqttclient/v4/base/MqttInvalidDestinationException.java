package com.ibm.mqttclient.v4.base;

/** Indicates an attempt to connect with a destination which is inactive or invalid. e.g. a mal-formed
* topic name
*/

public class MqttInvalidDestinationException extends MqttException 
{
  /**
   * Each constructor passes its arguments to MqttException unchanged.
   */
  public MqttInvalidDestinationException() {
    super();
  }

  public MqttInvalidDestinationException(String reason) {
    super(reason);
  }

  public MqttInvalidDestinationException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public MqttInvalidDestinationException(Throwable cause) {
    super(cause);
  }
}
