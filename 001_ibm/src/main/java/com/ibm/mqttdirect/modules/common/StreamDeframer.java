package com.ibm.mqttdirect.modules.common;

import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.utils.Iterator;
import com.ibm.mqttdirect.core.utils.MQTTHeaderUtil;
import com.ibm.mqttdirect.core.utils.SimpleHeaderUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Reads frames on its own thread and writes on the caller's thread.
 */
public class StreamDeframer extends BaseDeframer
      implements Runnable, IFlowControlAware {
   private static final String CLASS_NAME = "com.ibm.mqttdirect.modules.common.StreamDeframer";
   protected DataInputStream streamIn = null;

   protected OutputStream streamOut = null;
   
   /**
    * Set by the read thread and cleared by closeIncoming from other threads.
    */
   protected volatile boolean running;

   private Thread readThread;
   
   private Object startLock;

   public static final String NAME = "StreamDeframer";

   /**
    * The read thread waits on this while the dispatcher reports overload; overloadCleared wakes
    * it.
    */
   private Object flowCtrlLock;

   private boolean onClient;

   public String getName() {
      return anchor.getName() + " - "
            + NAME;
   }

   
   public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
      super.initModule(anchor, stack,params);
      
      readThread = null;
      
      // onClient, set next, skips flow control for client-side anchors.
      flowCtrlLock = new Object();
      
      // Client side anchors are identified by their name
      onClient = anchor.getName().endsWith("Initiator");

   }
   
   protected void closeIncoming() {
       // Indicate that the read-thread should stop.
	   running = false;

       // We close the input, as that will unblock the reader.
       try {
           if (streamIn != null) {
        	   streamIn.close();
           }
       } catch (IOException ioe) {
           // ignore
       }
       
       streamIn = null;
   }
   
   protected void closeOutgoing() {
       // Close the outputstream to this client ..
       try {
           if (streamOut != null) {
        	   // Flushed before closing so data already written is sent.
        	   streamOut.flush();
        	   streamOut.close();
           }
       } catch (IOException ioe) {
           // ignore
       }
       streamOut = null;
   }

    /** 
    * We handle the send by using the Packet headers 
    * and payload to write into the output stream.
    * 
    */
    public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
	    // After closeOutgoing, packets are dropped without error.
	    if (streamOut != null) {
	       if (!mqttHeader) {
              // Simple framing adds the 4-byte length header here; MQTT framing relies on the
              // headers the packet already carries.
              packet.addHeader(SimpleHeaderUtils.getHeaderForPacket(packet));
           }
	       
	       // Now have a packet with all of the headers 
	       // attached. Write the headers and then the 
	       // payload.
	       // Write that out over the stream of the 
	       // client
	       try {
	          Iterator iter = packet.getHeaderRefIterator();
	          while (iter != null && iter.hasNext()) {
	             streamOut.write((byte[])iter.next());
	          }
	          
	          byte [] data = packet.getRawPayloadRef();
	          if (data != null) {
	             // Only the payload slice from offset for payloadSize bytes is written.
	             streamOut.write(data,packet.getOffset(),packet.getPayloadSize());
	          }
	          
	    	  streamOut.flush();
	       }catch (IOException io) {
	          // A write failure is not thrown to the caller. It starts a send shutdown, but only
	          // if the stack was not already closing.
	          if (!stack.checkAndSetClosing(this)){
	              disp.dispatchShutdownSend(this,this,io);
	          }
	       }
	    }
    }

   
   public void startModule(Object arg) throws MqttDirectException {
      // The no-data timer starts before the streams are checked.
      super.startModule(null);
      
      // running is still true while a read thread is active, so a second start fails with 1101.
      if (!running) {
         try {
            // arg must be an Object[] holding an InputStream and an OutputStream. Any failure,
            // including the 1111 thrown here, is rethrown wrapped as 1120.
            if (arg != null && (arg instanceof Object[])) {
               Object[] args = (Object[]) arg;
               streamIn = new DataInputStream((InputStream) args[0]);
               streamOut = new DataOutputStream((OutputStream) args[1]);
            } else {
                Object[] inserts = {NAME,"Streams"};
                throw new MqttDirectException(
                        1111L,
                        inserts);
            }
         } catch (Exception e) {
            Object[] inserts = {NAME};
            throw new MqttDirectException(
                    1120L,inserts,e);
         }

         // Start the read thread. 
         
         readThread = anchor.createThread(this, getName());
         
         startLock = new Object();

         synchronized (startLock) {
            // Reset so the wait below ends only after the new reader has set running.
            running = false;
            // The thread starts while startLock is held, so its notify cannot come before this
            // wait. An interrupt ends the wait early.
            readThread.start();
            if (!running) {
               try {
                  startLock.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      } else {
        Object[] inserts = {NAME};
        throw new MqttDirectException(
                1101L,
                inserts);
      }
   }
   
   /**
    * Reads data from the client. It builds a packet of 
    * defined max length
    */
   protected byte[] readPacket(DataInputStream streamIn) throws IOException{
         byte[] body = null;

         if (mqttHeader) {
            MQTTHeaderUtil.MQTTHdr hdr =  MQTTHeaderUtil.getHeader(streamIn);
         
            // An MQTT fixed header is at most 5 bytes: one type byte and up to four length bytes.
            // Oversized or negative lengths log 305 and fail the read, which closes the receive
            // side.
            if (hdr.headerLength > 5 || hdr.remainingLength > maxMsgSize ||
                hdr.remainingLength < 0) {
               Object[] ins = {getName(), stack.getPeerAddr()};
               anchor.getLogger().warning(
                       CLASS_NAME, "readPacket", "305",
                       ins);
               throw new IOException();
            }
            
            try {
               // Header and body share one array. For example, a 2-byte header with 10 remaining
               // bytes gives 12 bytes, with the body at index 2 to 11.
               body = new byte[hdr.remainingLength + hdr.headerLength];

               for (int i = 0; i < hdr.headerLength; i++) {
                  body[i] = hdr.header[i];
               }

               if (hdr.remainingLength >= 0) {
                  streamIn.readFully(body, hdr.headerLength,
                        hdr.remainingLength);
               }

            } catch (OutOfMemoryError oome) {
               // A failed allocation logs 3001 and becomes an IOException, so the receive side
               // closes.
               body = null;
               System.gc();
               Object[] ins = {getName(),new Integer(hdr.remainingLength + hdr.headerLength),"available memory"};
               anchor.getLogger().warning(
                       CLASS_NAME, "readPacket", "3001",
                       ins);
               hdr = null;
               System.gc();
               throw new IOException();
            }

         } else {
            // Using a simple 4-byte header.
            // read in the first 4 bytes.
            byte[] hdr = new byte[4];
            // Blocks until all 4 bytes arrive. End of stream throws an IOException.
            streamIn.readFully(hdr);
            int msgLength = SimpleHeaderUtils.getDataLengthFromHeader(hdr);
            if (msgLength > maxMsgSize || msgLength < 0) {
               Object[] ins = {getName(), stack.getPeerAddr()};
               anchor.getLogger().warning(
                       CLASS_NAME, "readPacket", "305",
                       ins);
               throw new IOException();
            }
            
            // A zero length returns null. run then dispatches nothing and the no-data timer stays
            // set.
            if (msgLength > 0) {
               body = new byte[msgLength];
               streamIn.readFully(body);
            }
         }
         return body;

   }

   /** Reads packets from client and dispatches them, or
    *  dispatches a receive shutdown on error.
    */
   public void run() {
	   // Wait until the startLock is free before moving into the loop.
	   // This will ensure that the thread has properly initialised before
	   // waiting for messages.
       synchronized(startLock) {
           // Setting running under the lock releases startModule's wait.
           running = true;
	   	   startLock.notify();
       }   
	   
	   while (running && streamIn != null) {
		   try {
			   byte [] body = readPacket(streamIn);
			   
			   if (body != null) {
				   // Now have a packet with payload set. 
				   Packet p = new Packet();
				   p.setPayload(body);

				   // data has arrived, so clear the no-data timer
				   if (noDataReceivedTimer >= 0) {
					   // Only the first packet clears the timer; after that it stays -1.
					   disp.removeTimer(noDataReceivedTimer);
					   noDataReceivedTimer = -1;
				   }
				   if (onClient) {
					   disp.dispatchReceive(up,this,p);
				   }else {
						synchronized (flowCtrlLock) {
							// Call the Dispatcher. If we are suffering overload we should
							// anticipate being called back when it is cleared.
							if (!disp.dispatchReceiveFC(up, this, this, p)) {
								try {
									flowCtrlLock.wait();
								} catch (InterruptedException ie) {
								}
							}
						}
				   }
			   }
		   } catch (IOException ioe) {
			   // A read timeout while receiving is still open is ignored and reading goes on. If
			   // running is already false, a shutdown is under way, so none is dispatched.
			   if (!(ioe instanceof InterruptedIOException && !shutdownRecvFlag)) {
				   if (running) {
					   running = false;
					   // Marks the stack closing so the no-data timer and the send path do not
					   // start a second shutdown.
					   stack.checkAndSetClosing(this);
					   disp.dispatchShutdownReceive(this, this, ioe);
				   }
			   }
		   }
	   }

		// Left false on exit so startModule can start a new reader.
		running = false;
   }
   
   /**
    * Remove timer(s), release a waiting read thread and wait for it to end.
    */
   public void cleanUp() {
      super.cleanUp();
      disp.unregisterFlowControlModule(this);
      // Wakes a read thread blocked in the flow-control wait so the join below can return.
      overloadCleared();
      if (readThread != null) {
          try {
             // Returns only after the loop ends, that is after closeIncoming or a read error.
             readThread.join();
             readThread = null;
         } catch (InterruptedException e) {
         }
      }
   }
   
   public void overloadCleared() {
       synchronized (flowCtrlLock) {
    	   // Only the read thread waits on this lock.
    	   flowCtrlLock.notify();
       }
   }
}
