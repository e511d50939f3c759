package com.ibm.mqttclient.v4.internal.base;

import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttclient.v4.base.spi.MqttStackProvider;
import com.ibm.mqttclient.v4.base.spi.MqttStackRegistry;

/**
 * This is the central registry for MQTT stack providers.
 * The plugin MQTT stack implementations register themselves with the registry.
 * Client applications access the stack implementations to create and use
 * the MQTT API.
 *
 */
public class MqttStackRegistryImpl implements MqttStackRegistry
{
    private static MqttStackRegistryImpl singleton = null;
    
    /**
     * Created on the first call; later calls return that same instance.
     */
    public static MqttStackRegistryImpl getInstance()
    {
        if (singleton == null)
        {
            singleton = new MqttStackRegistryImpl();
        }
        return singleton;
    }
    
    private MqttStackRegistryImpl()
    {
    
    }
    /*
     * registers an MQTT stack provider.
     */
    public void registerStack(MqttStackProvider service)
        throws RegistryException
    {
        // Registration is delegated to the shared component registry; this class keeps no list of
        // its own.
        Registry.getRegistry().registerComponent(service);
    }
    
    
    public void unregisterStack(MqttStackProvider service)
        throws RegistryException
    {
        Registry.getRegistry().unregisterComponent(service);
    }
    
    public void addListener(ProviderListener listener)
    {
        Registry.getRegistry().addTypeListener(MqttStackProvider.TYPE, listener);
    }
    
    
    public void removeListener(ProviderListener listener)
    {
        Registry.getRegistry().removeTypeListener(MqttStackProvider.TYPE, listener);
    }
    
    /**
     * List available stacks.
     */
    public MqttStackProvider[] listAvailableStacks()
    {
        // Every registered component of MqttStackProvider.TYPE is cast; one that is not an
        // MqttStackProvider throws ClassCastException. With no providers the result is an empty
        // array.
        Provider[] providers = Registry.getRegistry().listComponents(MqttStackProvider.TYPE);
        int providerCount = providers.length;
        MqttStackProvider[] stacks = new MqttStackProvider[providerCount];
        
        for (int i = 0; i < providerCount; i++)
        {
            stacks[i] = (MqttStackProvider) providers[i];
        }
        
        return stacks;
    }
}
