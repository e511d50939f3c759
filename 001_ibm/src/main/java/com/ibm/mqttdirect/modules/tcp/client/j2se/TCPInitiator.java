/*
 * Opens a TCP client connection to a configured host and port, then hands the socket's paired
 * input and output streams to a protocol stack. init reads the address and port from the stack
 * parameters, using port 1883 with a warning when none is given, and resolves the host name. start
 * must follow init: it connects with the stored address and port, links the two streams, builds a
 * stack named by the local and peer endpoints, and starts it. When that stack reports it has
 * stopped, the socket is closed before the superclass is told.
 */
package com.ibm.mqttdirect.modules.tcp.client.j2se;

import com.ibm.micro.logging.Logger;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.modules.common.j2se.SocketInputStream;
import com.ibm.mqttdirect.modules.common.j2se.SocketOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A TCPInitiator publishes a client using TCP as the transport
 */
public class TCPInitiator extends Initiator {
    private final static String CLASS_NAME="com.ibm.mqttdirect.modules.tcp.client.j2se.TCPInitiator";
    protected final String NAME = "TCPInitiator";
    public static final String ADDR = "address";
    public static final String PORT = "port";
    private static final String DEFAULT_TCP_PORT = "1883";

    public String getName() { 
    	return NAME;
    }

    protected InetAddress addr = null;
    /**
     * Stays -1 until init parses the configured or default port.
     */
    protected int port = -1;
    protected Socket socket = null;

    public void init(int maxThreads, Logger logger, StackParameters config, CommsMgrCallback callBack) throws MqttDirectException {
        super.init(maxThreads, logger, config, callBack);
    	String METHOD_NAME = "init";
        String address = (String) config.getParamValue(this, ADDR);
        String portStr = (String) config.getParamValue(this, PORT);

        // A missing address is fatal, while a missing port only logs a warning and uses the
        // default.
        if (address == null)
            throw new MqttDirectException(1102L, new Object[] {NAME, ADDR});
        if (portStr == null) {
	        Object[] logparams = {NAME, PORT, DEFAULT_TCP_PORT};
            logger.warning(CLASS_NAME, METHOD_NAME, "300", logparams);
            portStr=DEFAULT_TCP_PORT;
        }
        try {
            // A value such as "abc" throws NumberFormatException, which is rethrown as error 1103
            // with the original as cause.
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ex) {
            throw new MqttDirectException(1103L, new Object[] {NAME, PORT}, ex);
        }

        addr = null;
        try {
            // Resolving here makes an unknown host fail in init rather than later in start.
            addr = InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
            throw new MqttDirectException(1104L, new Object[] {NAME, address}, ex);
        }
    }

    public String toString() {
        return new StringBuffer().append(NAME).append("@").append(addr).append(":").append(port).toString();
    }

    public void start() throws MqttDirectException {
        // Create the socket and start the threads
        try {
            socket = new Socket(addr, port);
            // Disabling Nagle's algorithm sends small protocol packets at once instead of holding
            // them to merge with later writes.
            socket.setTcpNoDelay(true); 
        } catch (IOException ex) {
            throw new MqttDirectException(1105L, new Object[] {NAME, new StringBuffer().append(addr).append(":").append(port).toString()}, ex);
        }

        SocketInputStream in = null;
        SocketOutputStream out = null;

        Object[] params = new Object [2];
        try {
            in = new SocketInputStream(
                    socket);
            out = new SocketOutputStream(
                    socket);
            // Each stream keeps a reference to the other, so they are cross-linked before being
            // passed on as a pair.
            in.setOutputStream(out);
            out.setInputStream(in);
            params[0] = in;
            params[1] = out;
        } catch (IOException ex) {
            throw new MqttDirectException(1120L, new Object[] {NAME}, ex);
        }

        String peer = new StringBuffer().append(socket.getInetAddress()).append(":").append(socket.getPort()).toString();
        String local = new StringBuffer().append(socket.getLocalAddress()).append(":").append(socket.getLocalPort()).toString();
        /* Create the stack for the local and peer host/port */
        stack = stackParams.instantiateStack(this, local, peer);
        /* Start the stack, providing the stream pair for the I/O modules */
        startStack(new Object[] {params});
    }

    public void stackHasStopped(Stack finishedStack, Throwable ex) {
        // The socket is still null if start never ran or the connect attempt threw.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex2) {
                /* Ignore */
            }
        }
        super.stackHasStopped(finishedStack, ex);
    }

    public boolean isPartOfStack() {
        return false;
    }
}
