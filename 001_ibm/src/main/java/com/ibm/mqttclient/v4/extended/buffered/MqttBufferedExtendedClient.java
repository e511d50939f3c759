package com.ibm.mqttclient.v4.extended.buffered;

import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.extended.MqttExtendedClient;
import com.ibm.msg.client.provider.ProviderExceptionListener;

/**
 * An extended client whose outgoing messages go through an outbound buffer. Transmission switches
 * between three modes. transmitStart() sends each message as it arrives. transmitStop() holds
 * everything. transmitAsPolicy() follows the policy given to setTCPolicy. transmitStart with
 * retry values sends until it has been idle for the idle timeout given. The buffer space getters
 * report bytes, and the count getter reports messages. Asynchronous problems are reported through
 * the listener given to setExceptionListener.
 */
public interface MqttBufferedExtendedClient extends MqttExtendedClient
{
   /**
    * <p>Sets an object that will be informed if the
    *    client encounters any asynchronous problems that prevents it continuing
    *    normal operation</p>
    *
    * @param oExceptionListener is an object that implements
    *    <code>ProviderExceptionListener</code>.
    *
    * @see ProviderExceptionListener
    */
   public void setExceptionListener(
     ProviderExceptionListener oExceptionListener);


   /**
    * <p>Sets the Tranmission Control policy for the link
    * between the MQTT client, and any remote servers.</p>
    *
    * @param oTCPolicy is an object that contains the Trasmission Control policy
    *   to be applied.
    *
    * @see TCPolicy
    *
    * @throws MqttException if the policy cannot be applied.
    */
   public void setTCPolicy(TCPolicy oTCPolicy) throws MqttException;


   /**
    * <p>Gives the number of bytes available for storing messages
    *    in the outbound messaging buffer.</p>
    *
    * @return the number of bytes available for storing messages
    *    in the outbound messaging buffer.
    */
   public int getOutboundBufferFreeSpace();


   /**
    * <p>Gives the number of bytes used for storing messages
    *    in the outbound messaging buffer.</p>
    *
    * @return the number of bytes used for storing messages
    *    in the outbound messaging buffer.
    */
   public int getOutboundBufferUsedSpace();


   /**
    * <p>Gives the number of messages buffered in the outbound messaging
    *    buffer.</p>
    *
    * @return the number of messages buffered in the outbound messaging
    *    buffer.
    */
   public int getOutboundBufferMessageCount();


   /**
    * <p>Sets the transmission mode of the messaging provider to the
    *    value defined with the setTCPolicy method.</p>
    *
    * @throws MqttException if the transmission mode cannot be set.
    */
   public void transmitAsPolicy() throws MqttException;


   /**
    * <p>Sets the transmission mode of the messaging provider to send
    *    new messages as they are handed to the provider.</p>
    *
    * @throws MqttException if the transmission mode cannot be set.
    */
   public void transmitStart() throws MqttException;


   /**
    * <p>Sets the transmission mode of the messaging provider to send messages
    *    with the retry values given, until it has been idle for the idle timeout.</p>
    *
    * @param retryInterval is the retry interval to be used while
    *    transmitting.
    * @param retryDuration is the retry duration to be used while
    *    transmitting.
    * @param idleTimeout is the length of idle time after which this
    *    transmission mode ends.
    *
    * @throws MqttException if the transmission mode cannot be set.
    */
   public void transmitStart(int retryInterval,
                             int retryDuration,
                             int idleTimeout) throws MqttException;


   /**
    * <p>Sets the transmission mode of the messaging provider to buffer all
    *    of the new messages.</p>
    *
    * @throws MqttException if the transmission mode cannot be set.
    */
   public void transmitStop() throws MqttException;
}
