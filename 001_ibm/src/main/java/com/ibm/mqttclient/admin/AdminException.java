package com.ibm.mqttclient.admin;

/**
 * Thrown by the administration interfaces when a setting is not valid or an action on the client
 * fails.
 */
public class AdminException extends Exception {
	private static final long serialVersionUID = 300L;

	public AdminException(String msg) {
		super(msg);
	}

	public AdminException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
