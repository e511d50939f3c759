package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.micro.internal.tc.TCCallbackHandler;
import com.ibm.micro.internal.tc.TCException;
import com.ibm.micro.internal.tc.TCManager;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.internal.tc.TCState;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttclient.v4.base.MqttException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Bridges TCManager callbacks to the buffered client. State changes are queued and applied on a
 * background thread, and TC failures are turned into MqttExceptions.
 */
public class MqttBufferedTCManager implements TCCallbackHandler {
	
	private static final String CLASS_NAME = MqttBufferedTCManager.class.getName();

	private final MqttBufferedExtendedClientImpl bufferedClient;
	private BackgroundUpdater backgroundUpdater = null;

	/**
	 * Applies TC state changes on its own thread, in the order they were queued. doAction runs
	 * here without holding the manager's monitor.
	 */
	private static class BackgroundUpdater extends Thread {
		private static final String CLASS_NAME = "com.ibm.mqttclient.v4.internal.extended.buffered.MqttBufferedTCManager$MqttBufferedUpdater";


		private final Object mutex;
		private ArrayList statesQueue;

		private final MqttBufferedTCManager manager;

		private boolean stopSwitch;
		private volatile boolean applying = false;

		public BackgroundUpdater(MqttBufferedTCManager manager, String clientID) {
			this.manager = manager;
			this.mutex = new Object();
			this.statesQueue = new ArrayList();
			this.stopSwitch = false;
			
			// Set the name of the thread so it can be easily identified
			setName("MqttBufferedTCManager - " + clientID);
		}

		public void run() {
			final String METHOD_NAME = "run";
			manager.logger.fine(CLASS_NAME, METHOD_NAME, "17326", new Object[] { manager.getClientId() });
			
			while (!stopSwitch) {
				while (!stopSwitch && manager.isStarted && updatesPending()) {
					try {
						// The state is dequeued before the count is read, so the logged count
						// excludes the state being applied. For example, with 3 queued, 2 is
						// logged.
						applying = true;
						manager.doAction(getUpdateState(), getNumberOfPendingUpdates());
					} catch (MqttException me) {
						// fatalError has already handled the failure. The failed state is
						// dropped and the states still queued are applied.
					} finally {
						applying = false;
					}
				}
				try {
					synchronized (mutex) {
						// This waits without a timeout, and only if nothing can be applied now;
						// the check is made under the mutex, so a state added since the loop's
						// check is not missed. It is woken by add, stopUpdater or
						// completePendingUpdates. An interrupt only causes stopSwitch to be
						// checked again.
						if (!stopSwitch && (!manager.isStarted || statesQueue.isEmpty())) {
							mutex.wait();
						}
					}
				} catch (InterruptedException e) {}
			}

			manager.logger.fine(CLASS_NAME, METHOD_NAME, "17328", new Object[] { manager.getClientId() });
		}

		private void add(TCState stateNew) {
			synchronized (mutex) {
				statesQueue.add(stateNew);
				mutex.notifyAll();
			}
		}

		private TCState getUpdateState() {
			synchronized (mutex) {
				// Only the updater thread removes entries. It calls this after updatesPending()
				// returned true, so the queue is not empty here.
				return (TCState) statesQueue.remove(0);
			}
		}

		public void stopUpdater() {
			synchronized (mutex) {
				manager.logger.fine(CLASS_NAME, "stopUpdater", "17329", new Object[] { manager.getClientId() });
				stopSwitch = true;
				mutex.notifyAll();
			}

			// States not yet applied are discarded on stop.
			synchronized (mutex) {
				statesQueue.clear();
			}
		}

		public void completePendingUpdates() {
			// This returns only once the updater thread has emptied the queue and applied the
			// last state it took. Each pass wakes that thread again.
			while (updatesPending() || applying) {
				manager.logger.fine(CLASS_NAME, "completePendingUpdates", "17330",
					new Object[] { manager.getClientId(), new Integer(getNumberOfPendingUpdates()) });
				synchronized (mutex) {
					mutex.notifyAll();
				}
			}
		}

		private int getNumberOfPendingUpdates() {
			synchronized (mutex) {
				return statesQueue.size();
			}
		}

		private boolean updatesPending() {
			synchronized (mutex) {
				return !statesQueue.isEmpty();
			}
		}
	}

	private volatile boolean isStarted = false;
	private boolean isStopping = false;
	private boolean isStopped = true;

	private final String clientId;
	private final TCManager tc;
	private static final TCState DEFAULT_STATE_DISCONNECTED = new TCState(0, 30, -2);
	private volatile TCState state = DEFAULT_STATE_DISCONNECTED;
	private TCPolicy policy = null;
	private long totalNumberOfOutboundMessages = 0;
	private int highestMessagePriority = -2;
	private final Logger logger;

	public MqttBufferedTCManager(Logger logger, MqttBufferedExtendedClientImpl bufferedClient, String clientId) {
		this.logger = logger;
		this.bufferedClient = bufferedClient;
		this.clientId = clientId;
		this.tc = new TCManager(logger, this, false);
	}

	private final static int ACTION_NONE = 0;
	private final static int ACTION_CONNECT = 1;
	private final static int ACTION_DISCONNECT = 2;
	private final static int ACTION_STOP_OUTBOUND = 3;
	private final static int ACTION_RESTART_OUTBOUND = 4;
	private final static int ACTION_UPDATE_RETRY = 5;
	private final static int ACTION_ERROR = 6;

	private String actionToString(int action) {
		switch (action) {
			case ACTION_CONNECT :
				return "CONNECT";
			case ACTION_DISCONNECT :
				return "DISCONNECT";
			case ACTION_STOP_OUTBOUND :
				return "STOP_OUTBOUND";
			case ACTION_RESTART_OUTBOUND :
				return "RESTART_OUTBOUND";
			case ACTION_UPDATE_RETRY :
				return "UPDATE_RETRY";
			case ACTION_NONE :
				return "NONE";
			case ACTION_ERROR :
				return "ERROR";
			default :
				// Unknown codes keep their numeric value so log entries stay readable.
				return "UNKNOWN(" + action + ")";
		}
	}
	
	private void checkNotStarted(String methodName) throws MqttException {
		final String METHOD_NAME = "checkNotStarted";

		// Passes only when not started.
		if (isStarted) {
			logger.fine(CLASS_NAME, METHOD_NAME, "17321", new Object[] { methodName, getClientId() });
			logger.severe(CLASS_NAME, METHOD_NAME, "6016");
			
			TCException tce = TCException.newTCStartedException();

			MqttException mqtte = new MqttException(createExceptionMessage(tce), tce);
			logger.ffdc(CLASS_NAME, METHOD_NAME, Thread.currentThread(), mqtte, false);
			throw mqtte;
		}
	}
	
	/**
	 * Passes only when started and not stopped.
	 */
	private void checkStarted(String methodName) throws MqttException {
		final String METHOD_NAME = "checkStarted";
		
		if (!isStarted || isStopped) {
			logger.fine(CLASS_NAME, METHOD_NAME, "17320", new Object[] { methodName, getClientId() });
			logger.severe(CLASS_NAME, METHOD_NAME, "6012");

			TCException tce = TCException.newTCNotStartedException();
			
			MqttException mqtte = new MqttException(createExceptionMessage(tce), tce);
			logger.ffdc(CLASS_NAME, METHOD_NAME, Thread.currentThread(), mqtte, false);
			throw mqtte;
		}
	}

	private void checkStopped(String methodName) throws MqttException {
		final String METHOD_NAME = "checkStopped";

		// Passes only when fully stopped and not started. A failure is reported with the started
		// exception type.
		if (!isStopped || isStarted) {
			logger.fine(CLASS_NAME, METHOD_NAME, "17322", new Object[] { methodName, getClientId() });
			logger.severe(CLASS_NAME, METHOD_NAME, "6016");
			
			TCException tce = TCException.newTCStartedException();

			MqttException mqtte = new MqttException(createExceptionMessage(tce), tce);
			logger.ffdc(CLASS_NAME, METHOD_NAME, Thread.currentThread(), mqtte, false);
			throw mqtte;
		}
	}
	
	/**
	 * Utility method used to create an Exception Message reflecting
	 * the TCException generated within the TC, so that it can be
	 * included within the MqttException created from it.
	 * @param tce TCException object received.
	 * @return Exception String reflecting the detail contained within the TCException.
	 */
	public String createExceptionMessage(TCException tce) {
		String message;
		
		// Maps each TCException type to a message id. Type 2 always reports index 0, and unknown
		// types get the generic message.
		switch (tce.getType()) {
			case 1 :
				message = logger.formatMessage("6004", new Object[] { tce.getAllName(), tce.getArrayName(), new Integer(tce.getIndex()), tce.getArray() });
				break;
			case 2 :
				message = logger.formatMessage("6004", new Object[] { tce.getAllName(), tce.getArrayName(), new Integer(0), tce.getArray() });
				break;
			case 3 :
				message = logger.formatMessage("6003", new Object[] { new Integer(tce.getParameterName()) });
				break;
			case 4 :
				message = logger.formatMessage("6005", new Object[] { new Integer(tce.getValue()), tce.getArrayName(), new Integer(tce.getIndex()), tce.getArray() });
				break;
			case 5 :
				message = logger.formatMessage("6002", new Object[] { new Integer(tce.getParameterName()) });
				break;
			case 6 :
				message = logger.formatMessage("6010", new Object[] { new Integer(tce.getValue()), tce.getArrayName(), new Integer(tce.getIndex()), tce.getArray(), new Integer(tce.getMax()) });
				break;
			case 7 :
				message = logger.formatMessage("6009", new Object[] { new Integer(tce.getValue()), tce.getArrayName(), new Integer(tce.getIndex()), tce.getArray(), new Integer(tce.getMin()) });
				break;
			case 8 :
				message = logger.formatMessage("6017", new Object[] { new Integer(tce.getValue()) });
				break;
			case 9 :
				message = logger.formatMessage("6019", new Object[] { new Integer(tce.getLow()), new Integer(tce.getHigh()) });
				break;
			case 10 :
				message = logger.formatMessage("6012", null);
				break;
			case 11 :
				message = logger.formatMessage("6016", null);
				break;
			case 12 :
				message = logger.formatMessage("6021", new Object[] { tce.getCause().toString(), tce.getTimerType() });
				break;
			case 13 :
				message = logger.formatMessage("6006", null);
				break;
			case 14 :
				message = logger.formatMessage("6018", new Object[] { new Integer(tce.getValue()) });
				break;
			case 15 :
				message = logger.formatMessage("6020", new Object[] { new Integer(tce.getLow()), new Integer(tce.getHigh()) });
				break;
			default :
				message = logger.formatMessage("6000", null);
				break;
		}
		
		return message;
	}

	private void doAction(TCState stateNew, int numberOfPendingUpdates) throws MqttException {
		final String METHOD_NAME = "doAction";

		// Updates that are still queued when the manager stops are dropped here without touching
		// the client.
		if (isStarted) {
			int action = getAction(stateNew);
			logger.fine(CLASS_NAME, METHOD_NAME, "17327", new Object[] { getClientId(), actionToString(action), stateNew.getLevelAsString(), new Integer(numberOfPendingUpdates)});

			switch (action) {
				case ACTION_NONE :
					break;
				case ACTION_CONNECT :
					logger.info(CLASS_NAME, METHOD_NAME, "6031", new Object[] { getClientId() });
					bufferedClient.tcConnect(stateNew);
					break;
				case ACTION_DISCONNECT :
					logger.info(CLASS_NAME, METHOD_NAME, "6032", new Object[] { getClientId() });
					bufferedClient.tcDisconnect(stateNew);
					break;
				case ACTION_STOP_OUTBOUND :
					logger.info(CLASS_NAME, METHOD_NAME, "6033", new Object[] { getClientId() });
					bufferedClient.tcStopOutbound(stateNew);
					break;
				case ACTION_RESTART_OUTBOUND :
					logger.info(CLASS_NAME, METHOD_NAME, "6034", new Object[] { getClientId() });
					bufferedClient.tcRestartOutbound(stateNew);
					break;
				case ACTION_UPDATE_RETRY :
					logger.info(CLASS_NAME, METHOD_NAME, "6035", new Object[] { getClientId() });
					bufferedClient.tcUpdateRetry(stateNew);
					break;
				default :
					MqttException e = new MqttException("6000");
					fatalError(METHOD_NAME, e);

					throw e;
			}

			// The state is recorded only after the client call returns, even for NONE. If a tc*
			// call throws, the old state stays, and the next update is compared against the last
			// level actually applied.
			this.state = stateNew;
		}
	}

	/**
	 * This always throws. It throws e1 if the client stops cleanly and e2 if stopping fails, so
	 * code after a call to it never runs.
	 */
	private void fatalError(final String method, MqttException e1) throws MqttException {
		final String METHOD_NAME = "fatalError";

		logger.fine(CLASS_NAME, METHOD_NAME, "17324", new Object[] { method, getClientId() });
		logger.ffdc(CLASS_NAME, METHOD_NAME, e1, false);

		try {
			logger.info(CLASS_NAME, METHOD_NAME, "6030", new Object[] { getClientId() });
			bufferedClient.stop();
		} catch (MqttException e2) {
			logger.fine(CLASS_NAME, METHOD_NAME, "17325", new Object[] { method, getClientId() });
			logger.ffdc(CLASS_NAME, METHOD_NAME, e2, false);

			throw e2;
		}

		throw e1;
	}

	/**
	 * Utility method used to determine the action to be processed
	 * for the change in the TCState machine, resulting in a
	 * valid input parameter for the bufferedClient that is
	 * MqttBufferedExtendedClientImpl.  This enables
	 * us to take the new level received from the TCManager
	 * and determine that we should actually be disconnecting, or
	 * indeed a non-change that still needs to be made so that the
	 * client is fit for purpose.
	 * 
	 * @param stateNew TCState instance representing the new level status of the TC state machine.
	 * @return int representing the correct action to perform based on the change in the TCState status.
	 */
	private int getAction(TCState stateNew) {
		final int[][] actions = new int[][] {
			{
				ACTION_NONE,
				ACTION_ERROR,
				ACTION_CONNECT
			},
			{
				ACTION_DISCONNECT,
				ACTION_NONE,
				ACTION_RESTART_OUTBOUND,
			},
			{
				ACTION_DISCONNECT,
				ACTION_STOP_OUTBOUND,
				ACTION_NONE
			}
		};

		// The table is indexed as actions[current level][new level], so levels must be 0, 1 or 2;
		// any other level throws ArrayIndexOutOfBoundsException. For example, 0 to 2 gives
		// CONNECT, 2 to 1 gives STOP_OUTBOUND and 1 to 2 gives RESTART_OUTBOUND. Moving from 0 to
		// 1 gives ERROR, which doAction treats as fatal and stops the client.
		int action = actions[state.getLevel()][stateNew.getLevel()];

		// An unchanged level still needs an action when the retry settings differ, so the client
		// receives the new retry values.
		if (ACTION_NONE == action && !state.retryEquals(stateNew)) {
			action = ACTION_UPDATE_RETRY;
		}

		return action;
	}

	public void handleManualOverrideConnectionRetryDuration() {
	}

	public void handleManualOverrideConnectionRetryInterval() {
	}

	public void handlePolicyConnectionRetryDuration() {
	}

	public void handlePolicyConnectionRetryInterval() {
	}

	/**
	 * Synchronized used so that any timer generated changes in TC state,
	 * do not interfere with any explicitly synchronised changes in the
	 * callback state of the TC state machine.
	 */
	public synchronized boolean handleTimerEvent(TCState tcState) {
		// The new state is only queued here and is applied later by the updater thread. It is
		// dropped if the manager is not started.
		logger.finer(CLASS_NAME, "handleTimerEvent", "17334", new Object[] { getClientId(), state.getLevelAsString(), tcState.getLevelAsString()});
		queueStateChange(tcState);
		return true;
	}
	
	/**
	 * Handle any Exceptions caught by the Timer Thread.
	 * These should be Fatal.
	 * @param tce TCException caught from TC Timer Thread.
	 */
	public void handleTimerException(TCException tce) {
		// fatalError always throws, but this callback cannot declare MqttException. The client has
		// already been stopped or the stop attempt logged by then.
		try {
			fatalError("handleTimerException(TCException)", new MqttException(createExceptionMessage(tce), tce));
		} catch (Exception e) { /* Deliberately blank */ }
	}
	
	public boolean isTransmit() {
		if (isStarted) {
			// The queue is drained first, so the level reflects every state already queued. Only
			// level 2 counts as transmitting.
			backgroundUpdater.completePendingUpdates();
			return 2 == state.getLevel();
		} else {
			return false;
		}
	}

	public void notifyConnected() throws MqttException {
		logger.finer(CLASS_NAME, "notifyConnected", "17335", new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted)});
		if (isStarted) {
			try {
				tc.notifyConnected();
			} catch (TCException tce) {
				fatalError("notifyConnected()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	public void notifyDisconnected() throws MqttException {
		logger.finer(CLASS_NAME, "notifyDisconnected", "17335", new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted)});
		if (isStarted) {
			try {
				tc.notifyDisconnected();
			} catch (TCException tce) {
				fatalError("notifyDisconnected()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	public void notifyDisconnectedAbnormally() throws MqttException {
		logger.finer(CLASS_NAME, "notifyDisconnectedAbnormally", "17335", new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted)});
		if (isStarted) {
			try {
				tc.notifyDisconnectedAbnormally();
			} catch (TCException tce) {
				fatalError("notifyDisconnectedAbnormally()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	public synchronized void notifyInboundMessageReceived() throws MqttException {
		logger.finer(CLASS_NAME, "notifyInboundMessageReceived", "17335", new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted)});
		if (isStarted) {
			try {
				tc.notifyInboundMessageReceived();
			} catch (TCException tce) {
				fatalError("notifyInboundMessageReceived()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	/**
	 * Synchronized for similar behaviour to the TCTimerHandler so that outbound
	 * message changes do not get messed up as a result of external changes
	 * occurring as they are actually made, or an explicit policy change, and
	 * it's effect on the TCState machine.
	 */
	public synchronized void notifyOutboundMessageAvailable(long totalNumberOfOutboundMessages, int highestMessagePriority) throws MqttException {
		logger.finer(CLASS_NAME, "notifyOutboundMessageAvailable", "17339",
				new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted), new Long(totalNumberOfOutboundMessages), new Integer(highestMessagePriority)});

		if (isStarted) {
			// These are kept so that a later setPolicy restart uses the latest values.
			this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
			this.highestMessagePriority = highestMessagePriority;

			try {
				queueStateChange(tc.notifyOutboundMessageAvailable(totalNumberOfOutboundMessages, highestMessagePriority));
			} catch (TCException tce) {
				fatalError("notifyOutboundMessageAvailable()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	/**
	 * Synchronized for similar behaviour to the TCTimerHandler so that outbound
	 * message changes do not get messed up as a result of external changes
	 * occurring as they are actually made, or an explicit policy change, and
	 * it's effect on the TCState machine.
	 */
	public synchronized void notifyOutboundMessageSent(long totalNumberOfOutboundMessages, int highestMessagePriority) throws MqttException {
		logger.finer(CLASS_NAME, "notifyOutboundMessageSent", "17339",
				new Object[] { getClientId(), state.getLevelAsString(), new Boolean(isStarted), new Long(totalNumberOfOutboundMessages), new Integer(highestMessagePriority)});

		if (isStarted) {
			// These are kept so that a later setPolicy restart uses the latest values.
			this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
			this.highestMessagePriority = highestMessagePriority;

			try {
				queueStateChange(tc.notifyOutboundMessageSent(totalNumberOfOutboundMessages, highestMessagePriority));
			} catch (TCException tce) {
				fatalError("notifyOutboundMessageSent()", new MqttException(createExceptionMessage(tce), tce));
			}
		}
	}

	public synchronized void setPolicy(TCPolicy tcp) {
		final String METHOD_NAME = "setPolicy";

		logger.fine(CLASS_NAME, METHOD_NAME, "17341", new Object[] { getClientId(), state.toString(), new Boolean(isStarted), tcp.getName()});

		logger.info(CLASS_NAME, METHOD_NAME, "6036", new Object[] { getClientId(), tcp.getName()});

		try {
			if (isStarted) {
				int levelOld = state.getLevel();

				// The TC is restarted under the new policy with the latest message count and
				// priority seen, so the new state reflects current traffic.
				tc.stop();
				policy = tcp;
				TCState stateNew = tc.start(policy, totalNumberOfOutboundMessages, highestMessagePriority);
				queueStateChange(stateNew);
				
				// levelOld is the last applied level, not any level still queued. When the level
				// is unchanged, the TC is told the connection status again: disconnected for level
				// 0, connected otherwise.
				if (stateNew.getLevel() == levelOld) {
					if (0 == stateNew.getLevel()) {
						notifyDisconnected();
					} else {
						notifyConnected();
					}
				}
			} else {
				// While not started, a policy is accepted only when fully stopped. Otherwise the
				// thrown MqttException is swallowed below and the policy is left unchanged.
				checkStopped(METHOD_NAME);

				policy = tcp;
			}
		} catch (TCException tce) {
			// A TC failure is logged at fine level only; setPolicy reports nothing to the caller.
			String eMessage = createExceptionMessage(tce);
			logger.fine(CLASS_NAME, METHOD_NAME, "17342",
					new Object[] { getClientId(), state.toString(), tcp.getName(), eMessage	});
		} catch (MqttException mqtte) {
			// Ignored: this method does not declare MqttException.
		}
	}

	public synchronized TCState start(long totalNumberOfOutboundMessages, int highestMessagePriority)
	throws MqttException {
		final String METHOD_NAME = "start";

		logger.fine(CLASS_NAME, METHOD_NAME, "17323", new Object[] { new Long(totalNumberOfOutboundMessages), new Integer(highestMessagePriority), getClientId(), new Boolean(isStopped), new Boolean(isStopping), new Boolean(isStarted)});

		// start requires the manager to be fully stopped and not started.
		checkStopped(METHOD_NAME);
		checkNotStarted(METHOD_NAME);

		isStopped = false;
		this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
		this.highestMessagePriority = highestMessagePriority;
	
		try {
			// The initial state is assigned directly, not queued. The client gets no action for
			// it; later states are compared against it.
			state = tc.start(policy, this.totalNumberOfOutboundMessages, this.highestMessagePriority);
		} catch (TCException tce) {
			isStopped = true;
			throw new MqttException(createExceptionMessage(tce), tce);
		}
		
		// The updater starts before isStarted is set, and its loop does nothing until isStarted
		// becomes true.
		backgroundUpdater = new BackgroundUpdater(this, getClientId());
		backgroundUpdater.start();

		
		isStarted = true;

		// This must come after isStarted is set, because notifyDisconnected does nothing while not
		// started.
		if (0 == state.getLevel()) {
			notifyDisconnected();
		}

		logger.info(CLASS_NAME, METHOD_NAME, "6037", new Object[] { getClientId()});
		
		return state;
	}

	public synchronized void stop() {
		final String METHOD_NAME = "stop";

		logger.fine(CLASS_NAME, METHOD_NAME, "17331", new Object[] { getClientId(), new Boolean(isStopped), new Boolean(isStopping), new Boolean(isStarted)});

		// A second stop is a no-op.
		if (true != isStopped) {
			isStopping = true;
			// isStarted is cleared first so that doAction, queueStateChange and the notify methods
			// ignore work while stopping.
			isStarted = false;

			tc.stop();

			backgroundUpdater.stopUpdater();
			backgroundUpdater = null;

			// After stop, the shared default instance is the current state until the next start
			// replaces it.
			state = DEFAULT_STATE_DISCONNECTED;

			isStopped = true;
			isStopping = false;			

			logger.info(CLASS_NAME, METHOD_NAME, "6038", new Object[] { getClientId()});
		}
	}

	public synchronized void transmitAsPolicy() throws MqttException {
		logger.info(CLASS_NAME, "transmitAsPolicy", "6039", new Object[] { getClientId(), (policy == null) ? null : policy.getName()});

		try {
			// The resulting state is queued and applied asynchronously. It is dropped if the
			// manager is not started.
			queueStateChange(tc.transmitAsPolicy());
		} catch (TCException tce) {
			throw new MqttException(createExceptionMessage(tce), tce);
		}
	}

	public synchronized void transmitStart() throws MqttException {
		logger.info(CLASS_NAME, "transmitStart", "6040", new Object[] { getClientId()});

		try {
			queueStateChange(tc.transmitStart());
		} catch (TCException tce) {
			throw new MqttException(createExceptionMessage(tce), tce);
		}
	}

	public synchronized void transmitStart(int retryInterval, int retryDuration, int idleTimeout) throws MqttException {
		logger.info(CLASS_NAME, "transmitStart", "6040", new Object[] { getClientId()});

		try {
			queueStateChange(tc.transmitStart(retryInterval, retryDuration, idleTimeout));
		} catch (TCException tce) {
			throw new MqttException(createExceptionMessage(tce), tce);
		}
	}

	public synchronized void transmitStop() throws MqttException {
		logger.info(CLASS_NAME, "transmitStop", "6041", new Object[] { getClientId()});

		try {
			queueStateChange(tc.transmitStop());
		} catch (TCException tce) {
			throw new MqttException(createExceptionMessage(tce), tce);
		}
	}

	/**
	 * Before start completes and after stop, state changes are discarded rather than queued.
	 */
	private void queueStateChange(TCState stateNew) {
		if (isStarted) {
			backgroundUpdater.add(stateNew);
		}
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Method used to write a State Snapshot to a nominated output
	 * by invoking the same method on the enclosed TCManager object.
	 * @param tcDataOut The Writer via which the values will be written.
	 * @throws IOException
	 */
	public void writeStateSnapshot(Writer tcDataOut, int level, String indent) throws IOException {
		tc.writeStateSnapshot(tcDataOut, level, indent);
	}
}
