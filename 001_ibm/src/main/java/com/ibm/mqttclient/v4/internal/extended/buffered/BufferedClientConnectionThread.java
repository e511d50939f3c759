/*
 * Runs a client's connect and disconnect work on its own thread, driven by a small state machine.
 * Callers request a state through doConnect, doDisconnect, doReconnect or close, each setting it
 * under this object's monitor and calling notifyAll, while run waits in the idle states until
 * woken. In CONNECTING, run calls the client's onConnect and retries not-connected failures by the
 * interval and duration set in update. In DISCONNECTING or CLOSED it calls onDisconnect. Since run
 * holds the monitor except while waiting, callers block until an onConnect or onDisconnect call in
 * progress returns.
 */
package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.micro.internal.tc.TCState;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttNotConnectedException;
import com.ibm.mqttclient.v4.base.Trace;

/**
 * Handles connections for the client.
 */
class BufferedClientConnectionThread extends Thread {
	private MqttBufferedExtendedClientImpl client;
	
	/**
	 * Seconds between connect attempts, with -1 meaning fail without retrying; run multiplies it
	 * by 1000 for wait.
	 */
	private long retryInterval;
	/**
	 * Minutes to keep retrying, with -2 meaning no limit.
	 */
	private long retryDuration;
	/**
	 * Time in milliseconds after which no new retry starts; 0 when the duration has no limit.
	 */
	private long retryEndtime;

	private short state = DISCONNECTED;

	private static final short DISCONNECTED = 0;
	private static final short DISCONNECTING = 1;
	private static final short CONNECTING = 2;
	private static final short CONNECTED = 3;
	private static final short FAILED = 4;
	private static final short CLOSED = 5;

	public BufferedClientConnectionThread(MqttBufferedExtendedClientImpl client){
		super("JMS Client Connection");
		this.client = client;
	}

	private void update(int retryInterval, int retryDuration, boolean isConnecting){
		synchronized(this){
			this.retryInterval = retryInterval;
			this.retryDuration = retryDuration;
	
			// Example: a duration of 5 gives an end time 300000 ms from now.
			if (retryDuration != -2){
				this.retryEndtime = System.currentTimeMillis() + (60000 * this.retryDuration);
			} else {
				this.retryEndtime = 0L;
			}
	
			if(isConnecting){
				this.state = CONNECTING;
			}
			notifyAll();
		}
	}
	
	/**
	 * Refreshes only the retry fields and end time; the state is left as it is, though a waiting
	 * run loop is woken and goes back to waiting.
	 */
	protected void checkNewRetryParameters(TCState tcState){
		if(tcState.getRetryDuration() != this.retryDuration || tcState.getRetryInterval() != this.retryInterval){
			update(tcState.getRetryInterval(), tcState.getRetryDuration(), false);
		}
	}
	
	public void doConnect(int retryInterval, int retryDuration){
		update(retryInterval, retryDuration, true);
	}

	public void doDisconnect(){
		synchronized(this){
			if(state != CLOSED)
				state = DISCONNECTING;
			notifyAll();
		}
	}

	public void doReconnect(){
		synchronized(this){
			// As in doDisconnect, a closed thread stays closed.
			if(state != CLOSED)
				state = CONNECTING;
			notifyAll();
		}
	}
	
	public void close(){
		Trace.entry(this, "BufferedClientConnectionThread", "close()");

		synchronized(this){
			this.state = CLOSED;
			notifyAll();
		}

		Trace.exit(this, "BufferedClientConnectionThread", "close()");
	}
	
	public short getConnectionState(){
		return state;
	}

	public void run(){
		Trace.entry(this, "BufferedClientConnectionThread", "run()");

		synchronized(this){
			while( this.state != CLOSED){
				// Waking does not mean the state changed, so each branch below checks it again.
				if(this.state == FAILED || this.state == CONNECTED || this.state == DISCONNECTED){
					try{
						wait();
					} catch (InterruptedException ignore){}
				}
				if(this.state == CONNECTING){
					try{
						client.onConnect();
						this.state = CONNECTED;
						continue;
					} catch (MqttException me){
						if (me instanceof MqttNotConnectedException) {
							if (this.retryInterval == -1){
								state = FAILED;
								client.handleException(new MqttNotConnectedException());
								continue;
							} else if (this.retryDuration == -2 || (System.currentTimeMillis() + (retryInterval * 1000)) < this.retryEndtime) {
								if (retryInterval != 0){
									try {
										Trace.data(this, "BufferedClientConnectionThread", "Waiting for " + (retryInterval * 1000), "");
										wait(retryInterval * 1000);
									} catch (InterruptedException ignore){}
								}
							} else {
								// We don't want to try and wait for any longer so we end this thread.
								state = FAILED;
								continue;
							}
						}
						// Other exceptions leave the state CONNECTING, so the next pass calls
						// onConnect again.
						continue;
					}
				}
				// CLOSED also takes this branch, so close disconnects the client once before the
				// loop ends.
				if(this.state == DISCONNECTING || this.state == CLOSED){
					try{
						client.onDisconnect(true);
						if(this.state == DISCONNECTING)
							this.state = DISCONNECTED;
						continue;
					} catch (Exception e){ /* Gone wrong so mark as failed and don't retry */
						// After a failure the thread waits for a new request instead of retrying
						// the disconnect. A closed thread stays closed, so the loop still ends.
						client.performFFDC(Thread.currentThread(), e, true);
						if(this.state == DISCONNECTING)
							this.state = FAILED;
					}
				}
			}
		}

		Trace.exit(this, "BufferedClientConnectionThread", "run()");
	}
}
