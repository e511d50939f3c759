package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.mqttclient.v4.base.spi.MqttStackProvider;
import com.ibm.mqttclient.v4.internal.extended.MqttExtendedClientFactoryImpl;

/**
 * Stack Providers for the protocol stacks for BrokerType MqttExtendedClientFactroy.TCP etc. and registration of required stack modules
 */
public class PredefinedProtocolStacks implements MqttStackProvider {

    /** Well known TCP port */
    public static final String DEFAULT_TCP_PORT="1883";

    /** Well known SSL port */
    public static final String DEFAULT_SSL_PORT="8883";
    
    /**
     * A stack definition is a name followed by ';'-separated module class names, with options
     * after ':'. The last module is MqttV4ClientModule.
     */
    private static final String tcpStackDef =                   "MqttTcpStack"+";"+
    											    "com.ibm.mqttdirect.modules.tcp.client.j2se.TCPInitiator:address=localhost,port="+
    											    DEFAULT_TCP_PORT+";"+
    											    "com.ibm.mqttdirect.modules.common.StreamDeframer;"+
    											    MqttV4ClientModule.class.getName();
    private static final String sslStackDef =                "MqttSslStack"+";"+
											    "com.ibm.mqttdirect.modules.ssl.client.j2se.SSLInitiator:address=localhost,port="+
											    DEFAULT_SSL_PORT+";"+
											    "com.ibm.mqttdirect.modules.common.StreamDeframer;"+
											    MqttV4ClientModule.class.getName();
    private static final String localStackDef = "MqttLocalStack;"+
    												"com.ibm.mqttdirect.modules.local.client.j2se.LocalInitiator:BrokerName=MicroBroker;"+
    												"com.ibm.mqttdirect.modules.common.StreamDeframer;"+
    												MqttV4ClientModule.class.getName();
    
    /**
     * The order must match stackUrls and the scheme ids 0, 1 and 2 used in
     * registerMqttProtocolStacks: tcp, ssl, local.
     */
    private static String[] stackDefs = { tcpStackDef, sslStackDef, localStackDef };

    /* URL prefixes of the predefined stacks, indexed by scheme id */
    private static String[] stackUrls = { "tcp://", "ssl://", "local://" };
    
	private int schemeId = 0;

    /**
     * Instances are made only by registerMqttProtocolStacks, and schemeId must be 0, 1 or 2.
     */
    private PredefinedProtocolStacks(int schemeId) {
    	this.schemeId = schemeId;
    }
    
    public String getName() {
    	return stackUrls[schemeId];
    }
    
    public String getStackDefinition() {
    	return stackDefs[schemeId];
    }
    
    public String getType() {
    	return TYPE;
    }

	/**
	 * Each class is cached after its first lookup, so repeat registrations skip Class.forName.
	 */
	static Class tcpInitiatorClass;
	static Class sslInitiatorClass;
	static Class localInitiatorClass;
	static Class streamDeframerClass;
	static Class mqttV4ClientModuleClass;
	
	/**
	 * Register the module factories of the standard Mqtt Protocol Stacks
	 * and the stack providers for the tcp, ssl and local schemes.
	 * 
	 * @param mqttFactory - factory to receive the stack providers
	 */
	public static void registerMqttProtocolStacks(MqttExtendedClientFactoryImpl mqttFactory) {
	    // Repeat calls are harmless, since a factory that is already registered is skipped.
	    ModuleRegistry modRegistry = ModuleRegistry.INSTANCE;
		
	    // Ignore already registered exceptions
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(
					tcpInitiatorClass != null ? tcpInitiatorClass : (tcpInitiatorClass = loadClass("com.ibm.mqttdirect.modules.tcp.client.j2se.TCPInitiator"))
					));
		} catch (AlreadyRegisteredException e) {	
		}

		//	Ignore already registered exceptions
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(
					sslInitiatorClass != null ? sslInitiatorClass : (sslInitiatorClass = loadClass("com.ibm.mqttdirect.modules.ssl.client.j2se.SSLInitiator"))
					));
		} catch (AlreadyRegisteredException e) {	
		}

		//	Ignore already registered exceptions
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(
					localInitiatorClass != null ? localInitiatorClass : (localInitiatorClass = loadClass("com.ibm.mqttdirect.modules.local.client.j2se.LocalInitiator"))
					));
		} catch (AlreadyRegisteredException e) {	
		}
		
		//	Ignore already registered exceptions
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(
					streamDeframerClass != null ? streamDeframerClass : (streamDeframerClass = loadClass("com.ibm.mqttdirect.modules.common.StreamDeframer"))
					));
		} catch (AlreadyRegisteredException e) {	
		}
		
		//	Ignore already registered exceptions
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(
					mqttV4ClientModuleClass != null ? mqttV4ClientModuleClass : (mqttV4ClientModuleClass = loadClass("com.ibm.mqttclient.v4.internal.base.MqttV4ClientModule"))
					));
		} catch (AlreadyRegisteredException e) {	
		}

		// One provider per scheme. The id selects the matching entries in stackDefs and stackUrls.
		mqttFactory.serviceRegistered(new PredefinedProtocolStacks(0));
		mqttFactory.serviceRegistered(new PredefinedProtocolStacks(1));
		mqttFactory.serviceRegistered(new PredefinedProtocolStacks(2));
	}
	
	/**
	 *
	 * Load a class by name
	 */
	static Class loadClass(String className) {
		try {
			// A missing module class becomes an unchecked NoClassDefFoundError, which aborts
			// registration of every module after it.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
