package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.utils.persistence.MqttClientPersistence;
import com.ibm.mqttclient.utils.persistence.MqttPersistable;
import com.ibm.mqttclient.utils.persistence.MqttPersistenceException;
import com.ibm.mqttclient.utils.persistence.MqttPersistentData;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.extended.buffered.MqttBufferedMessage;
import com.ibm.mqttclient.v4.extended.buffered.MqttMessageBuffer;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Queues messages in ten priority lists, 0 to 9, holding integer keys (a get, which is not stored,
 * is held as its buffered message). next() reloads each keyed entry from the persistence store
 * under the key's decimal string. Messages handed out by next() sit on per-session in-flight lists
 * until commit or rollback. Only an OUTBOUND buffer writes to or reads keys from the store.
 */
public class MqttMessageBufferImpl implements MqttMessageBuffer {
    private static final int SESSION_ID_MAP_KEY = -1;

    public static final byte INBOUND = 0x01;
    public static final byte OUTBOUND = 0x02;

    public static final int DEFAULT_PRIORITY = 4;

    private MqttClientPersistence persistence;

    private int maxBufferSize;
    private int messageCount;
    private int currentBufferSize;

    private ArrayList[] buffers;
    private HashMap inFlightLists;

    private AllocatedInteger nonPersistentMessageId;
    private AllocatedInteger persistentMessageId;
    private AllocatedInteger sessionId;
    private byte type;


    private HashMap bufferedSIDToRealSID;
    private HashMap realSIDToBufferedSID;

    private long lastEnqueueTime = 0;
    private short currentIndex = 0;  // this is the index for messages enqueued at the same time

    public MqttMessageBufferImpl (byte type, int maxsize, MqttClientPersistence persistence) throws MqttException, MqttPersistenceException {
        this.type = type;
        this.persistence = persistence;
        this.maxBufferSize = maxsize;
        currentBufferSize = 0;
        messageCount = 0;
        // The key ranges do not overlap. Persistent ids run from 1 to 32767 and non-persistent ids
        // from 32768 up, so "key > Short.MAX_VALUE" tells them apart. SESSION_ID_MAP_KEY (-1) can
        // never clash with a message key.
        nonPersistentMessageId = new AllocatedInteger(32768, Integer.MAX_VALUE);
        persistentMessageId = new AllocatedInteger(1, 32767);
        sessionId = new AllocatedInteger(1, 32767);
        inFlightLists = new HashMap();

        buffers = new ArrayList[10];
        for (int i=0; i<10; i++) {
            buffers[i] = new ArrayList();
        }
        bufferedSIDToRealSID = new HashMap();
        realSIDToBufferedSID = new HashMap();

        // Must stay last, because restoring fills the buffers, session maps and id allocators
        // created above.
        restoreFromPersistence();
    }


    public void enqueue (MQTTMessage message) throws MqttException, MqttPersistenceException {
        int persistenceKey = 0;
        if (message instanceof MQTTExtendedSend) {
            persistenceKey = message.getMessageID();
            // A message id of 0 means none was assigned, so a non-persistent id (32768 or above)
            // becomes the key. Messages that are not MQTTExtendedSend keep key 0.
            if (persistenceKey==0) {
                persistenceKey = getNextNonPersistentMessageId();
            }
        }
        MqttBufferedMessageImpl bmsg = new MqttBufferedMessageImpl(persistenceKey, message, persistence);

        // Messages enqueued in the same millisecond get rising indexes so the comparator keeps
        // their order. For three messages at t=1000, the first keeps the index it was built with
        // and the next two get 1 and 2.
        if (bmsg.getTimestamp()==lastEnqueueTime) {
            currentIndex++;
            bmsg.setIndex(currentIndex);
        }
        else {
            // timestamp has incremented; reset the index
            lastEnqueueTime = bmsg.getTimestamp();
            currentIndex = 0;
        }
        enqueue(bmsg, false);
    }

    private void enqueue (MqttBufferedMessage bmsg, boolean restore) throws MqttException, MqttPersistenceException {
        if (bmsg.isPersistable()) {
            int priority = bmsg.getPriority();
            int size = bmsg.getSize();

            // check for overflow
            if (currentBufferSize + size > maxBufferSize) {
                throw new MqttException("Message Buffer Full");
            }

            // if the message was already in-flight, then put it back in-flight
            if (bmsg.isInFlight()) {
                markInFlight(bmsg);
            }
            else {
                // check priority
                if ((priority < 0) || (priority >=buffers.length)) {
                    throw new MqttException("Invalid priority value: " + priority);
                }

                // add the message to the buffer
                synchronized(buffers[priority]) {
                    buffers[priority].add(new Integer(bmsg.getKey()));
                }
                // write message to persistant store
                if (!restore && type == OUTBOUND) {
                    persistence.put(String.valueOf(bmsg.getKey()),bmsg.getPersistentData());
                }
                messageCount++;
            }
            // add the size to the total
            currentBufferSize += size;
        }
        else {
            // put non-persistable messages on the default priority, equal
            // to all the other non-persistable messages. They are not in the store, so the
            // entry is the buffered message itself rather than its key.
            synchronized(buffers[DEFAULT_PRIORITY]) {
                buffers[DEFAULT_PRIORITY].add(bmsg);
            }
            messageCount++;
        }
    }

    /**
     * Returns the next message available for delivery, highest priority
     * first. Sends are added to the internal in-flight list so that they
     * can be rolled back again if required
     */
    public MQTTMessage next() throws MqttException, MqttPersistenceException {
        // Serves priority 9 down to 0, and the oldest entry first within a priority. Entries that
        // are neither send nor get stay in place and are skipped.
        for (int i=buffers.length-1; i>=0; i--) {
            synchronized(buffers[i]) {
                Iterator iter = buffers[i].iterator();
                while (iter.hasNext()) {
                    // load the buffered message for this key; a get is held as the entry itself
                    MqttBufferedMessage msg = load(iter.next());

                    // if it is a SEND, then check TTL, and publish if active
                    if (msg.isSend()) {
                        long expiration = msg.getExpiry();
                        // An expiry of 0 or less means the send never expires.
                        if (expiration>0 && expiration < System.currentTimeMillis()) {
                            // expired, remove forever
                            iter.remove();
                            if (type == OUTBOUND) {
                                persistence.remove(String.valueOf(msg.getKey()));
                            }
                            releaseKey(msg.getKey());
                            messageCount--;
                            currentBufferSize -= msg.getSize();
                        }
                        else {
                            // in date, return it
                            iter.remove();
                            // Re-persisted after being marked in flight. On restore, enqueue puts
                            // messages reporting isInFlight() back on an in-flight list.
                            markInFlight(msg);
                            if (type == OUTBOUND) {
                                persistence.put(String.valueOf(msg.getKey()),msg.getPersistentData());
                            }
                            messageCount--;
                            return msg.getMQTTMessage();
                        }
                    }

                    // otherwise if it is a GET then we have to handle it differently
                    else if (msg.isGet()) {

                        // there is a chance the this was forever get until found
                        long timeout = msg.getTimeout();
                        // A timeout of -1 means wait until found, so the get is returned with no
                        // time check.
                        if (timeout == -1) {
                            iter.remove();
                            messageCount--;
                            return msg.getMQTTMessage();
                        }

                        // if the get has gone stale, then remove it from the
                        // buffered list
                        long timeRemaining = (msg.getTimestamp() + timeout) - System.currentTimeMillis();
                        if (timeRemaining<0) {
                            // TTL expired, sorry
                            iter.remove();
                            releaseMessageId(msg.getMQTTMessage().getMessageID());
                            messageCount--;
                        }
                        else {
                            // TTL still active, update the timeout
                            iter.remove();
                            msg.setTimeout(timeRemaining);
                            messageCount--;
                            return msg.getMQTTMessage();
                        }
                    }

                }
            }
        }
        // nothing matched, so return null
        return null;
    }

    /**
     * Internal tool for marking a bundfered message as being in the
     * in-flight list, it places the entry in the in-flight list of the
     * appropriate session (creating it if necessary).
     */
    private void markInFlight(MqttBufferedMessage msg) {
        msg.setInFlight(true);
        Integer sessionID = new Integer(msg.getSessionID());
        if (!inFlightLists.containsKey(sessionID)) {
            inFlightLists.put(sessionID, new ArrayList());
        }
        ArrayList inFlight = (ArrayList)inFlightLists.get(sessionID);
        inFlight.add(msg);
    }


    /**
     * Confirms that messages can be deleted
     */
    public void confirm(int sessionId) throws MqttPersistenceException, MqttException {
        ArrayList inFlightList = (ArrayList)inFlightLists.get(new Integer(sessionId));
        if (inFlightList==null) {
            return;
        }

        // itterate through the list confirm all
        Iterator iter = inFlightList.iterator();
        while (iter.hasNext()) {
            MqttBufferedMessage msg = (MqttBufferedMessage)iter.next();
            msg.setConfirmed(true);
            // write message to persistant store
            if (type == OUTBOUND) {
                persistence.put(String.valueOf(msg.getKey()),msg.getPersistentData());
            }
        }
    }

    /**
     * Forces all messages for the specified session id to be
     * committed - i.e. removed from the buffer
     */
    public void commit(int sessionId) throws MqttPersistenceException {
        ArrayList inFlightList = (ArrayList)inFlightLists.get(new Integer(sessionId));
        if (inFlightList==null) {
            return;
        }

        // itterate through the list commit all
        Iterator iter = inFlightList.iterator();
        while (iter.hasNext()) {
            MqttBufferedMessage msg = (MqttBufferedMessage)iter.next();

            // remove message from persistant store
            if (type == OUTBOUND) {
                persistence.remove(String.valueOf(msg.getKey()));
            }

            releaseKey(msg.getKey());
            iter.remove();
            currentBufferSize -= msg.getSize();
        }
    }

    /**
     * Forces all inflight sessions to be committed
     */
    public void commitAll() throws MqttPersistenceException {
        Iterator sessionIterator = inFlightLists.keySet().iterator();
        while (sessionIterator.hasNext()) {
            commit((Integer)sessionIterator.next());
        }
    }

    /**
     * Forces all messages for the specified session to be rolled back
     * - i.e. placed back in the message buffer
     */
    public void rollback(int sessionId) throws MqttPersistenceException, MqttException {
        ArrayList inFlightList = (ArrayList)inFlightLists.get(new Integer(sessionId));
        MessageComparator comparator = new MessageComparator();

        if (inFlightList != null) {
            // walk the in-flight list from the last entry to the first
            for (int i = inFlightList.size() -1; i >= 0; i--) {
                MqttBufferedMessage msg = (MqttBufferedMessage)inFlightList.get(i);

                // reinsert the message back into the buffered list
                // at the appropriate spot
                Integer key = new Integer(msg.getKey());
                int priority = msg.getPriority();


                synchronized (buffers[priority]) {
                    Iterator iter = buffers[priority].iterator();

                    // find the right place to add it, comparing with each entry's buffered message
                    int index = 0;
                    while (iter.hasNext()) {
                        int c = comparator.compare(load(iter.next()), msg);

                        // if this is the place to put it...
                        if (c >= 0) {
                            break;
                        }
                        else {
                            // not here yet, check the next one
                            index++;
                        }
                    }
                    // add it
                    buffers[priority].add(index, key);
                }
                // put it back as no in-flight
                msg.setInFlight(false);

                // resave if need be, but does not update size
                if (type == OUTBOUND) {
                    persistence.put(String.valueOf(msg.getKey()),msg.getPersistentData());
                }
                messageCount++;
            }

        }
        // put in a new place for the next in-flight list
        inFlightLists.put(new Integer(sessionId), new ArrayList());

    }


    /**
     * Creates the buffered list from the persistant table
     */
    private void restoreFromPersistence() throws MqttPersistenceException, MqttException {
        // get all the keys from the persistant store and have them in order (in a SortedSet)
        Enumeration messages = null;
        if (type == OUTBOUND) {
            messages = persistence.keys();
        }
        if (messages!=null) {
            TreeSet sortedMessage = new TreeSet(new MessageComparator());
            while (messages.hasMoreElements()) {
                String sKey = (String)messages.nextElement();
                // Every store key must parse as an int; any other key makes parseInt throw
                // NumberFormatException.
                int key = Integer.parseInt(sKey);
                MqttPersistable message = persistence.get(sKey);

                try {
                    // if it is the sessionID mapping, re key it now
                    if (key ==SESSION_ID_MAP_KEY ) {
                        restoreSessionMaps(message);
                    }
                    else {
                        // ok, so this is a normal message - add it into the sorted set
                        MqttBufferedMessage bmsg = new MqttBufferedMessageImpl(key, message, persistence);
                        // Only the fields the comparator reads are kept while sorting.
                        sortedMessage.add(new LightWeightMqttBufferedMessage(bmsg));
                    }
                }
                catch (MqttException e) {
                    throw new MqttPersistenceException(e);
                }
            }

            // itterate on that set and add them to the buffer
            Iterator iter = sortedMessage.iterator();
            while (iter.hasNext()) {
                LightWeightMqttBufferedMessage entry = (LightWeightMqttBufferedMessage)iter.next();
                String persistenceKey = String.valueOf(entry.getKey());
                MqttPersistentData message = (MqttPersistentData)persistence.get(persistenceKey);
                MqttBufferedMessage mbm = new MqttBufferedMessageImpl(Integer.parseInt(persistenceKey), message, persistence);

                // ensure session id is reserved
                sessionId.reserve(mbm.getSessionID());

                // ensure non persistant key is reserved
                int key = mbm.getKey();
                if (key>Short.MAX_VALUE) {
                    nonPersistentMessageId.reserve(key);
                }
                else {
                    persistentMessageId.reserve(key);
                }

                // enqueue the message
                enqueue(mbm, true);
            }

        }
    }

    /**
     * Internal tool for reading the session map messages
     */
    private void restoreSessionMaps(MqttPersistable data) throws MqttPersistenceException {
        try {

            // re-key the session maps
            ByteArrayInputStream bais = new ByteArrayInputStream(data.getHeaderBytes());
            DataInputStream dis = new DataInputStream(bais);

            bufferedSIDToRealSID = new HashMap();
            realSIDToBufferedSID = new HashMap();

            while (dis.available()>0) {
                int bufferedSID = dis.readInt();
                int realSID =  dis.readInt();
                Integer ibufferedSID = new Integer(bufferedSID);
                Integer irealSID = new Integer(realSID);
                realSIDToBufferedSID.put(irealSID, ibufferedSID);
                bufferedSIDToRealSID.put(ibufferedSID, irealSID);
            }
            dis.close();
            bais.close();
        }
        catch (Exception e) {
            throw new MqttPersistenceException(e);
        }
    }

    /**
     * Internal tool for writing the SessionMap to the persistant store
     */
    private void persistSessionMaps() throws MqttPersistenceException {
        try {
            // copy the map into the persistant store at the session id map key
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            Iterator iter = bufferedSIDToRealSID.keySet().iterator();
            while (iter.hasNext()) {
                Integer ibufferedSID = (Integer)iter.next();
                Integer irealSID = (Integer)bufferedSIDToRealSID.get(ibufferedSID);
                dos.writeInt(ibufferedSID.intValue());
                dos.writeInt(irealSID.intValue());
            }
            dos.close();
            baos.close();

            byte[] byteData = baos.toByteArray();
            MqttPersistentData mpd = new MqttPersistentData(String.valueOf(SESSION_ID_MAP_KEY), byteData, 0, byteData.length, null, 0, 0);

            // write sessionID map, just to be safe
            if (type == OUTBOUND) {
                persistence.put(String.valueOf(SESSION_ID_MAP_KEY),mpd);
            }

        }
        catch (Exception e) {
            throw new MqttPersistenceException(e);
        }
    }

    /**
     * The buffered message of a buffer entry: a get is held as the entry itself, a send as its
     * key, whose message is loaded from the store.
     */
    private MqttBufferedMessage load(Object entry) throws MqttException, MqttPersistenceException {
        return (entry instanceof MqttBufferedMessage) ? (MqttBufferedMessage)entry
                : new MqttBufferedMessageImpl(((Integer)entry).intValue(), (MqttPersistentData)persistence.get(entry.toString()), persistence);
    }

    /**
     * Releases a message's key: a nonPersistantMessageId (lightweight message pointer) or a
     * persistent message id.
     */
    private void releaseKey(int key) {
        if (key>Short.MAX_VALUE) {
            releaseNonPersistentMessageId(key);
        } else {
            releaseMessageId(key);
        }
    }

    /**
     * Releases a handle on the specified non-persistent message id.
     */
    private void releaseNonPersistentMessageId(int id) {
        nonPersistentMessageId.release(id);
    }

    private int getNextNonPersistentMessageId() throws MqttException {
        return nonPersistentMessageId.getNext();
    }

    /**
     * Tool for comparing the MQTTBufferMessages stored at
     * different priorities.
     *
     *
     */
    class MessageComparator implements Comparator {
        public int compare(Object m1, Object m2) {
            // an entry that is not a buffered message sorts first
            if (!(m1 instanceof MqttBufferedMessage)) {
                return -1;
            }
            if (!(m2 instanceof MqttBufferedMessage)) {
                return 1;
            }

            MqttBufferedMessage bm1 = (MqttBufferedMessage)m1;
            MqttBufferedMessage bm2 = (MqttBufferedMessage)m2;

            // GETS supercede SENDS
            if (bm1.isGet()) {
                return -1;
            }
            if (bm2.isGet()) {
                return 1;
            }

            // highest priority numbers come first
            if (bm1.getPriority() < bm2.getPriority()) {
                return 1;
            }
            if (bm1.getPriority() > bm2.getPriority()) {
                return -1;
            }

            // if they have same priority, then compare the time they went on the buffer
            long l1 = bm1.getTimestamp();
            long l2 = bm2.getTimestamp();
            if (l1<l2) {
                return -1;
            }
            if (l1==l2) {
                // rather than rely on keys values, use the index maintained at enqueue time; entries
                // that share both, such as sends given the same JMSTimestamp apart, are told apart
                // by key
                return (bm1.getIndex() != bm2.getIndex()) ? bm1.getIndex() - bm2.getIndex() : bm1.getKey() - bm2.getKey();
            }
            return 1;
        }
    }



    /**
     * Dump the contents of the message buffer - for diagnostic
     * purposes
     */
    public void dump()
    {
        System.out.println("---");
        for (int i=buffers.length-1; i>=0; i--) {
            Iterator iter = buffers[i].iterator();
            while (iter.hasNext()) {
                // a get is held as the entry itself, so load tells the two apart
                Object key = iter.next();
                MqttBufferedMessage msg = null;
                try{
                    msg = load(key);
                    String type = msg.isSend() ? "SEND" : "GET";
                    System.out.println(msg.getKey() + ":" + type + " p"+i+" ts:" + msg.getTimestamp());
                } catch(MqttPersistenceException mqtt) {
                    System.out.println("Throwing exception, not able to get the key" + key + "from the persistence");
                    mqtt.printStackTrace();
                } catch (NumberFormatException nfe) {
                    System.out.println("Throwing NumberFormatException, as not able to convert the key " + key + "to appropriate format");
                    nfe.printStackTrace();
                } catch (MqttException me) {
                    System.out.println("Throwing MqttException, as not able to fetch the message" + msg +"for the key" +key);
                    me.printStackTrace();
                }
            }
        }
        Iterator sessionIter = inFlightLists.keySet().iterator();
        while (sessionIter.hasNext()) {
            Integer sessId = (Integer)sessionIter.next();
            System.out.println("Session:"+sessId);
            ArrayList list = (ArrayList)inFlightLists.get(sessId);
            for (int i=0; i<list.size(); i++) {
                MqttBufferedMessage bmesg =(MqttBufferedMessage)list.get(i);
                try{
                    System.out.println(" - " + bmesg.getPriority() + ":" + bmesg.getKey() + ":" + bmesg.getTimestamp() + ":" + ((MQTTExtendedSend)bmesg.getMQTTMessage()).getDestinationName());
                }catch(MqttException me) {
                    // Do nothing
                }
            }
        }
        System.out.println("---");
    }

    public int getMessageCount()
    {
        return messageCount;
    }

    public int getFreeSpace()
    {
        return this.maxBufferSize - this.currentBufferSize;
    }

    public int getUsedSpace()
    {
        return this.currentBufferSize;
    }

    protected void releaseMessageId(int id)
    {
        this.persistentMessageId.release(id);
    }

    protected int getNextMessageId() throws com.ibm.mqttclient.v4.base.MqttException
    {
        return this.persistentMessageId.getNext();
    }

    protected void releaseSessionId(int id)
    {
        this.sessionId.release(id);
    }

    protected int getNextSessionId() throws com.ibm.mqttclient.v4.base.MqttException
    {
        return this.sessionId.getNext();
    }

    /**
     * Keeps both directions in step and rewrites the whole stored map on every change.
     */
    public void addSessionMap(int bufferedSID, int realSID) throws MqttPersistenceException
    {
        Integer inBufferedSID = new Integer(bufferedSID);

        Integer inRealSID = new Integer(realSID);

        realSIDToBufferedSID.put(inRealSID, inBufferedSID);
        bufferedSIDToRealSID.put(inBufferedSID, inRealSID);

        persistSessionMaps();
    }

    public void clearSessionMap() throws MqttPersistenceException
    {
        realSIDToBufferedSID.clear();
        bufferedSIDToRealSID.clear();
        persistSessionMaps();
    }

    public void clearSessionMap(int bufferedSID, int realSID) throws MqttPersistenceException
    {
        Integer inBufferedSID = new Integer(bufferedSID);
        Integer inRealSID = new Integer(realSID);

        realSIDToBufferedSID.remove(inRealSID);
        bufferedSIDToRealSID.remove(inBufferedSID);
        persistSessionMaps();
    }

    /**
     * Returns 0 when no mapping exists; 0 lies outside the 1 to 32767 range that getNextSessionId
     * hands out.
     */
    public int getBufferedSessionId(int realSessionId)
    {
        Integer i = (Integer)realSIDToBufferedSID.get(new Integer(realSessionId));

        if (i == null)
        {
            return 0;
        }
        else
        {
            return i.intValue();
        }
    }

    public int getRealSessionId(int bufferedSessionId)
    {
        Integer i = (Integer)bufferedSIDToRealSID.get(new Integer(bufferedSessionId));

        if (i == null)
        {
            return 0;
        }
        else
        {
            return i.intValue();
        }
    }




    /**
     * Returns 0 both when the buffer is empty and when only priority 0 holds messages.
     */
    public int getHighestMessagePriority() {
        for (int i=buffers.length-1; i>=0; i--) {
            if (buffers[i].size()>0) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Tool for light weight message comparison for restoring
     * MqttBufferedMessages from persistence without having to
     * check validity of all the messages
     */
    class LightWeightMqttBufferedMessage implements MqttBufferedMessage
    {
        private int priority;
        private long timestamp;
        private int key;
        private short index = 0;
        private boolean get;

        public LightWeightMqttBufferedMessage(MqttBufferedMessage bmsg)
        {
            super();
            this.priority = bmsg.getPriority();
            this.timestamp = bmsg.getTimestamp();
            this.key = bmsg.getKey();
            this.index = bmsg.getIndex();
            this.get = bmsg.isGet();
        }

        public MqttPersistable getPersistentData() throws com.ibm.mqttclient.v4.base.MqttException
        {
            return null;
        }

        public com.ibm.mqttv4.flows.internal.MQTTMessage getMQTTMessage() throws com.ibm.mqttclient.v4.base.MqttException
        {
            return null;
        }

        public boolean isPersistable()
        {
            return false;
        }

        public int getSize()
        {
            return 0;
        }

        public boolean isGet()
        {
            return get;
        }

        public boolean isSend()
        {
            return false;
        }

        public void setGet(boolean get)
        {
            this.get = get;
        }

        public int getPriority()
        {
            return priority;
        }


        public void setPriority(int priority)
        {
            this.priority = priority;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public void setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
        }

        public int getKey()
        {
            return key;
        }

        public void setKey(int key)
        {
            this.key = key;
        }

        public int getSessionID()
        {
            return 0;
        }

        public long getTimeout()
        {
            return 0;
        }



        public boolean isConfirmed()
        {
            return false;
        }
        public void setConfirmed(boolean confirmed)
        {
        }
        public boolean isInFlight()
        {
            return false;
        }

        public void setInFlight(boolean inFlight)
        {
        }

        public void setTimeout(long newTimeout)
        {
        }

        public short getIndex()
        {
            return index;
        }

        public void setIndex(short index)
        {
            this.index = index;
        }
        public long getExpiry()
        {
            return 0;
        }
    }

}
