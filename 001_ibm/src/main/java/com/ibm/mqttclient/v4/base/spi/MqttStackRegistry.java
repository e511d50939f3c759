package com.ibm.mqttclient.v4.base.spi;

import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttclient.v4.internal.base.MqttStackRegistryImpl;

public interface MqttStackRegistry {
    
    /**
     * Bound once, when this interface is initialised, to whatever
     * MqttStackRegistryImpl.getInstance() returns; all callers share it.
     */
    static final MqttStackRegistry INSTANCE = MqttStackRegistryImpl.getInstance();
    
    /**
     * Register the passed stack.
     * @throws RegistryException 
     */
    void registerStack(MqttStackProvider mqttStackProvider) throws RegistryException;
    
    /**
     * Unregister the passed stack.
     * @throws RegistryException 
     */
    void unregisterStack(MqttStackProvider mqttStackProvider) throws RegistryException;
}
