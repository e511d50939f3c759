/*
 * Wraps a message destination as a producer that stamps its id on each message and hands the
 * message to a buffered non-transacted session, counting messages the session has taken but not
 * yet reported through messageSent. Once close marks it closed, isDeletable becomes true only
 * after that count falls back to zero. The producer on the underlying session is built later, by
 * createProducer or setRealProducer, from the queue name, destination type, qos and exclusive-put
 * flag kept here.
 */
package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.v4.base.MqttClosedException;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNegativeAckException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.Trace;
import com.ibm.mqttclient.v4.extended.MqttMessage;
import com.ibm.mqttclient.v4.extended.MqttProducer;
import com.ibm.mqttclient.v4.extended.MqttSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedNonTransactedSession;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedProducer;
import com.ibm.mqttclient.v4.internal.extended.MqttMessageImpl;

public class MqttBufferedProducerImpl implements MqttBufferedProducer 
{
  private MqttBufferedNonTransactedSession session;
  private int producerId;
  private String queueName;
  private byte destType;
  private byte qos;
  private boolean exclusivePut;
  private boolean closed;
  private MqttProducer realProducer;
  /**
   * Starts at zero and tracks sends minus messageSent calls; two sends and one messageSent leave
   * 1, so a closed producer is not yet deletable.
   */
  private int outstandingMessageCount;

  public MqttBufferedProducerImpl(MqttBufferedNonTransactedSession session, int producerId, String queueName, 
                                  byte destType, byte qos, boolean exclusivePut)
  {
    Trace.data(this, "MqttBufferedProducerImpl", "MqttBufferedProducerImpl()",
               "session = " + session + " producerId = " + producerId + " queueName = " + queueName + " destType = " + destType + " qos = " + qos + " exclusivePut = " + exclusivePut, "");

    this.session = session;
    this.producerId = producerId;
    this.queueName = queueName;
    this.destType = destType;
    this.qos = qos;
    this.exclusivePut = exclusivePut;
    this.closed = false;
    this.outstandingMessageCount = 0;
  }

  /**
   * Throws instead of returning a flag; send calls it first, so a closed producer never stamps or
   * counts a message.
   */
  private void isClosed() throws MqttClosedException 
  {
    if(closed == true)
    {
      MqttClosedException mqttClose = new MqttClosedException();
      Trace.throwing(this, "MqttBufferedProducerImpl", "isClosed()", mqttClose);
      throw mqttClose;
    }
  }

  /**
   * Marks the producer closed and tells the client. Messages already handed to the session stay
   * counted until messageSent lowers the count, so isDeletable waits for them.
   */
  public void close() throws MqttNegativeAckException, MqttClosedException, MqttException 
  {
    // Set before the session is told, so a send after close fails even if producerClosed throws.
    closed = true;
    ((MqttBufferedNonTransactedSessionImpl)session).producerClosed(this);
  }

  public void send(MqttMessage message) throws MqttException 
  {
    isClosed();
    MqttMessageImpl msg = (MqttMessageImpl)message;
    // The producer id goes into the message before the session sees it.
    msg.getMQTTMessage().setResourceID(getProducerId());
    // Raised before the session takes the message, so each send must be matched by one messageSent
    // call. A send the session refuses lowers it again.
    outstandingMessageCount++;
    try {
      session.send(message);
    } catch (MqttException e) {
      outstandingMessageCount--;
      throw e;
    }
    Trace.data(this, "MqttBufferedProducerImpl", "send()", 
               "Message Sent. outstandingMessageCount = " + outstandingMessageCount + " getProducerId() = " + 
               getProducerId());
  }

  public int getProducerId() 
  {
    return producerId;
  }

  public String getResourceName() 
  {
    return queueName;
  }

  // destination type 0 is a queue
  public boolean isQueue() 
  {
    return destType == MqttSession.TYPE_QUEUE;
  }

  // destination type 1 is a topic
  public boolean isTopic() 
  {
    return destType == MqttSession.TYPE_TOPIC;
  }

  public MqttBufferedNonTransactedSession getSession() 
  {
    return session;
  }

  /**
   * A producer that is still open is never deletable, even with nothing outstanding.
   */
  public boolean isDeletable() 
  {
    return closed && outstandingMessageCount == 0;
  }

  public void messageSent() 
  {
    // Each call undoes one counted send.
    outstandingMessageCount--;
  }

  public MqttProducer getRealProducer() 
  {
    return realProducer;
  }

  public void setRealProducer(MqttProducer producer) 
  {
    realProducer = producer;
  }

  /**
   * Uses the stored destination settings; if the real session throws, the assignment does not
   * happen and the earlier realProducer stays.
   */
  protected MqttProducer createProducer(MqttSession realSession) throws MqttNegativeAckException, MqttNotConnectedException, MqttException 
  {
    realProducer = realSession.createProducer(queueName, destType, qos, exclusivePut);
    return realProducer;
  }
}
