/*
 * Adapts the Trace interface onto the client's static trace: trace() filters each call by the
 * level bit mask and hands survivors to traceForced(), which joins the inserts with commas and
 * sends them to traceData() with the source class, method and message, while traceLogMessage()
 * drops everything.
 */
package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.micro.trace.core.Trace;

public class TraceAdapter implements Trace {
  
  private String name = null;
  /**
   * Treated as a bit mask; starting at 1, only trace points whose level includes bit 0 pass
   * isTraceable().
   */
  private byte level = 1;
  
  public TraceAdapter(String name) 
  {
    this.name = name;
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#getName()
   */
  public String getName() 
  {
    return name;
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#getTraceLevel()
   */
  public byte getTraceLevel() 
  {
    return level;
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#isTraceable(byte)
   */
  public boolean isTraceable(byte tpLevel) 
  {
    // Bitwise match: with level 3 (binary 11), tpLevel 2 gives 2 and passes, while tpLevel 4 gives
    // 0 and is filtered out.
    return (level & tpLevel) > 0;
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#setTraceLevel(byte)
   */
  public void setTraceLevel(byte level) 
  {
    this.level = level;

  }

  /**
   * @see com.ibm.micro.trace.core.Trace#trace(byte, java.lang.String, java.lang.String, java.lang.String, java.lang.Object[])
   */
  public void trace(byte tpLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts)
  {
    if (isTraceable(tpLevel))
    {
      traceForced(tpLevel, sourceClass, sourceMethod, msg, inserts);
    }
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#traceForced(byte, java.lang.String, java.lang.String, java.lang.String, java.lang.Object[])
   */
  public void traceForced(byte tpLevel, String sourceClass, String sourceMethod, String msg, Object[] inserts)
  {
    StringBuffer traceString = new StringBuffer();
    
    // Inserts must be non-null here; an empty array yields an empty string, and two inserts "a"
    // and "b" yield "a,b".
    for (int i=0; i< inserts.length; i++)
    {
      if (i > 0) traceString.append(',');
      
      traceString.append(inserts[i]);
    }
    
    com.ibm.mqttclient.v4.base.Trace.traceData(sourceClass, sourceMethod, msg, traceString.toString());
  }

  /**
   * @see com.ibm.micro.trace.core.Trace#traceLogMessage(java.lang.String, byte, java.lang.String, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable)
   */
  public void traceLogMessage(String catalogIdentifier, byte level, String sourceClass, String sourceMethod, String msg, Object[] inserts, Throwable throwable)
  {
    // Do nothing
  }

}
