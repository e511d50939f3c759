package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.utils.persistence.MqttClientPersistence;
import com.ibm.mqttclient.utils.persistence.MqttPersistable;
import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.utils.persistence.MqttPersistentData;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedMessage;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * One buffered message entry, found in the store by its int key. A send entry drops its strong
 * reference once its fields are read, so the message can be collected and then reloaded from
 * persistence. A get entry keeps its strong reference.
 */
public class MqttBufferedMessageImpl implements MqttBufferedMessage {
	/**
	 * The buffer header is one flag byte, a two-byte short index and the eight-byte timestamp. It
	 * is stored in front of the message header.
	 */
	private static final int HEADER_SIZE=11;
	/**
	 * The flags are separate bits so both can be set together. A flag byte of 3 means in flight
	 * and confirmed.
	 */
	private static final byte INFLIGHT	= 1;
	private static final byte CONFIRMED	= 2;


    private int key;
    private MQTTMessage message;
    private SoftReference messageRef;
    private int messageType;
	private short index=0;
    private boolean inFlight=false;
    private boolean confirmed=false;
    private long timestamp=-1;
    private int sessionId=0;
    private int priority=0;
    private long expiry=0;
    private long timeout=0;
    private MqttClientPersistence persistence;
    private int size=0;
    private boolean persistable=false;


    public MqttBufferedMessageImpl(int key,MqttPersistable data,MqttClientPersistence persistence) throws MqttException {
    	try {
    		this.persistence=persistence;
			// HEADER_SIZE is passed so the message is read past the buffer header that
			// getPersistentData puts in front.
			message = new MQTTExtendedSend(new MqttPayload(data.getHeaderBytes(),HEADER_SIZE));
			messageRef = new SoftReference(message);
			messageType=MQTTMessage.SEND;

    		this.key=key;

    		// Extract out the information from the header

			persistable = true;
			sessionId=message.getSessionID();
			priority=((MQTTExtendedSend)message).getPriority();
			expiry=((MQTTExtendedSend)message).getExpiry();

    		// This reads the same layout that getBufferHeader writes: the flag byte, the index,
    		// then the timestamp the send was buffered with, so it keeps its place without a
    		// JMSTimestamp.
    		ByteArrayInputStream bais=new ByteArrayInputStream(data.getHeaderBytes(),0,HEADER_SIZE);
    		try {
    			DataInputStream dis = new DataInputStream(bais);
    			byte header=dis.readByte();
    			inFlight=(header&INFLIGHT)==INFLIGHT;
    			confirmed=(header&CONFIRMED)==CONFIRMED;
				index=dis.readShort();
				timestamp=dis.readLong();
		  	  	dis.close();
    		}
    		catch(IOException e) {}



    		if(message.getPayload() != null){
    			// Size is the message header length plus the payload bytes after its offset. With
    			// a 20-byte header and a 110-byte payload array at offset 10, size is 20 + 100 =
    			// 120.
    			size=message.getHeader().length+message.getPayload().payload.length-message.getPayload().offset;
			}
			// Only the soft reference is left. getMQTTMessage reloads the message by key if it has
			// been collected.
			message=null;
		} catch (MQTTException e) {
			throw new MqttException("Exception creating MqttBufferedMessage",e);
		} catch (MqttPersistenceException pe) {
			throw new MqttException(pe);
		}
    }

    public MqttBufferedMessageImpl(int key, MQTTMessage msg,MqttClientPersistence persistence) {
    	this.key=key;
		message=msg;
    	this.persistence=persistence;

		// The messageRef is used to pull the message back in as needed
		messageRef = new SoftReference(message);

		sessionId=msg.getSessionID();

		inFlight=false;
		timestamp=-1;

		if(message.getPayload() != null){
			try {
				size=message.getHeader().length+message.getPayload().payload.length-message.getPayload().offset;
			} catch (MQTTException e) {}
		}

		// Only sends are persistable and have their strong reference dropped. getMQTTMessage can
		// only rebuild an MQTTExtendedSend.
		if(msg instanceof MQTTExtendedSend) {
			// It's MQTTExtendedSend
			messageType=MQTTMessage.SEND;
    		persistable = true;
			priority=((MQTTExtendedSend)message).getPriority();
			expiry=((MQTTExtendedSend)message).getExpiry();

			MQTTTypedAttribute attr = message.getHeaderProperty("JMSTimestamp");
			if(attr!=null) {
				timestamp=attr.getLongValue();
			}
			message=null;
		}
		else if(msg instanceof MQTTGet) {
			// It's MQTTGet
			messageType=MQTTMessage.GET;
    		// A get keeps its strong reference. It cannot be rebuilt from persistence, and
    		// setTimeout needs it.
    		persistable = false;
    		timeout=((MQTTGet)msg).getContext().getTimeout();
		}

		// -1 means no JMSTimestamp was found, so the creation time is used instead.
		if(timestamp==-1) {
			// Ensure a timestamp is set
			timestamp=System.currentTimeMillis();
		}
    }

    /**
     * The message is looked up in order: strong reference, then soft reference, then the
     * persistence store. A rebuilt message is held only by the soft reference and by the caller.
     */
    public MQTTMessage getMQTTMessage() throws MqttException {
    	MQTTMessage msg=message;

		if(msg==null) {
			// Message not held, fetch from soft reference
			msg= (MQTTMessage)messageRef.get();

			if(msg==null) {
				// Message no longer referenced
				try {
					// The key is stored as a decimal string, the same form getPersistentData
					// writes.
					MqttPersistable data = persistence.get(String.valueOf(key));
					message = new MQTTExtendedSend(new MqttPayload(data.getHeaderBytes(),HEADER_SIZE));
					msg=message;
					messageRef = new SoftReference(message);
					message=null;
				} catch (MqttPersistenceException e) {
					throw new MqttException(e);
				} catch (MQTTException e) {
					throw new MqttException(e);
				}
			}
		}
		return msg;
    }

    // Returns the MqttPersistable for storing in the buffer

    public MqttPersistable getPersistentData() throws MqttException {
    	try {
    		MQTTMessage msg = getMQTTMessage();

    		byte[] msgHeader = msg.getHeader();
    		byte[] bufferHeader = getBufferHeader();
    		// The stored header is the 11-byte buffer header followed by the message header. A
    		// 20-byte message header is stored as 31 bytes.
    		byte[] header = new byte[msgHeader.length+HEADER_SIZE];
    		System.arraycopy(bufferHeader,0,header,0,bufferHeader.length);
    		System.arraycopy(msgHeader,0,header,HEADER_SIZE,msgHeader.length);

    		if(msg.getPayload() == null) {
				return new MqttPersistentData(String.valueOf(key),header,0,header.length,null,0,0);
    		}
    		else {
        		MqttPayload payload = msg.getPayload();
				// Payload bytes are stored from the payload offset to the end of the array. This
				// matches the size calculation.
				return new MqttPersistentData(String.valueOf(key),header,0,header.length,payload.payload,payload.offset,payload.payload.length-payload.offset);
    		}
		} catch (MQTTException e) {
			throw new MqttException("Exception creating MqttPersistentData",e);
		}
    }

    private byte[] getBufferHeader() {
		// Write out an 11 byte buffer header.
		// This is a one byte bitfield of the properties, including inFlight and confirmed status
		// Followed by the short index and the long timestamp.

		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		try {
    		DataOutputStream dos = new DataOutputStream(baos);

    		byte header=0;
    		if(inFlight) { header|=INFLIGHT; }
    		if(confirmed) { header|=CONFIRMED; }

    		dos.writeByte(header);
    		dos.writeShort(index);
    		dos.writeLong(timestamp);
    		dos.close();
		}
		catch(IOException e) {}

		// ByteArrayOutputStream does not fail on writes, so this is always HEADER_SIZE bytes: the
		// flag byte, the short index, then the timestamp, high byte first.
		return baos.toByteArray();
    }

	public int getKey() { return key; }
	public int getSize() { return size; }

	public void setInFlight(boolean inFlight) { this.inFlight=inFlight; }
	public boolean isInFlight() { return inFlight; }

	public void setConfirmed(boolean confirmed) { this.confirmed=confirmed; }
	public boolean isConfirmed() { return confirmed; }

	/**
	 * MQTTMessage.SEND and MQTTMessage.GET are the type codes set by the constructors.
	 */
	public boolean isSend() { return messageType==MQTTMessage.SEND; }
	public boolean isGet() { return messageType==MQTTMessage.GET; }

	public long getTimestamp() { return timestamp; }

	// Is this message "persistable"

	public boolean isPersistable() { return persistable; }

	public String toString() {
		// A send entry holds its message only softly, so it is fetched as getMQTTMessage does.
		MQTTMessage message;
		try {
			message = getMQTTMessage();
		} catch (MqttException e) {
			return super.toString();
		}
		String result = super.toString()+"\n";
		result = result + " Msg ID: "+message.getMessageID()+"\n";
		result = result + " Session ID: "+message.getSessionID()+"\n";
		result = result + " Resource ID: "+message.getResourceID()+"\n";

		if(message instanceof MQTTExtendedSend) {
			System.out.println(" MQTTExtendedSend:\n");
			result = result + " QoS: "+((MQTTExtendedSend)message).getQoS()+"\n";
			result = result + " Destination: ("+
							((MQTTExtendedSend)message).getDestinationType()+") "+
							((MQTTExtendedSend)message).getDestinationName()+"\n";
			result = result + " Expiry: "+((MQTTExtendedSend)message).getExpiry()+"\n";

		}
		else if(message instanceof MQTTGet) {
			System.out.println(" MQTTGet:\n");
			MQTTGet mg = (MQTTGet)message;
			result = result + " Count: "+mg.getContext().getMessagesToRetrieve()+"\n";
			result = result + " Timeout: "+mg.getContext().getTimeout()+"\n";
		}
		return result;
	}
	public short getIndex() {
		return index;
	}
	public void setIndex(short index) {
		this.index=index;
	}

	public int getPriority() {
		return priority;
	}
	public long getExpiry() {
		return expiry;
	}
	public long getTimeout() {
		return timeout;
	}
	/**
	 * The cast needs the strong message reference. Only get entries keep it; on a send entry
	 * message is null.
	 */
	public void setTimeout(long newTimeout) {
		timeout=newTimeout;
		((MQTTGet)message).getContext().setTimeout(newTimeout);
	}
	public int getSessionID() { return sessionId;}
}
