package com.ibm.micro.trace.core;

/**
 * A named trace point with a trace level; records are written only for the levels it traces.
 */
public interface Trace {
	public String getName();
	public byte getTraceLevel();
	public boolean isTraceable(byte tpLevel);
	public void setTraceLevel(byte level);
	public void trace(byte tpLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void traceForced(byte tpLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void traceLogMessage(String catalogIdentifier, byte level, String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable throwable);
}
