/*
 * Drives a TCManager through start, stop, the transmit-mode calls and the outbound-message
 * notifications, and checks the TCState each call returns: level 2 where the test expects a
 * connection and 0 where it expects none. Changes that the manager makes on its own timers arrive
 * through the callback handler into one shared queue, which nextLevel reads with a timeout.
 * TCManager.delayUnit is static; some tests shorten it so that a connection delay passes within
 * seconds, and tearDown sets it back and stops the manager after every test. The last test checks
 * which settings the policy factories refuse, by exception type and parameter name.
 */
package com.ibm.micro.internal.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.ibm.mqttclient.v4.internal.base.CommsLogger;

public class TCManagerTest {

	/**
	 * Holds timer states and timer exceptions in the order they arrive, so an exception that comes
	 * before the expected state makes nextLevel fail.
	 */
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private final TCManager tc = new TCManager(new CommsLogger(null), new TCCallbackHandler() {
		// Returns the result of add, which is always true for this unbounded queue.
		public boolean handleTimerEvent(TCState tcState) { return events.add(tcState); }
		public void handleTimerException(TCException tce) { events.add(tce); }
	}, true);

	@After
	public void tearDown() {
		tc.stop();
		// Reset because the field is static and shared by every manager; a shortened unit left set
		// would speed up the timers of the next test.
		TCManager.delayUnit = 60000L;
	}

	/** The next state a timer reports, within the seconds given. */
	private int nextLevel(double seconds) throws InterruptedException {
		// poll returns null on timeout, and null fails the instanceof check, so a missing event
		// fails with "timer event: null"; nextLevel(1.5), for example, waits 1500 ms.
		Object event = events.poll((long) (seconds * 1000), TimeUnit.MILLISECONDS);
		assertTrue("timer event: " + event, event instanceof TCState);
		return ((TCState) event).getLevel();
	}

	private static void assertState(int level, int retryInterval, int retryDuration, TCState state) {
		// Joining the three fields into one string, such as "2/5/10", shows all of them in a
		// single failure message.
		assertEquals(level + "/" + retryInterval + "/" + retryDuration,
				state.getLevel() + "/" + state.getRetryInterval() + "/" + state.getRetryDuration());
	}

	interface Call { void run() throws Exception; }

	/**
	 * Passes only if the call throws TCException with this type and parameter name; a normal
	 * return reaches fail, and any other exception propagates out of the test.
	 */
	private static void assertFails(int type, int parameterName, Call call) throws Exception {
		try {
			call.run();
			fail("no TCException");
		} catch (TCException tce) {
			assertEquals(type, tce.getType());
			assertEquals(parameterName, tce.getParameterName());
		}
	}

	@Test
	public void alwaysConnectedTransmitsAndIsTheDefault() throws Exception {
		// After stop, a null policy gives level 2 with interval 30 and duration -2, the same level
		// as the explicit always-connected policy; while the manager is started, a null policy is
		// refused with type 11.
		assertState(2, 5, 10, tc.start(TCPolicy.createAlwaysConnected(5, 10), 0, 0));
		assertFails(11, 0, () -> tc.start(null, 0, 0));
		tc.stop();
		assertState(2, 30, -2, tc.start(null, 0, 0));
	}

	@Test
	public void manualWaitsForTheTransmitModes() throws Exception {
		// Manual starts at level 0; transmitStart with no arguments uses the policy's 1/2,
		// transmitStart(3, 4, -1) uses its own values, and transmitAsPolicy goes back to 0 with
		// 1/2.
		assertState(0, 1, 2, tc.start(TCPolicy.createManual(1, 2), 3, 9));
		assertState(2, 1, 2, tc.transmitStart());
		assertState(0, 1, 2, tc.transmitStop());
		assertState(2, 3, 4, tc.transmitStart(3, 4, -1));
		assertState(0, 1, 2, tc.transmitAsPolicy());
		assertFails(5, TCPolicy.PARAM_RETRY_DURATION, () -> tc.transmitStart(0, 0, -1));
	}

	@Test
	public void modeIsRememberedWhileNotStarted() throws Exception {
		// The mode is set before any start, and start applies it: 2 under a manual policy, then 0
		// and 2 under the default.
		tc.transmitStart();
		assertEquals(2, tc.start(TCPolicy.createManual(0, -2), 0, 0).getLevel());
		tc.stop();
		tc.transmitStop();
		assertEquals(0, tc.start(null, 0, 0).getLevel());
		tc.stop();
		tc.transmitAsPolicy();
		assertEquals(2, tc.start(null, 0, 0).getLevel());
	}

	@Test
	public void transmitStartEndsWhenIdle() throws Exception {
		tc.start(TCPolicy.createManual(7, 8), 0, 0);
		// The third argument works as an idle time: once connected and idle, a timer event returns
		// the manager to the manual policy's 0 with 7/8 after at least 900 ms.
		assertState(2, 0, -2, tc.transmitStart(0, -2, 1));
		long begin = System.currentTimeMillis();
		tc.notifyConnected();
		Object event = events.poll(3, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - begin >= 900);
		assertState(0, 7, 8, (TCState) event);
		// back under the policy: a message does not connect again
		assertEquals(0, tc.notifyOutboundMessageAvailable(1, 9).getLevel());
	}

	private static TCPolicy calendar(int idle, int window, int hour, int minute) throws TCException {
		// As the tests use them, the arguments after the window are priority high 5, priority low
		// 4, count high 3 and count low 0, then every day (-1) at the given hour and minute.
		return TCPolicy.createCalendar(60, 60, idle, window, 5, 4, 3, 0, new int[] { -1 }, new int[] { hour }, new int[] { minute });
	}

	@Test
	public void calendarWindowOpensByTheClockAndClosesByTimer() throws Exception {
		Calendar now = Calendar.getInstance();
		int intoMinute = now.get(Calendar.SECOND);
		// a window that opened at the start of this minute and ends two seconds from now
		assertState(2, 60, 60, tc.start(calendar(-1, intoMinute + 2, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), 0, 0));
		// The window's close is not the result of any call, so it is read from the event queue.
		assertEquals(0, nextLevel(4));
		tc.stop();
		// Adding 12 hours modulo 24 puts the window's start half a day away (at 14:xx it opens at
		// 02:00), so start reports 0.
		assertEquals(0, tc.start(calendar(-1, 60, (now.get(Calendar.HOUR_OF_DAY) + 12) % 24, 0), 0, 0).getLevel());
		// outside the window the high watermarks connect until the low ones are met
		assertEquals(0, tc.notifyOutboundMessageAvailable(2, 4).getLevel());
		// A count of 3 meets count high 3; a count of 2 at priority 4 met neither count high 3 nor
		// priority high 5.
		assertEquals(2, tc.notifyOutboundMessageAvailable(3, 4).getLevel());
		// One waiting message is still above count low 0, so the link stays; at 0 it drops, and
		// then a single message at priority 5 is enough on its own.
		assertEquals(2, tc.notifyOutboundMessageSent(1, 2).getLevel());
		assertEquals(0, tc.notifyOutboundMessageSent(0, 0).getLevel());
		assertEquals(2, tc.notifyOutboundMessageAvailable(1, 5).getLevel());
	}

	@Test
	public void calendarIdleTimeoutClosesInsideTheWindow() throws Exception {
		Calendar now = Calendar.getInstance();
		tc.start(calendar(1, 600, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), 0, 0);
		tc.notifyConnected();
		assertEquals(0, nextLevel(3));
		// Inside the window, one message at priority 0 connects again, while outside it one of the
		// watermarks is needed.
		assertEquals(2, tc.notifyOutboundMessageAvailable(1, 0).getLevel());
	}

	@Test
	public void messageBasedFollowsTheWatermarks() throws Exception {
		// Priority high 5, priority low -2, count high 3 and count low 0: the same watermark
		// behaviour as the calendar test, reached here without waiting on any timer.
		tc.start(TCPolicy.createMessageBased(60, 300, -1, -1, 5, -2, 3, 0, 60), 0, 0);
		assertEquals(0, tc.notifyOutboundMessageAvailable(2, 4).getLevel());
		assertEquals(2, tc.notifyOutboundMessageAvailable(3, 4).getLevel());
		assertEquals(2, tc.notifyOutboundMessageSent(1, 0).getLevel());
		assertEquals(0, tc.notifyOutboundMessageSent(0, 0).getLevel());
		assertEquals(2, tc.notifyOutboundMessageAvailable(1, 7).getLevel());
		tc.stop();
		// the priority low watermark: stays while a message at priority 4 or above waits
		tc.start(TCPolicy.createMessageBased(60, 300, -1, -1, 9, 4, 0, 5, 60), 0, 0);
		assertEquals(2, tc.notifyOutboundMessageAvailable(1, 9).getLevel());
		assertEquals(2, tc.notifyOutboundMessageSent(1, 4).getLevel());
		// Priority 3 is below the priority low watermark 4, so the manager disconnects although a
		// message is still waiting.
		assertEquals(0, tc.notifyOutboundMessageSent(1, 3).getLevel());
	}

	@Test
	public void messageBasedConnectsAfterTheDelayAndReconnectsAfterTheDuration() throws Exception {
		TCManager.delayUnit = 1000L;
		tc.start(TCPolicy.createMessageBased(0, -2, -1, 1, 9, -2, 0, 0, 1), 0, 0);
		// The message does not connect at once; the 2 arrives by timer after one delay unit of
		// 1000 ms.
		assertEquals(0, tc.notifyOutboundMessageAvailable(1, 0).getLevel());
		assertEquals(2, nextLevel(3));
		tc.notifyConnected();
		assertEquals(0, nextLevel(3));
		// The maximum duration 1 ends the connection, and because the message was never reported
		// sent, the manager reconnects within a second.
		assertEquals(2, nextLevel(1));
	}

	@Test
	public void tariffBasedWaitsTheDelayAfterIdleAndDuration() throws Exception {
		TCManager.delayUnit = 500L;
		assertEquals(2, tc.start(TCPolicy.createTariffBased(0, -2, 1, 2, 1), 1, 0).getLevel());
		tc.notifyConnected();
		// Reporting a count of 0 makes the link idle, so the idle timeout of 1 ends it.
		tc.notifyOutboundMessageSent(0, 0);
		assertEquals(0, nextLevel(3));
		// A new message waits one delay unit, 500 ms, before the timer connects.
		assertEquals(0, tc.notifyOutboundMessageAvailable(1, 0).getLevel());
		assertEquals(2, nextLevel(2));
		tc.notifyConnected();
		// messages are waiting, so not idle: the maximum duration ends it
		long begin = System.currentTimeMillis();
		assertEquals(0, nextLevel(4));
		// The 1900 ms floor, with delayUnit at 500, shows that the maximum duration of 2 is
		// counted in seconds and not in delay units.
		assertTrue(System.currentTimeMillis() - begin >= 1900);
		assertEquals(2, nextLevel(2));
		// The reconnect must be the last event; nothing extra may be left queued.
		assertNull(events.poll());
	}

	@Test
	public void policiesRejectInvalidSettings() throws Exception {
		assertFails(5, TCPolicy.PARAM_RETRY_INTERVAL, () -> TCPolicy.createManual(-2, -2));
		assertFails(5, TCPolicy.PARAM_IDLE_TIMEOUT, () -> TCPolicy.createTariffBased(0, -2, -2, 1, 0));
		assertFails(5, TCPolicy.PARAM_MAXIMUM_CONNECTION_DURATION, () -> TCPolicy.createTariffBased(0, -2, -1, 0, 0));
		assertFails(5, TCPolicy.PARAM_CONNECTION_DELAY, () -> TCPolicy.createMessageBased(0, -2, -1, -1, 5, 4, 0, 0, -1));
		assertFails(5, TCPolicy.PARAM_PRIORITY_LOW, () -> TCPolicy.createMessageBased(0, -2, -1, -1, 5, -3, 0, 0, 0));
		// Type 9 comes from a priority low of 5 above a priority high of 4, and type 15 from count
		// watermarks that are both 3.
		assertFails(9, 0, () -> TCPolicy.createMessageBased(0, -2, -1, -1, 4, 5, 0, 0, 0));
		assertFails(15, 0, () -> TCPolicy.createMessageBased(0, -2, -1, -1, 4, 4, 3, 3, 0));
		int[] all = { -1 };
		assertFails(3, TCPolicy.PARAM_HOURS, () -> TCPolicy.createCalendar(0, -2, -1, -1, 5, 4, 0, 0, all, new int[0], all));
		try {
			TCPolicy.createCalendar(0, -2, -1, -1, 5, 4, 0, 0, new int[] { 2, -1 }, all, all);
			fail();
		} catch (TCException tce) {
			// ALL_DAYS (-1) is allowed only on its own, so {2, -1} is refused at index 1.
			assertEquals("1 ALL_DAYS connectDaysOfWeek 1 [2, -1]", tce.getType() + " " + tce.getAllName() + " " + tce.getArrayName() + " " + tce.getIndex() + " " + tce.getArray());
		}
		try {
			TCPolicy.createCalendar(0, -2, -1, -1, 5, 4, 0, 0, all, all, new int[] { 0, 60 });
			fail();
		} catch (TCException tce) {
			// A minute of 60 is refused against a maximum of 59.
			assertEquals("6 60 59", tce.getType() + " " + tce.getValue() + " " + tce.getMax());
		}
		assertFails(7, 0, () -> TCPolicy.createCalendar(0, -2, -1, -1, 5, 4, 0, 0, new int[] { 0 }, all, all));
		// the admin presets pass
		TCPolicy.createCalendar(60, 60, 60, 300, 5, 4, 10, 0, all, all, new int[] { 0 });
		TCPolicy.createMessageBased(30, 3600, 30, 30, 9, 4, 0, 0, 7 * 24 * 60);
		TCPolicy.createMessageBased(60, 300, 30, 30, 5, -2, 10, 0, 60);
		TCPolicy.createTariffBased(60, -2, 5, 5, 5);
	}
}
