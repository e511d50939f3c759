package com.ibm.mqttclient.v4.base;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Any MQTT error that occurs throws this exception specifying the nature of the error in the
 * message and cause
 *  
 */
public class MqttException extends Exception {

    /**
     * Set once by the static initializer. When true, Throwable's own cause chaining is used and
     * legacyCause stays null.
     */
    private static boolean RECURSIVE_EXCEPTIONS = false;
    /**
     * Holds the cause only when the runtime's Throwable has no getCause.
     */
    private Throwable legacyCause = null;
    
    /**
     * Empty constructor
     */
    public MqttException()
    {
    }

    public MqttException(String reason) {
        this (reason, null);
    }
    
    /**
     * Constructs an instance of
     * <code>MqttException</code> with the referenced reason and cause
     * 
     * 
     * @param reason
     *                the reason for the exception
     * @param cause
     *                the cause exception
     */
    public MqttException(
          String reason,
          Throwable cause) 
    {
        super(reason);
        initCause (cause);
    }

    /**
     * Constructs an instance of
     * <code>MqttException</code> with the referenced cause
     * 
     * 
     * @param cause
     *                the cause exception
     */
    public MqttException(Throwable cause) {
        initCause (cause);
    }
    
    /**
     * Returns the cause of the exception
     * 
     * 
     * @return the cause exception
     */
    public Throwable getCause() {
        // Reads the cause from whichever chaining mode was chosen when the class loaded.
        if (RECURSIVE_EXCEPTIONS) {
            return super.getCause();
        } else {
            return this.legacyCause;
        }
    }
    
    /**
     * On runtimes with built-in chaining, Throwable.initCause allows only one call, including the
     * null passed by MqttException(String). A later initCause on such an instance throws
     * IllegalStateException.
     */
    public Throwable initCause (Throwable theCause) {
        if (RECURSIVE_EXCEPTIONS) {
            return super.initCause(theCause);
        } else {
            // In legacy mode only a non-null cause counts as set. After a null cause, a later call
            // may still set one.
            if (this.legacyCause != null) {
                throw new IllegalStateException();
            } else if (theCause == this) {
                // An exception cannot be its own cause, as with Throwable.initCause.
                throw new IllegalArgumentException();
            } else {
                this.legacyCause = theCause;
                return this;
            }
        }
    }
    
    public void printStackTrace() {
        printStackTrace(System.err);
    }
    
    public void printStackTrace (PrintStream pStream) {
        super.printStackTrace(pStream);
        // With built-in chaining, super.printStackTrace already prints the cause. Printing it here
        // only in legacy mode avoids printing it twice.
        if (!RECURSIVE_EXCEPTIONS && legacyCause != null) {
            pStream.print("Caused by: ");
            legacyCause.printStackTrace(pStream);
        }
    }
    
    public void printStackTrace (PrintWriter pWriter) {
        super.printStackTrace(pWriter);
        if (!RECURSIVE_EXCEPTIONS && legacyCause != null) {
            pWriter.print("Caused by: ");
            legacyCause.printStackTrace(pWriter);
        }
    }
    
    static Class throwableClass;
    
    // Use the built-in cause chaining if this runtime's Throwable supports it
    static {
        try {
            // The Throwable class is looked up once and cached in throwableClass.
            Class tClass = throwableClass == null ? (throwableClass = classForName ("java.lang.Throwable")) : throwableClass;
            // A null parameter list means the no-argument getCause. If it is absent,
            // NoSuchMethodException leaves RECURSIVE_EXCEPTIONS false.
            tClass.getMethod("getCause", null);
            RECURSIVE_EXCEPTIONS = true;
        } catch (NoSuchMethodException nsme) {
            // No Op.
        }
    }
    
    
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A class that cannot be found becomes an Error, so a failing lookup here stops class
			// initialisation.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
