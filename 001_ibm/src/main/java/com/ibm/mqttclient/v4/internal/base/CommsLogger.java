/*
 * Adapts the Logger interface onto the Trace facility: every severity and trace level funnels into
 * traceData, which formats the message and writes it with Trace.data. Numeric message ids are
 * resolved against two resource bundles loaded in the constructor, comms messages first and trace
 * messages second, while any other text is formatted as it stands. FFDC requests go to the
 * platform handler supplied at construction, if there is one.
 */
package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.eventlog.common.MessageFormat;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttclient.v4.base.Trace;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Logger for the Mqtt Comms group of classes. 
 * This uses ResourceBundles for the comms messages and the trace messages,
 * and writes everything to the trace.
 *
 */
public class CommsLogger implements Logger {
	/**
	 * Name of the resource bundle holding the comms messages.
	 */
	private static final String CAT_NAME = "com.ibm.mqttdirect.core.factory.j2se.CommsResourceBundle";
	/**
	 * ResourceBundle for the errors, warning messages and comment.
	 */
	private ResourceBundle commsLog;
	/**
	 * ResourceBundle for the trace messages.
	 */
	private ResourceBundle traceMessageCatalog;
	
	/**
	 * Reference to the FFDC handler provided by the platform.
	 */
	private FFDC ffdcHandler;
	
	/**
	 * The category ID used in formatted messages.
	 */
	private String catId;
	
	public CommsLogger(FFDC ffdcHandler) {
		commsLog = null;
		traceMessageCatalog = null;
		this.ffdcHandler = null;
		this.catId = null;
		
		this.ffdcHandler = ffdcHandler;
		// ResourceBundle.getBundle throws MissingResourceException if either bundle cannot be
		// found, so construction fails instead of leaving the logger without catalogues.
		commsLog = ResourceBundle.getBundle(CAT_NAME);
		traceMessageCatalog = ResourceBundle.getBundle("com.ibm.micro.logging.j2se.trace_msgs");
		// Key "0" of the comms bundle supplies the category id passed to every log-trace
		// formatting call; if that key is missing, construction fails the same way.
		catId = commsLog.getString("0");		
	}
	
	public void config(String sourceClass, String sourceMethod, String msg) {
		this.config(sourceClass, sourceMethod, msg, null, null);
	}
	
	public void config(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.config(sourceClass, sourceMethod, msg, inserts, null);		
	}
	
	public void config(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, thrown, "CONFIG");
	}
	
	/**
	 * Unlike the other two ffdc overloads, this one first records the message at SEVERE. The FFDC
	 * call is skipped when no handler was given or after closeLogger has cleared it.
	 */
	public void ffdc(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown, boolean needReThrow) {
		this.severe(sourceClass, sourceMethod, msg, inserts, thrown);
		if (null != ffdcHandler) {
			ffdcHandler.performFFDC(Thread.currentThread(), thrown, needReThrow);
		}
	}
	
	public void ffdc(String sourceClass, String sourceMethod, Throwable thrown, boolean needReThrow) {
		if (null != ffdcHandler) {
			ffdcHandler.performFFDC(Thread.currentThread(), thrown, needReThrow);
		}
	}
	/**
	 * Captures FFDC against the supplied thread rather than the calling one.
	 */
	public void ffdc(String sourceClass, String sourceMethod, Thread theThread, Throwable thrown, boolean needReThrow){
		if (null != ffdcHandler) {
			ffdcHandler.performFFDC(theThread, thrown, needReThrow);
		}
	}
	
	/**
	 * The fine, finer and finest variants never pass a throwable on to traceData.
	 */
	public void fine(String sourceClass, String sourceMethod, String msg) {
		this.fine(sourceClass, sourceMethod, msg, null);
	}
	
	public void fine(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, null, "FINE");
	}
	
	public void finer(String sourceClass, String sourceMethod, String msg) {
		this.finer(sourceClass, sourceMethod, msg, null);
	}
	
	public void finer(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, null, "FINER");
	}

	public void finest(String sourceClass, String sourceMethod, String msg) {
		this.finest(sourceClass, sourceMethod, msg, null);
	}
	
	public void finest(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, null, "FINEST");
	}
	
	/**
	 * Example: msg "1234" parses as a number, so its text comes from the comms bundle, or from the
	 * trace bundle if the comms bundle lacks it, and is formatted under id "1234". Msg "socket
	 * closed" fails to parse and is formatted as its own text under id "?". Only
	 * NumberFormatException is caught, so a numeric id missing from both bundles surfaces as
	 * MissingResourceException.
	 */
	private String formatMessageForLogTrace(String msg, Object[] inserts) {
		String formattedMessage = null;
		try {
			// Only numeric message ids are looked up in the catalogues
			Long.valueOf(msg);
			String msgText = "";
			try {
				msgText = this.commsLog.getString(msg);
			} catch (MissingResourceException mre) {
				msgText = this.traceMessageCatalog.getString(msg);
			}
			formattedMessage =  MessageFormat.formatMessageForLogTrace(catId, msg, "JMSTT", msgText, inserts);
		} catch (NumberFormatException nfe) {
			// Ignore the exception as we don't have a number so not a valid key
		}
		if (null == formattedMessage) {
			// Not found a key so format plain string with parameters included
			formattedMessage = MessageFormat.formatMessageForLogTrace(catId, "?", "JMSTT", msg, inserts);
		}
		return formattedMessage;
	}

	/**
	 * Uses the same lookup order as formatMessageForLogTrace, but formats with formatMessagePlain,
	 * so the result is just the message text with inserts applied and carries no category id or
	 * message id.
	 */
	public String formatMessage(String msg, Object[] inserts) {
		String formattedMessage = null;
		try {
			// Only numeric message ids are looked up in the catalogues
			Long.valueOf(msg);
			String msgText = "";
			try {
				msgText = this.commsLog.getString(msg);
			} catch (MissingResourceException mre) {
				msgText = this.traceMessageCatalog.getString(msg);
			}
			formattedMessage =  MessageFormat.formatMessagePlain(msgText, inserts);
		} catch (NumberFormatException nfe) {
			// Ignore the exception as we don't have a number so not a valid key
		}
		if (null == formattedMessage) {
			// Not found a key so format plain string with parameters included
			formattedMessage = MessageFormat.formatMessagePlain(msg, inserts);
		}
		return formattedMessage;
	}

	public void info(String sourceClass, String sourceMethod, String msg) {
		this.info(sourceClass, sourceMethod, msg, null, null);
	}
	
	public void info(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.info(sourceClass, sourceMethod, msg, inserts, null);
	}
	
	public void info(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, thrown, "INFO");
	}
	
	/**
	 * The requested level is ignored: every level counts as loggable exactly when Trace is on.
	 */
	public boolean isLoggable(int loggingLevel) {
		return Trace.isOn();
	}

	/**
	 * Maps levels 1 to 4 onto severe, warning, info and config, and drops any other level
	 * silently. For example, log(5, ...) writes nothing, although trace(5, ...) would write FINE.
	 */
	public void log(int loggingLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown) {
		if (1 == loggingLevel) {
			this.severe(sourceClass,sourceMethod, msg, inserts, thrown);
		} else if (2 == loggingLevel) {
			this.warning(sourceClass, sourceMethod, msg, inserts, thrown);
		} else if (3 == loggingLevel) {
			this.info(sourceClass, sourceMethod, msg, inserts, thrown);
		} else if (4 == loggingLevel) {
			this.config(sourceClass, sourceMethod, msg, inserts, thrown);
		}
	}
	
	public void severe(String sourceClass, String sourceMethod, String msg) {
		this.severe(sourceClass, sourceMethod, msg, null, null);
	}

	public void severe(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.severe(sourceClass, sourceMethod, msg, inserts, null);
	}
	
	public void severe(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, thrown, "SEVERE");
	}
	
	/**
	 * Levels 5, 6 and 7 map to fine, finer and finest, and other values produce no output. There
	 * is no throwable here, unlike log.
	 */
	public void trace(int traceLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		if (5 == traceLevel) {
			this.fine(sourceClass, sourceMethod, msg, inserts);
		} else if (6 == traceLevel) {
			this.finer(sourceClass, sourceMethod, msg, inserts);
		} else if (7 == traceLevel) {
			this.finest(sourceClass, sourceMethod, msg, inserts);
		}
	}

	public void warning(String sourceClass, String sourceMethod, String msg) {
		this.warning(sourceClass, sourceMethod, msg, null, null);
	}
	
	public void warning(String sourceClass, String sourceMethod, String msg, Object[] inserts) {
		this.warning(sourceClass, sourceMethod, msg, inserts, null);
	}

	public void warning(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown) {
		this.traceData(sourceClass, sourceMethod, msg, inserts, thrown, "WARNING");
	}
	
	/**
	 * Common sink for every level: uniqueDescription is the level label, such as "SEVERE" or
	 * "FINEST", written alongside the formatted text. A non-null throwable is also passed to
	 * Trace.catchBlock.
	 */
	private void traceData(String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable thrown, String uniqueDescription) {
		Trace.data(sourceClass, sourceMethod, uniqueDescription, this.formatMessageForLogTrace(msg, inserts)); 
		if (thrown != null) {
			Trace.catchBlock(sourceClass, sourceMethod, thrown);
		}		
	}
	
	/**
	 * Drops both bundles and the FFDC handler, so the ffdc methods do nothing afterwards; catId is
	 * kept.
	 */
	public void closeLogger() {
		this.commsLog = null;
		this.traceMessageCatalog = null;
		this.ffdcHandler = null;
	}
}
