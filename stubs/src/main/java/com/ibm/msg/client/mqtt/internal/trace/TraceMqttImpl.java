/*
 * Every overload funnels into write(), which logs with the resolved class name and the method
 * signature as source. The class name is the implementer string when one is given, otherwise the
 * parent object's class name, otherwise null. Overloads without an exit index pass 0, and those
 * without a signature pass null.
 */
package com.ibm.msg.client.mqtt.internal.trace;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.mqttclient.v4.base.TraceInterface;

/**
 * Stand-in for the trace implementation of the JMS provider layer that calls this library.
 * com.ibm.mqttclient.v4.base.Trace loads it by name. It writes through java.util.logging under the
 * logger "com.ibm.mqttclient.trace": entry and exit at FINER, data, catch and throwing at FINE,
 * finally at FINEST, ffst at SEVERE. Switch it on with the java.util.logging configuration.
 */
public class TraceMqttImpl implements TraceInterface {
	private static final Logger log = Logger.getLogger("com.ibm.mqttclient.trace");

	private static String name(Object parent, String implementer) {
		return (implementer != null) ? implementer : (parent == null ? null : parent.getClass().getName());
	}

	private static void write(Level level, String cls, String method, String text, Throwable thrown) {
		if (log.isLoggable(level)) {
			log.logp(level, cls, method, text, thrown);
		}
	}

	public void entry(Object parentClass, String implementerClass, String methodSignature, Object[] parameters) {
		write(Level.FINER, name(parentClass, implementerClass), methodSignature, "ENTRY " + java.util.Arrays.toString(parameters), null);
	}

	public void entry(Object parentClass, String implementerClass, String methodSignature) {
		write(Level.FINER, name(parentClass, implementerClass), methodSignature, "ENTRY", null);
	}

	public void entry(String parentClassName, String methodSignature) {
		entry(null, parentClassName, methodSignature);
	}

	public void entry(String parentClassName, String methodSignature, Object[] parameters) {
		entry(null, parentClassName, methodSignature, parameters);
	}

	public void exit(Object parentClass, String implementerClass, String methodSignature, Object returnValue, int exitIndex) {
		write(Level.FINER, name(parentClass, implementerClass), methodSignature, "RETURN " + exitIndex + " " + returnValue, null);
	}

	public void exit(Object parentClass, String implementerClass, String methodSignature) {
		write(Level.FINER, name(parentClass, implementerClass), methodSignature, "RETURN", null);
	}

	public void exit(Object parentClass, String implementerClass, String methodSignature, Object returnValue) {
		exit(parentClass, implementerClass, methodSignature, returnValue, 0);
	}

	public void exit(String parentClassName, String methodSignature) {
		exit((Object) null, parentClassName, methodSignature);
	}

	public void exit(String parentClassName, String methodSignature, Object returnValue) {
		exit(null, parentClassName, methodSignature, returnValue, 0);
	}

	public void exit(Object parentClass, String implementerClass, String methodSignature, int exitIndex) {
		exit(parentClass, implementerClass, methodSignature, null, exitIndex);
	}

	public void exit(String parentClassName, String methodSignature, int exitIndex) {
		exit(null, parentClassName, methodSignature, null, exitIndex);
	}

	public void exit(String parentClassName, String methodSignature, Object returnValue, int exitIndex) {
		exit(null, parentClassName, methodSignature, returnValue, exitIndex);
	}

	public void traceData(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data) {
		write(Level.FINE, name(parentClass, implementerClass), methodSignature, uniqueDescription + " " + data, null);
	}

	public void data(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data) {
		traceData(parentClass, implementerClass, methodSignature, uniqueDescription, data);
	}

	public void traceData(String parentClassName, String methodSignature, String uniqueDescription, Object data) {
		traceData(null, parentClassName, methodSignature, uniqueDescription, data);
	}

	public void data(String parentClassName, String methodSignature, String uniqueDescription, Object data) {
		traceData(null, parentClassName, methodSignature, uniqueDescription, data);
	}

	public void traceData(Object parentClass, String implementerClass, String uniqueDescription, Object data) {
		traceData(parentClass, implementerClass, null, uniqueDescription, data);
	}

	public void data(Object parentClass, String implementerClass, String uniqueDescription, Object data) {
		traceData(parentClass, implementerClass, null, uniqueDescription, data);
	}

	public void traceData(String parentClassName, String uniqueDescription, Object data) {
		traceData(null, parentClassName, null, uniqueDescription, data);
	}

	public void data(String parentClassName, String uniqueDescription, Object data) {
		traceData(null, parentClassName, null, uniqueDescription, data);
	}

	public void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex) {
		write(Level.FINE, name(parentClass, implementerClass), methodSignature, "CATCH " + exitIndex, thrown);
	}

	public void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown) {
		catchBlock(parentClass, implementerClass, methodSignature, thrown, 0);
	}

	public void catchBlock(String parentClassName, String methodSignature, Throwable thrown) {
		catchBlock(null, parentClassName, methodSignature, thrown, 0);
	}

	public void catchBlock(String parentClassName, String methodSignature, Throwable thrown, int exitIndex) {
		catchBlock(null, parentClassName, methodSignature, thrown, exitIndex);
	}

	public void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex) {
		write(Level.FINE, name(parentClass, implementerClass), methodSignature, "THROW " + exitIndex, thrown);
	}

	public void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown) {
		throwing(parentClass, implementerClass, methodSignature, thrown, 0);
	}

	public void throwing(String parentClassName, String methodSignature, Throwable thrown) {
		throwing(null, parentClassName, methodSignature, thrown, 0);
	}

	public void throwing(String parentClassName, String methodSignature, Throwable thrown, int exitIndex) {
		throwing(null, parentClassName, methodSignature, thrown, exitIndex);
	}

	public void finallyBlock(Object parentClass, String implementerClass, String methodSignature, int exitIndex) {
		write(Level.FINEST, name(parentClass, implementerClass), methodSignature, "FINALLY " + exitIndex, null);
	}

	public void finallyBlock(Object parentClass, String implementerClass, String methodSignature) {
		finallyBlock(parentClass, implementerClass, methodSignature, 0);
	}

	public void finallyBlock(String parentClassName, String methodSignature) {
		finallyBlock(null, parentClassName, methodSignature, 0);
	}

	public void finallyBlock(String parentClassName, String methodSignature, int exitIndex) {
		finallyBlock(null, parentClassName, methodSignature, exitIndex);
	}

	public void ffst(Object sourceClass, String methodSignature, String probeID, HashMap data) {
		write(Level.SEVERE, name(sourceClass, null), methodSignature, "FFST " + probeID + " " + data, null);
	}

	public void ffst(String sourceClassName, String methodSignature, String probeID, HashMap data) {
		write(Level.SEVERE, sourceClassName, methodSignature, "FFST " + probeID + " " + data, null);
	}
}
