/*
 * Declares the operations that a reflectively loaded trace implementation must supply: method
 * entry and exit, data points, catch, throwing, finally and FFST. Each comes in overloads that
 * identify the caller either by an object plus an implementer class name or by a class name string
 * alone. Trace forwards each of its static methods to the overload here with the same parameters.
 */
package com.ibm.mqttclient.v4.base;

import java.util.HashMap;

/**
 * The set of trace operations (Method Entry, Method Exit, Data points,
 * catch, throwing and finally blocks, and FFST) that a trace
 * implementation loaded by the Trace class provides.
 */
public interface TraceInterface
{
   /**
    * Fields of an interface are implicitly public static final, so isOn is a compile-time constant
    * false. An implementation cannot change it; it can only declare a separate field that hides
    * it.
    */
   public boolean isOn = false;

   /**
    * In the object-based overloads, the caller passes its instance and an implementer class name
    * as separate arguments. The string-based overloads carry only a class name.
    */
   public void entry(Object parentClass, String implementerClass, String methodSignature, Object[] parameters);
   public void entry(Object parentClass, String implementerClass, String methodSignature);
   public void entry(String parentClassName, String methodSignature);
   public void entry(String parentClassName, String methodSignature, Object[] parameters);
   /**
    * Exit variants combine an optional return value with an optional int exit index, giving eight
    * shapes across the two ways of naming the caller.
    */
   public void exit(Object parentClass, String implementerClass, String methodSignature, Object returnValue, int exitIndex);
   public void exit(Object parentClass, String implementerClass, String methodSignature);
   public void exit(Object parentClass, String implementerClass, String methodSignature, Object returnValue);
   public void exit(String parentClassName, String methodSignature);
   public void exit(String parentClassName, String methodSignature, Object returnValue);
   public void exit(Object parentClass, String implementerClass, String methodSignature, int exitIndex);
   public void exit(String parentClassName, String methodSignature, int exitIndex);
   public void exit(String parentClassName, String methodSignature, Object returnValue, int exitIndex);
   /**
    * traceData and data share the same four parameter shapes. The shortest shapes omit the method
    * signature and keep only the description and the data object.
    */
   public void traceData(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data);
   public void data(Object parentClass, String implementerClass, String methodSignature, String uniqueDescription, Object data);
   public void traceData(String parentClassName, String methodSignature, String uniqueDescription, Object data);
   public void data(String parentClassName, String methodSignature, String uniqueDescription, Object data);
   public void traceData(Object parentClass, String implementerClass, String uniqueDescription, Object data);
   public void data(Object parentClass, String implementerClass, String uniqueDescription, Object data);
   public void traceData(String parentClassName, String uniqueDescription, Object data);
   public void data(String parentClassName, String uniqueDescription, Object data);
   /**
    * catchBlock and throwing both take a Throwable with an optional exit index.
    */
   public void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex);
   public void catchBlock(Object parentClass, String implementerClass, String methodSignature, Throwable thrown);
   public void catchBlock(String parentClassName, String methodSignature, Throwable thrown);
   public void catchBlock(String parentClassName, String methodSignature, Throwable thrown, int exitIndex);
   public void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown, int exitIndex);
   public void throwing(Object parentClass, String implementerClass, String methodSignature, Throwable thrown);
   public void throwing(String parentClassName, String methodSignature, Throwable thrown);
   public void throwing(String parentClassName, String methodSignature, Throwable thrown, int exitIndex);
   /**
    * finallyBlock takes only the caller, the method signature and an optional exit index.
    */
   public void finallyBlock(Object parentClass, String implementerClass, String methodSignature, int exitIndex);
   public void finallyBlock(Object parentClass, String implementerClass, String methodSignature);
   public void finallyBlock(String parentClassName, String methodSignature);
   public void finallyBlock(String parentClassName, String methodSignature,int exitIndex);
   /**
    * ffst identifies the source and method, takes a probe identifier string, and takes a raw
    * HashMap of extra data, in object and string forms.
    */
   public void ffst(Object sourceClass, String methodSignature, String probeID, HashMap data);
   public void ffst(String sourceClassName, String methodSignature, String probeID, HashMap data);
}
