package com.ibm.mqttdirect.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The dispatcher of one Initiator's stack. Every dispatch and every expired timer is queued and
 * handled in order by one worker thread, so a handler never runs inside the call that dispatched
 * to it. An error thrown by a handler is logged and closes the stack, driven by its bottom module.
 */
public class QueuedDispatcher implements IDispatcher, Runnable {
	private static final String CLASS_NAME = "com.ibm.mqttdirect.core.QueuedDispatcher";
	/** With more queued than this the flow-control dispatches report overload. */
	private static final int HIGH_WATER = 1000;
	/** Once no more than this are queued, the modules told of overload are told it has cleared. */
	private static final int LOW_WATER = 100;

	private static final int SEND = 0;
	private static final int RECEIVE = 1;
	private static final int SHUTDOWN_SEND = 2;
	private static final int SHUTDOWN_RECEIVE = 3;
	private static final int TIMEOUT = 4;

	/**
	 * A queued call, or a timer (kind TIMEOUT) kept in timers until it expires.
	 */
	private static class Event {
		int kind;
		IProtocolHandler target;
		IProtocolHandler source;
		Packet packet;
		Throwable cause;
		int timerId;
		long due;
		/** Repeat period of a repeating timer, 0 for a one-shot. */
		int period;
		Object token;
		/** An expired timer waiting in the queue. */
		boolean queued;
	}

	private final Initiator anchor;
	private final Thread worker;
	private final Vector queue = new Vector();
	/** Integer timer id to its Event. */
	private final Hashtable timers = new Hashtable();
	/** The IFlowControlAware modules told of overload. */
	private final Vector overloaded = new Vector();
	private int lastTimerId = 0;
	private boolean stopped = false;

	/**
	 * Starts the worker thread, made by the anchor.
	 */
	public QueuedDispatcher(Initiator anchor) {
		this.anchor = anchor;
		worker = anchor.createThread(this, anchor.getName() + " - Dispatcher");
		worker.start();
	}

	public void dispatchSend(IProvider target, IProtocolHandler source, Packet packet) {
		post(SEND, target, source, packet, null);
	}

	public void dispatchReceive(IRequestor target, IProtocolHandler source, Packet packet) {
		post(RECEIVE, target, source, packet, null);
	}

	public boolean dispatchSendFC(IProvider target, IProtocolHandler source, IFlowControlAware fc, Packet packet) {
		post(SEND, target, source, packet, null);
		return accepted(fc);
	}

	public boolean dispatchReceiveFC(IRequestor target, IProtocolHandler source, IFlowControlAware fc, Packet packet) {
		post(RECEIVE, target, source, packet, null);
		return accepted(fc);
	}

	public void dispatchShutdownSend(IProtocolHandler target, IProtocolHandler source, Throwable cause) {
		post(SHUTDOWN_SEND, target, source, null, cause);
	}

	public void dispatchShutdownReceive(IProtocolHandler target, IProtocolHandler source, Throwable cause) {
		post(SHUTDOWN_RECEIVE, target, source, null, cause);
	}

	private synchronized void post(int kind, IProtocolHandler target, IProtocolHandler source, Packet packet, Throwable cause) {
		if (target == null || stopped) {
			return;
		}
		Event event = new Event();
		event.kind = kind;
		event.target = target;
		event.source = source;
		event.packet = packet;
		event.cause = cause;
		queue.addElement(event);
		notifyAll();
	}

	/**
	 * false, with fc remembered, if the queue is above the high-water mark. The worker itself is
	 * never told to wait, since only it can clear the overload.
	 */
	private synchronized boolean accepted(IFlowControlAware fc) {
		if (queue.size() <= HIGH_WATER || Thread.currentThread() == worker) {
			return true;
		}
		if (!overloaded.contains(fc)) {
			overloaded.addElement(fc);
		}
		return false;
	}

	public synchronized void unregisterFlowControlModule(IFlowControlAware module) {
		overloaded.removeElement(module);
	}

	public synchronized int addTimer(int millis, boolean repeating, IBaseModule handler, Object token) {
		Event timer = new Event();
		timer.kind = TIMEOUT;
		timer.target = handler;
		timer.timerId = ++lastTimerId;
		timer.due = System.currentTimeMillis() + Math.max(millis, 0);
		timer.period = repeating ? Math.max(millis, 1) : 0;
		timer.token = token;
		timers.put(Integer.valueOf(timer.timerId), timer);
		notifyAll();
		return timer.timerId;
	}

	public synchronized void removeTimer(int timerId) {
		timers.remove(Integer.valueOf(timerId));
	}

	/**
	 * Ends the worker; whatever is queued is dropped and later dispatches are ignored.
	 */
	public synchronized void stop() {
		stopped = true;
		queue.removeAllElements();
		timers.clear();
		overloaded.removeAllElements();
		notifyAll();
	}

	public void run() {
		while (true) {
			Event event = null;
			Vector cleared = null;
			synchronized (this) {
				while (!stopped && event == null) {
					long wait = queueExpiredTimers();
					if (!queue.isEmpty()) {
						event = (Event) queue.remove(0);
					} else {
						try {
							wait(wait);
						} catch (InterruptedException e) {
						}
					}
				}
				if (stopped) {
					return;
				}
				if (!overloaded.isEmpty() && queue.size() <= LOW_WATER) {
					cleared = (Vector) overloaded.clone();
					overloaded.removeAllElements();
				}
			}
			for (int i = 0; cleared != null && i < cleared.size(); i++) {
				((IFlowControlAware) cleared.elementAt(i)).overloadCleared();
			}
			deliver(event);
		}
	}

	/**
	 * Queues the timers that have expired. Returns the time until the next one expires, or 0 if
	 * none is pending.
	 */
	private long queueExpiredTimers() {
		long now = System.currentTimeMillis();
		long next = 0;
		for (Enumeration e = timers.elements(); e.hasMoreElements();) {
			Event timer = (Event) e.nextElement();
			if (timer.queued) {
				continue;
			}
			if (timer.due <= now) {
				timer.queued = true;
				queue.addElement(timer);
			} else if (next == 0 || timer.due - now < next) {
				next = timer.due - now;
			}
		}
		return next;
	}

	/**
	 * A timer taken from the queue fires only if it was not removed meanwhile. A repeating one is
	 * set again, a one-shot one is dropped.
	 */
	private synchronized boolean fires(Event timer) {
		if (timers.get(Integer.valueOf(timer.timerId)) != timer) {
			return false;
		}
		if (timer.period > 0) {
			timer.due = System.currentTimeMillis() + timer.period;
			timer.queued = false;
		} else {
			timers.remove(Integer.valueOf(timer.timerId));
		}
		return true;
	}

	private void deliver(Event event) {
		try {
			switch (event.kind) {
			case SEND:
				event.target.handleSend(event.source, event.packet);
				break;
			case RECEIVE:
				event.target.handleReceive(event.source, event.packet);
				break;
			case SHUTDOWN_SEND:
				event.target.shutdownSend(event.source, event.cause);
				break;
			case SHUTDOWN_RECEIVE:
				event.target.shutdownReceive(event.source, event.cause);
				break;
			default:
				if (fires(event)) {
					((IBaseModule) event.target).handleTimeOut(System.currentTimeMillis(), event.timerId, event.token);
				}
			}
		} catch (MqttDirectException e) {
			failed(e, String.valueOf(e.getMsgId()), e.getInserts());
		} catch (RuntimeException e) {
			failed(e, null, null);
		}
	}

	/**
	 * Logs the error (a logger already closed is passed over) and closes the stack unless it is
	 * closing already.
	 */
	private void failed(Throwable error, String msgId, Object[] inserts) {
		try {
			if (msgId != null) {
				anchor.getLogger().warning(CLASS_NAME, "deliver", msgId, inserts, error);
			} else {
				anchor.getLogger().ffdc(CLASS_NAME, "deliver", error, false);
			}
		} catch (RuntimeException e) {
		}
		Stack stack = anchor.stack;
		if (stack != null && !stack.checkAndSetClosing(stack.getModule(0))) {
			dispatchShutdownReceive(stack.getModule(0), stack.getModule(0), error);
		}
	}
}
