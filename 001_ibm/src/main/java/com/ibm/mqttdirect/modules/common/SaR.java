package com.ibm.mqttdirect.modules.common;

import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.ModuleProperties;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Hashtable;

public class SaR implements IProvider, IRequestor {
  private static final String CLASS_NAME = "com.ibm.mqttdirect.modules.common.SaR";

  /*
   * SaR is a module whose job is to perform segmentation and reassembly on
   * the data presented to it. If an oversized packet is presented to SaR for
   * output it is broken into smaller fragments for transmission over the layer
   * below. On input, it reassembles the incoming fragments and forwards the
   * complete messages upwards, so that message boundaries are preserved
   * across the stack.
   *
   * A mini-header is added to each fragment, which consists of 3 bytes. These
   * bytes are encoded into an integer which represents the number of bytes
   * remaining to be transmitted, including the ones that this header precedes.
   * This means that:
   *
   * - 0 (0x000000) indicates the packet was not fragmented
   * - > 0 this packet is a fragment of a larger one
   *
   * The maximum segmentation size is controlled by the value of MAXMTU, as
   * defined in the following.
   */
  static final String NAME = "SaR";

  // Maintain links to the modules immediately above and below this module
  // in the stack, needed for navigation.
  protected IRequestor up;

  protected IProvider down;

  // Store related stack objects - Anchor, Dispatcher and SandRProperties
  protected IStackAnchor anchor;

  protected IDispatcher disp;

  protected Hashtable SandRProperties;

  // The size of the header inserted by SaR, in bytes
  static final short HDRSIZE = 3;

  // The maximum value that can be transmitted as a 24 bit number
  static final int MAXMTU = 16777215;

  protected Stack stack;

  // The MTU of the module below. This value INCLUDES the SaR header.

  private int downMTU = 0;

  // Buffer used during reassembly

  private byte[] reassembled = null;

  /**
   * Constructor taking the dispatcher to use.
   *
   * @param dispatcher
   * The dispatcher to use - used for STs
   */
  public SaR(IDispatcher dispatcher) {
    this.disp = dispatcher;
  }

  /**
   * General constructor
   */
  public SaR() {
    super();
  }

  /*
   * This method is called by the module above in the stack while the stack is
   * being instantiated.
   */
  @Override
  public void setUpModule(IRequestor up) {
    this.up = up;
  }


  /**
   * Used to retrieve the properties of the service offered by this module.
   */
  @Override
  public Hashtable getServiceProperties() {
    return SandRProperties;
  }

  /**
   * Porccedure for returning the name of this module. For SaR modules, the
   * value is returned from the static NAME defined at the top of this file.
   */
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Method called by the communications manager to initialize the SaR module
   *
   * @param anchor
   * Reference to the anchor object which provides the context in
   * which this module runs
   * @param stack The parent stack
   * @param stackParams The parameters for this stack
   */
  @Override
  public void initModule(IStackAnchor anchor, Stack stack,
      StackParameters stackParams) throws MqttDirectException {

    this.anchor = anchor;
    this.stack = stack;

    // Get a reference to the anchor's dispatcher
    if (this.anchor != null) {
      this.disp = this.anchor.getDispatcher();
    }

    SandRProperties = new Hashtable();

    // Set the properties offered by this stage of the stack.
    ModuleProperties.setTCPLikeProperties(SandRProperties);
    SandRProperties.put("MTU", new Integer(MAXMTU));

    // Retrieve downward stack properties and put the MTU into SaR
    // so that it knows how big to try and make each message.
    Hashtable downProp = down.getServiceProperties();
    Integer mtu = (Integer) downProp.get("MTU");

    this.setDownMTU(mtu.intValue());
  }


  /**
   * Method called by the communications manager to start the SaR module
   *
   * @param initData The initial data for startup
   */
  @Override
  public void startModule(Object initData) throws MqttDirectException {
  }

  /**
   * Method called by an adjacent module to inform this module that it no longer
   * requires its services. This module or an adjacent one will issue a chain
   * down or up calls as appropriate to ensure all subsequent packets are
   * discarded.
   *
   * @param sender
   * The sender of this request.
   * @param exception
   * The exception that should be used to cause the shutdown, if
   * any
   */
  @Override
  public void shutdownSend(IProtocolHandler sender, Throwable exception) {
    // Pass this notification up or down the stack as appropriate.
    // Remember stacks are two-way
    if (sender == up) {
      disp.dispatchShutdownSend(down, this, exception);
    } else {
      disp.dispatchShutdownSend(up, this, exception);
    }
  }

  /**
   * Method called by an adjacent module to inform this module that it no longer
   * requires its services. This module or an adjacent one will issue a chain
   * down or up calls as appropriate to ensure all subsequent packets are
   * discarded.
   *
   * @param sender
   * The sender of this request.
   * @param exception
   * The exception that should be used to cause the shutdown, if
   * any
   */
  @Override
  public void shutdownReceive(IProtocolHandler sender, Throwable exception) {
    // Pass this notification up or down the stack as appropriate.
    // Remember stacks are two-way
    if (sender == up) {
      disp.dispatchShutdownReceive(down, this, exception);
    } else {
      disp.dispatchShutdownReceive(up, this, exception);
    }
  }

  /**
   * Method called by the anchor's dispatcher when a timeout occurs.
   */
  @Override
  public void handleTimeOut(long now, int timerKey, Object timerCTX)
      throws MqttDirectException {
  }

  /**
   * Method called to process a Packet which needs to be processed. The
   * responsibilities of handleSend are:
   *
   * 1- To segment the incoming Packet into fragments of between 1 and downMTU -
   * 3 bytes each, if the Packet's size is greater than downMTU - 3.
   *
   * 2- To add a 3 byte SaR header to each outgoing Packet.
   *
   * The maximum size of payload for SaR is determined by MAXMTU, which is 24
   * bits in size, as deinfed above.
   *
   * Once the above operaitons have been successfully completed, each outgoing
   * Packet is passed to the lower module through handleSend on the dispatcher.
   *
   * @param sender
   * The SaR module or application that is the sender of this
   * request
   * @param send The Packet to process
   *
   */
  @Override
  public void handleSend(IProtocolHandler sender, Packet send)
      throws MqttDirectException {

    String METHOD_NAME = "handleSend";

    // Get the size of the current packet
    int pktPayloadSize = send.getDataSize();
    if (pktPayloadSize > (this.downMTU - SaR.HDRSIZE)) {
      // Handle the case where a Packet has come in which is too large,
      // as explained above.

      // Obtain a copy of the payload from the Packet. This is
      // what will be cut up for retransmission below,
      byte[] pktPayload = send.flattenPacket();
      // Set up local counter variables
      int minorBytesSent;
      int minorSizeToSend;
      int minorBytesRemaining;

      // How much payload data will be allowed in each fragmented Packet.
      int downStreamPayloadSize = this.downMTU - SaR.HDRSIZE;
      minorBytesRemaining = pktPayloadSize;

      if (minorBytesRemaining > SaR.MAXMTU) {
        Object[] inserts = {SaR.NAME, new Integer(minorBytesRemaining),
          new Integer(SaR.MAXMTU) };
        this.anchor.getLogger().warning(CLASS_NAME, METHOD_NAME, "3000", inserts);
        return;
      }

      // Ensure that segmentation of the current payload has not already been
      // completed.
      while (minorBytesRemaining > 0) {

        // Determine how many bytes will be put into the next fragment. If
        // greater
        // than the permitted payload size, it will be truncated to the
        // largest it can.
        if (minorBytesRemaining >= downStreamPayloadSize) {
          minorSizeToSend = downStreamPayloadSize;
        } else {
          minorSizeToSend = minorBytesRemaining;
        }

        byte[] pldToSend = new byte[minorSizeToSend + SaR.HDRSIZE];

        // Set the SaR header of the outgoing Packet
        pldToSend[0] = (byte) (minorBytesRemaining >>> 16);
        pldToSend[1] = (byte) (minorBytesRemaining >>> 8);
        pldToSend[2] = (byte) (minorBytesRemaining);

        // Copy the current fragment to the new Packet.
        // Use of arraycopy to make this more efficient
        System.arraycopy(pktPayload, pktPayloadSize - minorBytesRemaining,
            pldToSend, SaR.HDRSIZE, minorSizeToSend);

        // Dispatch the current Packet and update the bytes remaining/sent for the
        // next Packet fragment to be created if there is one.
        Packet newPkt = new Packet();
        newPkt.setPayload(pldToSend);
        minorBytesSent = minorSizeToSend;
        minorBytesRemaining -= minorBytesSent;
        disp.dispatchSend(down, this, newPkt);

      }
    } else {

      // Handle the case where a Packet has arrived which is small enough
      // to be managed by SaR without modification, as explained above.
      // Start by setting the SaR bytes of the mini-header to zero.
      byte[] headerToAdd = new byte[SaR.HDRSIZE];
      headerToAdd[0] = 0;
      headerToAdd[1] = 0;
      headerToAdd[2] = 0;
      send.addHeader(headerToAdd);

      // Now dispatch it down the stack ...
      disp.dispatchSend(down, this, send);
    }
  }

  /**
   * Method called to process a Packet which needs to be processed. The
   * responsibilities of handleReceive are:
   *
   * 1- To determine whether an incoming Packet is a segment of some larger
   * Packet, using the SaR header.
   *
   * 2- To reconstruct larger Packets from their smaller fragments.
   *
   * The behaviour of handleReceive for any given Packet received from below is
   * based on the three bytes in the SaR header.
   *
   * If the incoming Packet is complete in itself, it is simply passed up. If it
   * is a segment, then it is added to any other reassembled fragments and the
   * reassembled Packet is passed up once the last fragment has arrived.
   *
   * @param sender
   * The SaR module or application that is the sender of this
   * request
   * @param rec The Packet to process
   *
   */
  @Override
  public void handleReceive(IProtocolHandler sender, Packet rec)
      throws MqttDirectException {

    // Recover the payload of the forwarded Packet and read the number of
    // remaining bytes (stored in three bytes of the incoming message).
    byte[] pktPayload = rec.getRawPayloadRef();
    int offset = rec.getOffset();
    int minorBytesRemaining;
    int reassemblyOffset;
    if (offset < 0 || pktPayload.length - offset < SaR.HDRSIZE) {
      reassembled = null;
      Object[] inserts = {SaR.NAME, new Integer(pktPayload.length - offset),
        new Integer(SaR.HDRSIZE) };
      throw new MqttDirectException(3000L, inserts);
    }
    minorBytesRemaining = ((pktPayload[offset]) & 0xff) << 16;
    minorBytesRemaining = minorBytesRemaining
        + (((pktPayload[offset + 1]) & 0xff) << 8);
    minorBytesRemaining = minorBytesRemaining + ((pktPayload[offset + 2]) & 0xff);

    // Ensure the current Packet is a self-standing one
    // before sending upwards.
    if (minorBytesRemaining == 0) {
      rec.setOffset(offset + SaR.HDRSIZE);
      disp.dispatchReceive(up, this, rec);
      reassembled = null;
      return;
    } else if (minorBytesRemaining > 0) {

      if (reassembled == null) {
        reassembled = new byte[minorBytesRemaining];
      }

      reassemblyOffset = reassembled.length - minorBytesRemaining;
      int fragmentSize = pktPayload.length - HDRSIZE - offset;

      if (reassemblyOffset < 0 || fragmentSize > minorBytesRemaining) {
        reassembled = null;
        Object[] inserts = {SaR.NAME, new Integer(fragmentSize),
          new Integer(minorBytesRemaining) };
        throw new MqttDirectException(3000L, inserts);
      }

      System.arraycopy(pktPayload, offset + HDRSIZE, reassembled, reassemblyOffset,
          fragmentSize);

      // The last fragment carries no more than one fragment's worth of data
      if (minorBytesRemaining <= downMTU - SaR.HDRSIZE) {
        rec.setPayload(reassembled);
        rec.setOffset(0x00);
        disp.dispatchReceive(up, this, rec);
        reassembled = null;
        return;
      }
    }
  }

  @Override
  public void setDownModule(IProvider down) {
    this.down = down;
  }

  @Override
  public void checkServiceProperties(Hashtable offeredProperties)
      throws MqttDirectException {

    // If the properties offered by the next stage of the stack fail to
    // satisfy
    // this stage then an error is generated.
    Object[] inserts = {new String(this.getName()),
      new String(this.down.getName()) };

    if (offeredProperties == null) {
      throw new MqttDirectException(1200L, inserts);
    } else {

      // check that the offered properties provide in-order, reliable delivery
      Boolean inOrder = (Boolean) offeredProperties.get("InOrder");

      if (inOrder == null || !inOrder.booleanValue()) {
        throw new MqttDirectException(1202L, inserts);
      }
      Boolean reliable = (Boolean) offeredProperties.get("Reliable");
      if (reliable == null || !reliable.booleanValue()) {
        throw new MqttDirectException(1201L, inserts);
      }

      // For SaR make sure that the MTU from downstream is available
      Integer mtu = (Integer) offeredProperties.get("MTU");
      if (mtu == null) {
        throw new MqttDirectException(1201L, inserts);
      }
    }
  }

  /*
   * This method is called by the communications manager at termination time
   * and behaves more like a rundown method, despite it actual name. Any
   * discarded objects from reassembly are allowed to be garbage collected.
   */
  @Override
  public void cleanUp() {
    this.reassembled = null;
    this.SandRProperties = null;
  }

  /**
   * Method used to set the MTU of the module downstream of SaR. The value
   * provided must be greater than the size of the SaR header in order
   * to be valid.
   */
  public void setDownMTU(int downMTU) throws MqttDirectException {

    if (downMTU > HDRSIZE) {
      this.downMTU = downMTU;
    } else {
      Object[] inserts = {SaR.NAME, Integer.toString(downMTU),
          Integer.toString(SaR.HDRSIZE + 1)};
      throw new MqttDirectException(3002L, inserts);
    }
  }

  /** Get the parent stack. */
  public Stack getStack() {
    return stack;
  }

  /**
   * Returns a String representation of the object
   *
   * @return String The String representation of the object
   */
  @Override
  public String toString() {
    return NAME + '@' + anchor;
  }
}
