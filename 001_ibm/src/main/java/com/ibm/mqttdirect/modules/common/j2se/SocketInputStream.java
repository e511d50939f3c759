package com.ibm.mqttdirect.modules.common.j2se;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The input side of a socket. Closing it shuts down only the input, unless the linked output
 * side is closed already, in which case the socket is closed.
 */
public class SocketInputStream extends InputStream {
	private final Socket socket;
	private final InputStream in;
	private SocketOutputStream partner = null;

	public SocketInputStream(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
	}

	public void setOutputStream(SocketOutputStream partner) {
		this.partner = partner;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	/**
	 * A reader blocked in read sees the end of the stream.
	 */
	public void close() throws IOException {
		shutdown(socket, true, partner != null);
	}

	/**
	 * Shuts down one side of a socket whose streams are linked, or closes the socket if the other
	 * side is shut down already or the streams are not linked.
	 */
	static void shutdown(Socket socket, boolean input, boolean linked) throws IOException {
		synchronized (socket) {
			if (!linked || (input ? socket.isOutputShutdown() : socket.isInputShutdown())) {
				socket.close();
			} else if (input) {
				socket.shutdownInput();
			} else {
				socket.shutdownOutput();
			}
		}
	}
}
