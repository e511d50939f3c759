package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.mqttclient.v4.extended.MqttNonTransactedSession;

/**
 * A session that counts its messages that are not yet transmitted or not yet confirmed.
 * messageSent() reports each one that completes, and isDeletable() reports whether the session is
 * awaiting deletion.
 */
public interface MqttBufferedNonTransactedSession extends MqttNonTransactedSession
{
   /**
    *  Get the number of messages that are yet to be transmitted or have
    *  not yet received delivery confirmation.
    */
   public int getOutstandingMessageCount();

   /**
    *  Called when a message has been transmitted or delivery
    *  confirmation has been received.
    */
   public void messageSent();

   /**
    *  Returns true if this session is awaiting deletion.
    */
   public boolean isDeletable();

   /**
    *  Called by the client when a consumer is closed on this session.
    */
   public void consumerClosed(int consumerId);

   /**
    *  Called by the client when a producer is closed on this session.
    */
   public void producerClosed(int producerId);

}
