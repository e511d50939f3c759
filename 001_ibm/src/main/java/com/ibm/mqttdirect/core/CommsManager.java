package com.ibm.mqttdirect.core;

import com.ibm.micro.logging.Logger;
import com.ibm.mqttclient.v4.internal.base.CommsLogger;

/**
 * Base of the communications managers: holds the logger of the stacks they manage.
 */
public abstract class CommsManager {
	protected Logger log;

	protected void setLog(Logger log) {
		this.log = log;
	}

	/**
	 * Sets up a logger that writes to the trace with the comms catalogue. No file is written, so
	 * the name is not used.
	 */
	protected void initLog(String logName) {
		setLog(new CommsLogger(null));
	}

	public Logger getLogger() {
		return log;
	}
}
