package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttclient.v4.base.MqttBaseClient;
import com.ibm.mqttclient.v4.base.MqttException;
import com.ibm.mqttclient.v4.base.MqttProperties;
import com.ibm.mqttclient.v4.base.MqttStackNotFoundException;
import com.ibm.mqttclient.v4.base.spi.MqttStackProvider;
import com.ibm.mqttclient.v4.base.spi.MqttStackRegistry;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.client.ClientCommsManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MqttBaseClientFactoryImpl implements ProviderListener {

	private static final String URL_SCHEME_SEP = "://";	
	
	protected Hashtable stackRegistry = null;
	
	public MqttBaseClientFactoryImpl() {
		this.stackRegistry = new Hashtable();
		this.start();
	}
	
	/*
	 * Start the instance of the factory by adding it as a listener to 
	 * the internal service registry.
	 */
	public void start() {
		MqttStackRegistryImpl registry = (MqttStackRegistryImpl)MqttStackRegistry.INSTANCE;
		// Removing first means a repeated start() registers this listener once rather than twice,
		// as long as removeListener drops an existing entry.
		registry.removeListener(this);
		registry.addListener(this);
	}
	
	/*
	 * Stop is used to close the 'instance' of a factory by 
	 * removing it from the internal service registry.
	 */
	public void stop() {
		MqttStackRegistryImpl registry = (MqttStackRegistryImpl)MqttStackRegistry.INSTANCE;
		registry.removeListener(this);
	}
	
	public MqttBaseClient createMqttClient(String clientId, String connectionUri, MqttProperties connProps) throws MqttException {
		
		MqttBaseClient client = null;
		/*
		 * Work out the scheme of the provided connection uri so that we 
		 * can find a stack, if the scheme is not found the uri is in the 
		 * wrong format so throw an exception.
		 */
    	int cIndex = connectionUri.indexOf(URL_SCHEME_SEP);
    	if (cIndex < 0) {
    		throw new MqttException(connectionUri); 
    	}
    	// Get the scheme ie the part up to and including the separator
    	String urlScheme = connectionUri.substring(0, cIndex + URL_SCHEME_SEP.length());

    	// Synchronise on the stack registry while creating the client class.
    	synchronized (this.stackRegistry) {
	    	/*
	    	 * Check that there is a stack registered for the scheme.
	    	 */
	    	Vector schemeUsers = (Vector) this.stackRegistry.get(urlScheme);
    		if (null == schemeUsers) {
    			throw new MqttStackNotFoundException(urlScheme);
    		}    	
    		try {
    			// The first entry for the scheme is the stack definition
        		ClientStackDescription stack = null;
        		// Each client gets its own ClientStackDescription built from the shared definition
        		// string.
        		String stackDescription = (String)schemeUsers.elementAt(0);	
        		stack = new ClientStackDescription(stackDescription);
        		// call create on the subclass so that the MQTT protocol or client can be created
    			client = this.createClientInstance(clientId, stack, connectionUri, connProps);
    			// Set the MqttClient instance on the stack, so that the stack provider could terminate
    			// the stack if the provider was uninstalled.
    			if (client instanceof MqttBaseClientImpl) {
    				// Only MqttBaseClientImpl clients get the back-reference, so only they have
    				// their stack terminated when the provider is unregistered.
    				stack.setMqttClient((MqttBaseClientImpl)client);
    			}    			
    		} catch (MqttDirectException mqttde) {
    			// reason may be null if the comms manager could not be created to format the
    			// message.
    			String reason = formatMqttDirectException(mqttde);
    			throw new MqttException(reason, mqttde);
    		}
    	}
    	return client;
	}
	
	protected abstract MqttBaseClient createClientInstance(String clientId, ClientStackDescription stack, String connectionUri, MqttProperties connProps) throws MqttException;
	
	/*
	 * A provider has been registered, hence a new transport is available to be used by clients.
	 */
	public void serviceRegistered(Provider provider) {
		MqttStackProvider stackProvider = (MqttStackProvider)provider;
		synchronized (this.stackRegistry) {
			Vector schemeUsers = new Vector();
			// First entry in the vector of stack users is the stack definition
			schemeUsers.insertElementAt(stackProvider.getStackDefinition(),0);
			// Registering the same name again replaces the vector, so clients listed under the old
			// one are no longer tracked.
			this.stackRegistry.put(stackProvider.getName(), schemeUsers);
		}
	}
	
	/*
	 * A provider has been unregistered. Any clients using the provider 
	 * have their stacks terminated before the stack is removed; if that 
	 * fails the stack is still removed and a RegistryException is thrown.
	 */
	public void serviceUnregistered(Provider provider) throws RegistryException {
		MqttStackProvider stackProvider = (MqttStackProvider)provider;
		synchronized (this.stackRegistry) {
			/* Get the vector of users of the scheme */
			Vector schemeUsers = (Vector) this.stackRegistry.get(stackProvider.getName());
    		if (null == schemeUsers) {
    			return;
    		}
    		try {
    			/*
    			 * terminate any running stacks, if this fails a registry exception is thrown.
    			 */
    			this.internalStopStacks(schemeUsers);
    		} catch (MqttException mqtte) {
    			throw new RegistryException(mqtte);
    		} finally {
    			/* Remove the stack description */
    			this.stackRegistry.remove(stackProvider.getName());
    		}
		} 
	}
	
	/**
	 * Element 0 must be removed first so that every remaining element is a client; the cast below
	 * depends on it. Every stack is tried even after a failure, and only the first exception is
	 * rethrown.
	 */
	private void internalStopStacks(Vector schemeUsers) throws MqttException {
		MqttException firstException = null;
					
		// First entry in the vector of stack users is the stack definition
		schemeUsers.removeElementAt(0);
		// Go through remaining scheme users terminating their stacks.
		// A copy, as terminating a client removes it from schemeUsers (clientDisconnected).
		Enumeration clients = ((Vector) schemeUsers.clone()).elements();
		while (clients.hasMoreElements()) {
			MqttBaseClientImpl mqttClient = (MqttBaseClientImpl)clients.nextElement();
			try {
				// terminate the stack
				mqttClient.terminateStack();
			} catch (MqttException mqtte) {
				// Remember the first exception and throw it 
				// once all stacks have been terminated
				if (null == firstException) {
					firstException = mqtte;
				}	
			}
		}
		if (null != firstException) {
			throw firstException;
		}			
	}
	
	/*
	 * Utility to format an MqttDirectException into a readable message.
	 */
	private static String formatMqttDirectException(MqttDirectException mqttde) {
		String msg = null;
		try {
			ClientCommsManager cm = new ClientCommsManager(null, "MqttClientFactory");
			msg = cm.getLogger().formatMessage(String.valueOf(mqttde.getMsgId()), mqttde.getInserts());
		} catch (MqttDirectException e) {
			mqttde.printStackTrace();
			e.printStackTrace();
		}
		return msg;
	}
	/*
	 * called when a mqtt client has connected, this adds the client to 
	 * the scheme user list.
	 */
	protected void clientConnected(MqttBaseClientImpl mqttClient) throws MqttException {
    	String connectionUri = mqttClient.getConnectionUri();
    	// Get the scheme ie the part up to and including the separator, this has already been checked by the factory
    	int cIndex = connectionUri.indexOf(URL_SCHEME_SEP);
    	// cIndex is not checked here; the URI is expected to have already passed createMqttClient.
    	String urlScheme = connectionUri.substring(0, cIndex + URL_SCHEME_SEP.length());
    	
    	synchronized (this.stackRegistry) {
    		/*
    		 * Here we just get the vector and add the client to the vector.
    		 * If the scheme is not found then the client cannot be added so we 
    		 * will throw an exception.
    		 */
        	Vector schemeUsers = (Vector) this.stackRegistry.get(urlScheme);
    		if (null == schemeUsers) {
    			throw new MqttStackNotFoundException(urlScheme);
    		}    	
    		// A client added twice is listed twice. removeElement in clientDisconnected removes
    		// only one occurrence.
    		schemeUsers.addElement(mqttClient);
    	}
	}
	
	/*
	 * Called when a client has disconnected from the service (scheme stack)
	 */
	protected void clientDisconnected(MqttBaseClientImpl mqttClient) {
 		String connectionUri = mqttClient.getConnectionUri();
    	// Get the scheme ie the part up to and including the separator
    	int cIndex = connectionUri.indexOf(URL_SCHEME_SEP);
    	String urlScheme = connectionUri.substring(0, cIndex + URL_SCHEME_SEP.length());
    
    	synchronized (this.stackRegistry) {
    		/*
    		 * Get the vector and remove the client from the vector.
    		 */
    		Vector schemeUsers = (Vector) this.stackRegistry.get(urlScheme);
    		if (null == schemeUsers) {
    			return;
    		}    	
    		schemeUsers.removeElement(mqttClient);
    	}
	}
	
	/**
	 * Provides a list of the names of all the installed MQTT Stacks.  
	 * @return A vector containing the name of all the MQTT stacks installed.
	 */
	public Vector listStacks() {
		// Copies the keys under the lock, so callers can iterate the result without holding it.
		Vector list;
		synchronized(this.stackRegistry) {
			list = new Vector();
			Enumeration stacks = this.stackRegistry.keys();
			while (stacks.hasMoreElements()) {
				list.addElement(stacks.nextElement());
			}
		}
		return list;
	}
}
