/*
 * Describes one buffered outbound message: its MQTT message and persistable form, key, size,
 * priority, expiry, timestamp and session ID. It has settable in-flight and confirmed flags, a
 * short index and a timeout, and boolean tests for persistability and for whether it is a send or
 * a get.
 */
package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.utils.persistence.MqttPersistable;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

public interface MqttBufferedMessage
{
   public MQTTMessage getMQTTMessage()throws MqttException;
   public int getKey();
   public MqttPersistable getPersistentData()throws MqttException;
   public int  getSize();
   public void setInFlight(boolean inFlight);
   public boolean isInFlight();
   public void setConfirmed(boolean confirmed);
   public boolean isConfirmed();
   public boolean isPersistable();
   public boolean isSend();
   public boolean isGet();
   public long getTimestamp();
   public short getIndex();
   public void setIndex(short index);
   public int getPriority();
   public long getExpiry();
   public long getTimeout();
   public void setTimeout(long newTimeout);
   public int getSessionID();
}
