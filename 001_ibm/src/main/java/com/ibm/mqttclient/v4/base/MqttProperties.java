package com.ibm.mqttclient.v4.base;

import com.ibm.mqttclient.utils.persistence.MqttClientPersistence;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;

import java.util.Properties;

/**
 * Properties of the MQTT Connection. These can be changed by the caller at
 * any point before the connection is made. The values set in this object
 * are then used when the connection is created.
 * 
 *  
 */
public class MqttProperties
{
    /**
     * All connect-time settings except those held in the fields below are stored here. The same
     * instance is returned by getConnectContext.
     */
    private MQTTConnectContext connContext;

    private int retryInterval = 15000;
    private boolean buffered = false;
    /**
     * 512 * 1024 = 524288 bytes by default.
     */
    private int outboundBufferSize = 512*1024;
    private int persistenceType = MqttClientPersistence.FULL_PERSISTENCE;
    private String persistenceKey = "";
	private String userDefinedPersistence = "";
    /**
     * Read from the rcp.data system property when the object is constructed. If it is unset, the
     * current directory "." is used.
     */
    private String dataDirectory = System.getProperty("rcp.data",".");
    /**
     * Null until setSSLProperties is called.
     */
    private Properties sslClientProps = null;
    private int queueFullRetryInterval = 0;
    
    public MqttProperties()
    {
        // Defaults: no authentication, disconnect an existing connection, no will. The setters
        // below override them.
        connContext = new MQTTConnectContext();
        connContext.setAuthenticated(false);
        connContext.setDisconnectExisting(true);
        connContext.setWill(false);
    }

    public void setCredentials(String username, String password)
    {
        // Turns authentication on. No method in this class turns it off again.
        connContext.setAuthenticated(true);
        connContext.setUsername(username);
        connContext.setPassword(password);
    }

    public void setKeepAliveInterval(int kaInterval)
    {
        connContext.setKeepAlive(kaInterval);
    }

    public int getKeepAliveInterval()
    {
        return connContext.getKeepAlive();
    }

    public void setRetryInterval(int rtInterval)
    {
        retryInterval = rtInterval;
    }

    public int getRetryInterval()
    {
        return retryInterval;
    }

    public void setDisconnectExisting(boolean disconnectExisting)
    {
        connContext.setDisconnectExisting(disconnectExisting);
    }

    public void setLastWillAndTestament(String topic, String message,
          byte qos, boolean retain)
    {
        // The will flag is set together with its topic, message, QoS and retain values. No method
        // here clears it.
        connContext.setWill(true);
        connContext.setWillTopic(topic);
        connContext.setWillMessage(message);
        connContext.setWillQoS(qos);
        connContext.setWillRetain(retain);
    }
    
    /**
     * Returns the live context as Object, so changes made through it affect the connection later
     * created from these properties.
     */
    public Object getConnectContext()
    {
        return connContext;
    }
    
    public boolean isBuffered() {
		return buffered;
	}

	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}

	/**
	 * Get the size of the buffer used to hold messages not yet
	 * sent to the broker.
	 */
	public int getOutboundBufferSize() {
		return outboundBufferSize;
	}

	/**
	 * Sets the size of the buffer used to hold messages not yet
	 * sent to the broker.
	 * @param size size of the outbound buffer
	 */
	public void setOutboundBufferSize(int size) {		
		// Stored with no range check.
		this.outboundBufferSize = size;
	}
	
	/**
     * Returns the persistence type
     * 
     * @return  persistence type, one of the MqttClientPersistence
     *          persistence constants
     */
    public int getPersistenceType()
    {
        return persistenceType;
    }

    /**
     * Sets user persistent type
     * 
     * @param type  persistent type
     */
	public void setPersistenceType(int type) { 
        // Stored unchecked. The expected values are the MqttClientPersistence type constants 0 to
        // 3.
        persistenceType = type;
	}
    
    /**
     * Retrieves the key for file storage
     * 
     * @return  key of file storage
     */
    public String getPersistenceKey()
    {
        return persistenceKey ;
    }

    /**
     * Sets key for file storage
     * 
     * @param key  key for file storage
     */
    public void setPersistenceKey(String key) { 
        persistenceKey = key;
    }
    
    /**
     * Returns the location of the file storage
     * 
     * 	@return location of the file storage
     */
    public String getDataDirectory()
    {
        return dataDirectory ;
    }
   
    /**
     * Sets the location of the file storage
     * 
     * @param dir  location of the file storage
     */
    public void setDataDirectory(String dir) { 
        dataDirectory = dir;
    }
    
    /**
	 * Returns the properties object containing the SSL information 
	 */
	public Properties getSSLProperties()
	{
		return sslClientProps;
	}
	
	/**
     * Sets the SSL Properties if the MQTT client will be using SSL when connecting
     * 
     * @param sslProps properties object containing the SSL information. 
     */
    public void setSSLProperties(Properties sslProps)
    {
    	sslClientProps = sslProps;
    }

	public void setUserDefinedPersistence(String classname) {
		this.userDefinedPersistence  = classname;
	}

	public String getUserDefinedPersistence () {
		return this.userDefinedPersistence ;
	} 
	
	/**
	 * The interval (in seconds) between attempts to re-publish messages that failed with message queue full exception.
	 * @param qFullRtInterval
	 */
	public void setQueueFullRetryInterval(int qFullRtInterval) {
		// Value in seconds. The default is 0.
		queueFullRetryInterval = qFullRtInterval;
	}
    
	/**
	 * The interval (in seconds) between attempts to re-publish messages that failed with message queue full exception.
	 */
	public int getQueueFullRetryInterval() {
		return queueFullRetryInterval ;
	}
}
