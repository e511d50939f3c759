/*
 * Defines an MqttException subtype for a required stack that could not be found; each of its four
 * constructors passes its arguments straight to the matching superclass constructor.
 */
package com.ibm.mqttclient.v4.base;

/** Indicates the required stack could not be found */

public class MqttStackNotFoundException extends MqttException 
{
  public MqttStackNotFoundException() {
    super();
  }

  public MqttStackNotFoundException(String reason) {
    super(reason);
  }

  public MqttStackNotFoundException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public MqttStackNotFoundException(Throwable cause) {
    super(cause);
  }
}
