/*
 * Routes every static tracing call (method entry and exit, data points, catch, throwing, finally
 * and FFST) to a single TraceInterface implementation, which the class picks once, when it is
 * initialised, by loading named classes reflectively. The static initializer tries the first
 * implementation class and then the second, and whichever loads last is kept, so the second takes
 * precedence when both can be loaded. Each static method passes its arguments unchanged to the
 * overload of the same shape on that shared instance, so the loaded implementation decides what is
 * recorded. isOn reads an interface constant instead of asking the instance.
 */
package com.ibm.mqttclient.v4.base;

import java.util.HashMap;

public class Trace
{
   /**
    * This instance is shared by all static methods and is assigned only in the static initializer.
    * It stays null unless one of the two classes loads there, so every forwarder needs that load
    * to have succeeded.
    */
   private static TraceInterface trace = null;

   static
   {
      try
      {
        // The raw Class is used with newInstance, which runs the public no-argument constructor.
        // If the class is missing or cannot be instantiated, the matching catch leaves trace
        // unchanged.
        Class mqttTraceClass = Class.forName("com.ibm.msg.client.mqtt.internal.trace.TraceMqttImpl");
        trace = (TraceInterface)mqttTraceClass.newInstance();
      }
      catch( ClassNotFoundException e ){}
      catch( InstantiationException e ){}
      catch( IllegalAccessException e ){}

      // This runs after the first attempt whatever its outcome, so a successful load here replaces
      // the instance made above.
      try
      {
        Class extendedTraceClass = Class.forName("com.ibm.msg.client.mqtt.internal.trace.TraceExtendedImpl");
        // The cast is checked at run time. A class that does not implement TraceInterface throws
        // ClassCastException, which none of these catches handle, so class initialisation of Trace
        // fails.
        trace = (TraceInterface)extendedTraceClass.newInstance();
      }
      catch( ClassNotFoundException e ){}
      catch( InstantiationException e ){}
      catch( IllegalAccessException e ){}
   }

   /**
    * The constructor is private and everything is static, so no Trace objects exist.
    */
   private Trace(){}

   /*
    * Trace Methods
    */

   public static void entry(Object parentClass, String implementerClass, String methodSignature, Object[] parameters)
   {
      trace.entry(parentClass, implementerClass, methodSignature, parameters);
   }

   public static void entry(Object parentClass, String implementerClass, String methodSignature)
   {
      trace.entry(parentClass, implementerClass, methodSignature);
   }

   public static void entry(String parentClassName, String methodSignature)
   {
      trace.entry(parentClassName, methodSignature);
   }

   public static void entry(String parentClassName, String methodSignature, Object[] parameters)
   {
      trace.entry(parentClassName, methodSignature, parameters);
   }

   /**
    * The exit overloads differ only in whether they carry a return value, an exit index, both or
    * neither, and in whether the caller is given as an object plus an implementer name or as a
    * class name string.
    */
   public static void exit (Object parentClass, String implementerClass, String methodSignature, Object returnValue, int exitIndex)
   {
      trace.exit(parentClass, implementerClass, methodSignature, returnValue, exitIndex);
   }

   public static void exit (Object parentClass, String implementerClass, String methodSignature)
   {
      trace.exit(parentClass, implementerClass, methodSignature);
   }

   public static void exit (Object parentClass, String implementerClass, String methodSignature, Object returnValue)
   {
      trace.exit(parentClass, implementerClass, methodSignature, returnValue);
   }

   public static void exit (String parentClassName, String methodSignature)
   {
      trace.exit(parentClassName, methodSignature);
   }

   public static void exit (String parentClassName, String methodSignature, Object returnValue)
   {
      trace.exit(parentClassName, methodSignature, returnValue);
   }

   public static void exit (Object parentClass, String implementerClass, String methodSignature, int exitIndex)
   {
      trace.exit(parentClass, implementerClass, methodSignature, exitIndex);
   }

   public static void exit (String parentClassName, String methodSignature, int exitIndex)
   {
      trace.exit(parentClassName, methodSignature, exitIndex);
   }

   public static void exit (String parentClassName, String methodSignature, Object returnValue, int exitIndex)
   {
      trace.exit(parentClassName, methodSignature, returnValue, exitIndex);
   }

   /*
    * Trace Data Methods
    */

   public static void traceData(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data)
   {
      // traceData and data take identical arguments but call distinct interface methods, so any
      // difference between them lies in the loaded implementation.
      trace.traceData(parentClass, implementerClass, methodSignature, uniqueDescription, data);
   }

   public static void data(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data)
   {
      trace.data(parentClass, implementerClass, methodSignature, uniqueDescription, data);
   }

   public static void traceData(String parentClassName, String methodSignature, String uniqueDescription, Object data)
   {
      trace.traceData(parentClassName, methodSignature, uniqueDescription, data);
   }

   public static void data(String parentClassName, String methodSignature, String uniqueDescription, Object data)
   {
      trace.data(parentClassName, methodSignature, uniqueDescription, data);
   }

   public static void traceData(Object parentClass, String implementerClass, String uniqueDescription, Object data)
   {
      trace.traceData(parentClass, implementerClass, uniqueDescription, data);
   }

   public static void data(Object parentClass, String implementerClass, String uniqueDescription, Object data)
   {
      trace.data(parentClass, implementerClass, uniqueDescription, data);
   }

   public static void traceData(String parentClassName, String uniqueDescription, Object data)
   {
      trace.traceData(parentClassName, uniqueDescription, data);
   }

   public static void data(String parentClassName, String uniqueDescription, Object data)
   {
      trace.data(parentClassName, uniqueDescription, data);
   }


   /*
    * Trace catchBlock Methods
    */

   public static void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex)
   {
      // catchBlock and throwing have the same four shapes, each taking the Throwable with an
      // optional exit index.
      trace.catchBlock(parentClass, implementerClass, methodSignature, thrown, exitIndex);
   }

   public static void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown)
   {
      trace.catchBlock(parentClass, implementerClass, methodSignature, thrown);
   }

   public static void catchBlock(String parentClassName, String methodSignature, Throwable thrown)
   {
      trace.catchBlock(parentClassName, methodSignature, thrown);
   }

   public static void catchBlock(String parentClassName, String methodSignature, Throwable thrown, int exitIndex)
   {
      trace.catchBlock(parentClassName, methodSignature, thrown, exitIndex);
   }

   /*
    * Trace throwing Methods
    */

   public static void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex)
   {
      trace.throwing(parentClass, implementerClass, methodSignature, thrown, exitIndex);
   }

   public static void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown)
   {
      trace.throwing(parentClass, implementerClass, methodSignature, thrown);
   }

   public static void throwing(String parentClassName, String methodSignature, Throwable thrown)
   {
      trace.throwing(parentClassName, methodSignature, thrown);
   }

   public static void throwing(String parentClassName, String methodSignature, Throwable thrown, int exitIndex)
   {
      trace.throwing(parentClassName, methodSignature, thrown, exitIndex);
   }

   /*
    * Trace finally Methods
    */

   public static void finallyBlock(Object parentClass, String implementerClass, String methodSignature, int exitIndex)
   {
      // The finallyBlock overloads carry no return value or Throwable, only an optional exit
      // index.
      trace.finallyBlock(parentClass, implementerClass, methodSignature, exitIndex);
   }

   public static void finallyBlock(Object parentClass, String implementerClass, String methodSignature)
   {
      trace.finallyBlock(parentClass, implementerClass, methodSignature);
   }

   public static void finallyBlock(String parentClassName, String methodSignature)
   {
      trace.finallyBlock(parentClassName, methodSignature);
   }

   public static void finallyBlock(String parentClassName, String methodSignature, int exitIndex)
   {
      trace.finallyBlock(parentClassName, methodSignature, exitIndex);
   }

   /*
    * Trace ffst Methods
    */

   public static void ffst(Object sourceClass, String methodSignature, String probeID, HashMap data)
   {
      // The HashMap reaches the implementation as the same reference. This forwarder neither reads
      // nor copies it.
      trace.ffst(sourceClass, methodSignature, probeID, data);
   }

   public static void ffst(String sourceClassName, String methodSignature, String probeID, HashMap data)
   {
      trace.ffst(sourceClassName, methodSignature, probeID, data);
   }

   /*
    * Trace Other Methods
    */
   public static boolean isOn()
   {
      // isOn is a field of an interface, so it is implicitly static and final with the constant
      // value false. Reading it through trace uses the constant, whatever implementation was
      // loaded, and does not dereference the instance.
      return trace.isOn;
   }

}
