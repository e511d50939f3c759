package com.ibm.mqttdirect.modules.common.j2se;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The output side of a socket. Closing it shuts down only the output, so the peer sees the end
 * of the stream while replies can still be read, unless the linked input side is closed already,
 * in which case the socket is closed.
 */
public class SocketOutputStream extends OutputStream {
	private final Socket socket;
	private final OutputStream out;
	private SocketInputStream partner = null;

	public SocketOutputStream(Socket socket) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	public void setInputStream(SocketInputStream partner) {
		this.partner = partner;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		SocketInputStream.shutdown(socket, false, partner != null);
	}
}
