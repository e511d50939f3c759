/*
 * Builds real client stacks from textual definitions, runs them through ClientCommsManager and
 * checks them against an echo thread on a loopback server socket. Each definition ends with Top,
 * which records what reaches the top of the stack; start reads it back from the parameters, where
 * Top placed itself in initModule. The tests cover an echo round trip with a requested stop, an
 * idle timeout, segmentation above the deframer's limit, and three error codes. Each test gets its
 * own manager and server, torn down afterwards.
 */
package com.ibm.mqttdirect.modules.tcp.client.j2se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.ibm.micro.internal.modregistry.RegistryStackDescription;
import com.ibm.mqttclient.v4.internal.base.CommsLogger;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.client.ClientCommsManager;

/**
 * TCP stacks driven through ClientCommsManager as the client does, against a loopback echo peer.
 */
public class TCPStackTest {
	private final ClientCommsManager cm = newManager();
	/**
	 * Bound on the loopback address with port 0, so each test gets a free port, which definitions
	 * read through getLocalPort.
	 */
	private final ServerSocket server = newServer();
	private final Stopped stopped = new Stopped();

	@After
	public void tearDown() throws Exception {
		cm.terminate();
		server.close();
	}

	@Test
	public void packetGoesOutAndComesBackThenStopOnRequestClosesTheSocket() throws Exception {
		Top top = start(cm, params(definition("")), stopped);
		Echo peer = new Echo(server.accept());
		byte[] payload = new byte[200];
		Arrays.fill(payload, (byte) 7);
		// The last two header bytes encode the remaining length 200 in MQTT's variable-length
		// form: 0xC8 has its continuation bit set and gives 72, and the next byte adds 1 × 128.
		// Three header bytes plus 200 payload bytes give the 203 checked below.
		top.send(new byte[] {0x30, (byte) 0xC8, 0x01}, payload);

		byte[] up = top.received.poll(5, TimeUnit.SECONDS);
		assertEquals(203, up.length);
		assertArrayEquals(new byte[] {0x30, (byte) 0xC8, 0x01, 7}, Arrays.copyOf(up, 4));
		assertArrayEquals(up, peer.seen.toByteArray());

		cm.stopStack();
		assertFalse(top.anchor.isStarted());
		assertTrue(((TCPInitiator) top.anchor).socket.isClosed());
		// The latch still at 1 shows that a stop requested through the manager does not reach the
		// stackStopped callback, unlike the idle timeout in the next test.
		assertEquals(1, stopped.latch.getCount());
	}

	@Test
	public void noDataWithinShutdowntimerEndsTheStack() throws Exception {
		// Shutdowntimer=200 on the deframer ends the stack when no data arrives in that time, and
		// the callback then counts the latch down.
		Top top = start(cm, params(definition(":Shutdowntimer=200")), stopped);
		new Echo(server.accept());
		assertTrue(stopped.latch.await(5, TimeUnit.SECONDS));
		assertFalse(top.anchor.isStarted());
		assertTrue(((TCPInitiator) top.anchor).socket.isClosed());
	}

	@Test
	public void largerPacketThanTheMtuIsSegmentedAndArrivesWhole() throws Exception {
		String def = "SaRStack;" + TCPInitiator.class.getName() + ":address=127.0.0.1,port=" + server.getLocalPort()
				+ ";com.ibm.mqttdirect.modules.common.StreamDeframer:frame_type=length,MaxMsgLength=20"
				+ ";com.ibm.mqttdirect.modules.common.SaR;" + Top.class.getName();
		Top top = start(cm, params(def), null);
		Echo peer = new Echo(server.accept());
		byte[] payload = new byte[50];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) i;
		}
		// 50 payload bytes plus the 2-byte header give the 52 bytes that must arrive whole despite
		// the 20-byte deframer limit.
		top.send(new byte[] {0x30, 50}, payload);

		byte[] up = top.received.poll(5, TimeUnit.SECONDS);
		assertEquals(52, up.length);
		assertArrayEquals(payload, Arrays.copyOfRange(up, 2, 52));
		// 4 fragments of at most 17 bytes, each with a 3-byte SaR and a 4-byte length header
		assertEquals(52 + 4 * 7, peer.seen.size());
		cm.stopStack();
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			cm.startStack();
			fail();
		} catch (MqttDirectException e) {
			assertEquals(1007, e.getMsgId());
		}
		try {
			params("OnlyAName;");
			fail();
		} catch (MqttDirectException e) {
			assertEquals(1010, e.getMsgId());
		}
		int port = server.getLocalPort();
		// Closing the listener makes the connect fail, and the formatted message must name the
		// address and port that were tried.
		server.close();
		try {
			start(cm, params(definition("")), null);
			fail();
		} catch (MqttDirectException e) {
			assertEquals(1105, e.getMsgId());
			assertEquals("TCPInitiator: cannot connect to /127.0.0.1:" + port + ".", cm.getLogger().formatMessage("1105", e.getInserts()));
		}
	}

	private String definition(String deframerOptions) {
		return "TcpStack;" + TCPInitiator.class.getName() + ":address=127.0.0.1,port=" + server.getLocalPort()
				+ ";com.ibm.mqttdirect.modules.common.StreamDeframer" + deframerOptions + ";" + Top.class.getName();
	}

	public static ClientCommsManager newManager() {
		try {
			return new ClientCommsManager(new CommsLogger(null));
		} catch (MqttDirectException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ServerSocket newServer() {
		try {
			return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parameters of one connection, as the client takes them from its stack description. */
	public static StackParameters params(String definition) throws MqttDirectException {
		return new RegistryStackDescription(definition).getDefaultStackParameters().copy();
	}

	/** Adds and starts the stack; the top module is read back from the parameters. */
	public static Top start(ClientCommsManager cm, StackParameters params, CommsMgrCallback cb) throws MqttDirectException {
		cm.addStack(params, cb);
		cm.startStack();
		// Works only if the definition's last module is Top, since its initModule is what stores
		// it under "Top"; any other top module would give null or fail the cast.
		return (Top) params.getStackParamValue("Top");
	}

	static class Stopped implements CommsMgrCallback {
		final CountDownLatch latch = new CountDownLatch(1);

		public void stackStopped(IStackAnchor anchor, Throwable cause) {
			latch.countDown();
		}
	}

	/** Sends back what it reads and closes its output at the end of the input. */
	public static class Echo extends Thread {
		private final InputStream in;
		private final OutputStream out;
		public final ByteArrayOutputStream seen = new ByteArrayOutputStream();

		Echo(Socket socket) throws IOException {
			this(socket.getInputStream(), socket.getOutputStream());
		}

		public Echo(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
			// Daemon, so a thread still blocked in read cannot keep the test JVM alive; it starts
			// itself, so callers only construct it.
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] b = new byte[256];
			int n;
			try {
				// read returns -1 at end of input and ends the loop, and closing out then passes
				// the end on. An IOException from a closed socket simply ends the thread.
				while ((n = in.read(b)) > 0) {
					seen.write(b, 0, n);
					out.write(b, 0, n);
					out.flush();
				}
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/** A small top module: keeps what comes up and passes shutdowns on as the client module does. */
	public static class Top implements IRequestor {
		public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		public IStackAnchor anchor;
		private Stack stack;
		private IDispatcher disp;
		private IProvider down;
		private boolean sendStopped;
		private boolean receiveStopped;

		public void send(byte[] header, byte[] payload) {
			Packet p = new Packet();
			p.setPayload(payload);
			p.addHeader(header);
			disp.dispatchSend(down, this, p);
		}

		public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) {
			this.anchor = anchor;
			this.stack = stack;
			disp = anchor.getDispatcher();
			params.mergeParams("Top", this);
		}

		public void handleReceive(IProtocolHandler source, Packet p) {
			byte[] b = p.getRawPayloadRef();
			// Copies from the packet's offset to the end of its backing array, so the queue holds
			// the header and payload as the lower modules delivered them.
			received.add(Arrays.copyOfRange(b, p.getOffset(), b.length));
		}

		public void shutdownSend(IProtocolHandler source, Throwable cause) {
			shutdown(true, source, cause);
		}

		public void shutdownReceive(IProtocolHandler source, Throwable cause) {
			shutdown(false, source, cause);
		}

		/**
		 * A repeat shutdown for a direction already stopped is ignored. One from any source other
		 * than the lower module is passed down in the same direction. One from below, while the
		 * other direction is still open, is dispatched back to this module in the opposite
		 * direction, which then passes it down, so both directions end. Once both directions are
		 * stopped and the stack names this module as initiator, the anchor is told.
		 */
		private synchronized void shutdown(boolean send, IProtocolHandler source, Throwable cause) {
			if (send ? sendStopped : receiveStopped) {
				return;
			}
			boolean otherStopped = send ? receiveStopped : sendStopped;
			if (source != down || !otherStopped) {
				IProtocolHandler target = (source != down) ? down : this;
				if (send == (source != down)) {
					disp.dispatchShutdownSend(target, this, cause);
				} else {
					disp.dispatchShutdownReceive(target, this, cause);
				}
			}
			sendStopped |= send;
			receiveStopped |= !send;
			if (sendStopped && receiveStopped && stack.isShutdownInitiator(this)) {
				anchor.stackHasStopped(stack, cause);
			}
		}

		public String getName() {
			return "Top";
		}

		public void setDownModule(IProvider down) {
			this.down = down;
		}

		public void checkServiceProperties(Hashtable offered) {
		}

		public void startModule(Object arg) {
		}

		public void handleTimeOut(long now, int timerId, Object token) {
		}

		public void cleanUp() {
		}

		public void handleSend(IProtocolHandler source, Packet p) {
		}
	}
}
