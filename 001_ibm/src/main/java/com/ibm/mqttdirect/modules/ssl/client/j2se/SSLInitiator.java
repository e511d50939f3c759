package com.ibm.mqttdirect.modules.ssl.client.j2se;

import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IBaseModule;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Initiator class that creates an SSL connection to the endpoint specified
 * via the stack parameters. The SSL handshake takes place, and then the stack
 * is started over the socket's streams.
 * <P>
 * Required parameters are:
 * <ul>
 * <li> address - The destination address for the connection
 * </ul>
 * Optional parameters are:
 * <ul>
 * <li> port - The destination port. This defaults to 8883.
 * <li> SSLConfigID - the configuration ID which identifies the stored SSL settings
 * </ul>
 */
public class SSLInitiator extends Initiator {
  private static final String CLASS_NAME = "com.ibm.mqttdirect.modules.ssl.client.j2se.SSLInitiator";

  /** Name for this class */
  protected final String NAME = "SSLInitiator";

  // Recognized parameters
  /**
   * Name of the parameter used to pass the desired peer IP address
   */
  protected final String ADDR = "address";
  /**
   * Name of the parameter used to pass the desired peer port number
   */
  protected final String PORT = "port";
  private static final String SOCKET_FACTORY_FACTORY = "SocketFactoryFactory";
  private static final String SSL_CONFIG_ID = "SSLConfigID";

  private static final String DEFAULT_SSL_PORT = "8883";


  // Current address to which the SSLInitaitor will try and connect
  protected InetAddress addr = null;

  // Current port at the specified address
  protected int port = -1;

  // The SSL factory factory which generates a suitable factory based on the SSL settings
  protected SSLSocketFactoryFactory sslSockFactFact;

  // The SSL factory object from the factory factory
  protected SSLSocketFactory sslSocketFactory;

  // Reference to the active socket to be created on start
  protected SSLSocket socket = null;

  // The array of cipher suites which this Initiator instance requires to connect to the desired server
  protected String[] cipherSuites;

  /**
   * This method returns the name of the current module
   *
   * @return String NAME The name of this class
   */
  @Override
  public String getName() {
    return NAME;
  }

  public String toString() {
    return NAME + '@' + addr + ':' + port;
  }

  /*
   * This method is called to start the Initiator's processing. It creates the
   * SSL socket connection, performs the handshake and starts the stack.
   */
  public void start() throws MqttDirectException {

    try {
      // Try to create the socket for the address and port
      // specified. The port defaults to 8883 if not provided.
      socket = (SSLSocket)sslSocketFactory.createSocket(addr, port);
      // set socket to no delay, so any buffered data has a higher priority to be sent.
      socket.setTcpNoDelay(true);
    } catch (IOException x) {
      Object[] inserts = { NAME, new StringBuffer(16).append(addr).append(':').append(port).toString() };
      throw new MqttDirectException(1105, inserts, x);
    }
    // check if we need to set cipher suites explicitly
    if (cipherSuites != null) {
      socket.setEnabledCipherSuites(cipherSuites);
    }

    // Ensure that this socket is used in client mode only. The parameter required is the Boolean value true.
    socket.setUseClientMode(true);
    // The server's certificate must be issued for the host connected to.
    SSLParameters sslParameters = socket.getSSLParameters();
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(sslParameters);
    try {
      socket.startHandshake();
    } catch (SSLPeerUnverifiedException e1) {
      Object[] inserts = { NAME, new StringBuffer(16).append(addr).append(':').append(port).toString() };
      throw new MqttDirectException(3009, inserts, e1);
    } catch (SSLHandshakeException e2) {
      Object[] inserts = { NAME };
      throw new MqttDirectException(3015, inserts, e2);
    } catch (IOException e3) {
      Object[] inserts = { NAME };
      throw new MqttDirectException(3014, inserts, e3);
    }

    Object[] args = new Object[2];
    try {
      InputStream input = socket.getInputStream();
      OutputStream output = socket.getOutputStream();
      args[0] = input;
      args[1] = output;
    } catch (IOException x) {
      Object[] inserts = { NAME };
      throw new MqttDirectException(1120, inserts, x);
    }
    // Create an Object array to store the two streams before we start the stack
    Object[] stackData = { args };
    // Determine the Origin for this stack. This is the address and port of the
    // machine this code is run on.
    String origin = new StringBuffer(16).append(socket.getLocalAddress()).append(':').append(
        socket.getLocalPort()).toString();
    // Determine the Destination for this stack. This is the address and port of
    // the
    // remote machine that we are connecting to.
    String dest = new StringBuffer(16).append(socket.getInetAddress()).append(':')
        .append(socket.getPort()).toString();
    stack = stackParams.instantiateStack(this, origin, dest);
    startStack(stackData);
  }

  /**
   * This shuts down the stack and waits for it to stop. This is a synchronous method.
   *
   * @throws MqttDirectException
   */
  protected void stopStack() throws MqttDirectException {
    synchronized (stackLock) {
      if (isStarted()) {
        activeCallBack = null;

        IBaseModule drivingModule = stack.getModule((stack.getSize() - 1));
        if (drivingModule == null) {
          throw new IllegalStateException("Malformed stack for anchor " + getName());
        }
        if (!stack.checkAndSetClosing(drivingModule)) {
          dispatcher.dispatchShutdownSend(drivingModule, null, null);
        }

        try {
          stackLock.wait();
        } catch (InterruptedException e) {
          throw new MqttDirectException(1009, null, e);
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.Initiator#stackHasStopped(com.ibm.mqttdirect.core.Stack, java.lang.Throwable)
   */
  public void stackHasStopped(Stack finishedStack, Throwable exception) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignore) {
        // Ignore
      }
    }
    super.stackHasStopped(finishedStack, exception);
  }

  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.Initiator#isPartOfStack()
   */
  public boolean isPartOfStack() {
    return false;
  }

  /**
   * Configures the Initiator by retrieving the parameters from the StackParameters.
   * If it cannot retrieve the address, or the port is not a number, then it throws a
   * MqttDirectException to explain why.
   *
   * init() extracts the port and address used for the connection.
   *
   * Then, this method retrieves the SSLSocketFactoryFactory instance and the chosen config ID
   * which were provided in the stack parameters, and generates a usable SSLSocketFactory for use on initiation of the
   * stack.
   *
   * @throws MqttDirectException
   */
  public void init(int maxThreads, Logger logger, StackParameters stackParams,
      CommsMgrCallback callBack)
      throws MqttDirectException {

    super.init(maxThreads, logger, stackParams, callBack);
    String METHOD_NAME = "init";

    String host = (String)stackParams.getParamValue(this, ADDR);
    String stringPort = (String)stackParams.getParamValue(this, PORT);

    if (host == null) {
      Object[] inserts = { NAME, ADDR };
      throw new MqttDirectException(1102, inserts);
    }

    // Use the default port for SSL if the parameter option is not set
    if (stringPort == null) {
      Object[] inserts = { NAME, PORT, DEFAULT_SSL_PORT };
      this.logger.warning(CLASS_NAME, METHOD_NAME, "300", inserts);
      stringPort = DEFAULT_SSL_PORT;
    }

    try {
      port = Integer.parseInt(stringPort);
    } catch (NumberFormatException x) {
      Object[] inserts = { NAME, PORT };
      throw new MqttDirectException(1103, inserts, x);
    }

    // Resolve the address to connect to.
    addr = null;
    try {
      addr = InetAddress.getByName(host);
    } catch (UnknownHostException x) {
      Object[] inserts = { NAME, host };
      throw new MqttDirectException(1104, inserts, x);
    }

    // configure ssl socket factory

    // retrieve the ssl socket factory factory from the stack parameters
    SSLSocketFactoryFactory factory = (SSLSocketFactoryFactory)this.stackParams.getStackParamValue(SOCKET_FACTORY_FACTORY);
    if (factory == null) {
      Object[] inserts = { NAME, SOCKET_FACTORY_FACTORY };
      throw new MqttDirectException(1102, inserts);
    }

    // check for a config ID used to retrieve ssl settings. This is optional
    String configID = (String)this.stackParams.getStackParamValue(SSL_CONFIG_ID);

    // create an ssl socket factory from the factory factory with the given config ID
    sslSocketFactory = factory.createSocketFactory(configID);

    // retrieve the enabledCipherSuites array
    cipherSuites = factory.getEnabledCipherSuites(configID);

  }
}
