/*
 * Declares the client's logging contract: seven numbered levels, and calls that each take the
 * source class and method, a message id, and optionally inserts and a throwable. Beside the
 * methods named after a level, log, trace and isLoggable take the level as a number. The ffdc
 * calls take a throwable and a needReThrow flag, and closeLogger ends the logger.
 */
package com.ibm.micro.logging;

/**
 * Logging interface of the client. Messages are given as catalogue ids with their inserts,
 * together with the class and method they come from.
 */
public interface Logger {
	/**
	 * The numbers rise with detail: SEVERE is 1, the most serious, and FINEST is 7, the finest, so
	 * a larger value means a less serious message.
	 */
	public static final int SEVERE = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int CONFIG = 4;
	public static final int FINE = 5;
	public static final int FINER = 6;
	public static final int FINEST = 7;

	public void config(String sourceClass, String sourceMethod, String msg);
	public void config(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void config(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown);
	/**
	 * There are three ffdc forms: one with a message, inserts and a throwable, one with the
	 * throwable alone, and one with the thread as well; each takes the needReThrow flag.
	 */
	public void ffdc(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown, boolean needReThrow);
	public void ffdc(String sourceClass, String sourceMethod, Throwable thrown, boolean needReThrow);
	public void ffdc(String sourceClass, String sourceMethod, Thread theThread, Throwable thrown, boolean needReThrow);
	public void fine(String sourceClass, String sourceMethod, String msg);
	public void fine(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void finer(String sourceClass, String sourceMethod, String msg);
	public void finer(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void finest(String sourceClass, String sourceMethod, String msg);
	public void finest(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	/**
	 * Builds text from a message id and its inserts and returns it as a String.
	 */
	public String formatMessage(String msg, Object[] inserts);
	public void info(String sourceClass, String sourceMethod, String msg);
	public void info(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void info(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown);
	/**
	 * Takes the level as a number, like log and trace, and unlike the methods named after a level.
	 */
	public boolean isLoggable(int loggingLevel);
	public void log(int loggingLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown);
	public void severe(String sourceClass, String sourceMethod, String msg);
	public void severe(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void severe(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown);
	public void trace(int traceLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void warning(String sourceClass, String sourceMethod, String msg);
	public void warning(String sourceClass, String sourceMethod, String msg, Object[] inserts);
	public void warning(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown);
	/**
	 * The interface shows no way to reopen a logger once this is called.
	 */
	public void closeLogger();
}
