/*
 * OSGi bundle activator that registers the MQTT JMS component with the shared ComponentManager on
 * start and, when no installed bundle has the J2SE common services symbolic name, also registers
 * the J2ME common services provider. stop() unregisters what start() registered, using
 * registeredJ2ME to know whether the J2ME provider was added, then drops both providers. A later
 * start() recreates them, so start and stop can repeat in turn.
 */
package com.ibm.mqttclient.jms.osgi;

import com.ibm.msg.client.commonservices.componentmanager.ComponentManager;
import com.ibm.msg.client.commonservices.j2me.MQTTJMSCommonServicesComponentProvider;
import com.ibm.msg.client.mqtt.internal.MQTTJMSComponentProvider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
     
    MQTTJMSComponentProvider mqttProviderComponent = null;
    MQTTJMSCommonServicesComponentProvider commonServicesComponent = null;
    /**
     * Set only when start() registers the J2ME provider, so stop() unregisters that provider only
     * in that case.
     */
    boolean registeredJ2ME = false;
    
    public Activator() {
        this.mqttProviderComponent = new MQTTJMSComponentProvider();
        this.commonServicesComponent = new MQTTJMSCommonServicesComponentProvider();
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {

        // Recreate the components if a previous stop() cleared them
        if(commonServicesComponent == null){
        	// stop() nulls both fields, so without recreating them here a restarted bundle would
        	// pass null to registerComponent.
        	this.mqttProviderComponent = new MQTTJMSComponentProvider();
        	this.commonServicesComponent = new MQTTJMSCommonServicesComponentProvider();
        }
        
        // Scans every installed bundle for the J2SE common services; the first match ends the
        // loop.
        boolean foundJ2SE = false;
        Bundle[] bundles = context.getBundles();
        for (int i= 0; i < bundles.length; i++) {
            if ("com.ibm.msg.client.osgi.commonservices.j2se".equals(bundles[i].getSymbolicName())) {
                foundJ2SE = true;
                break;
            }
        }
        
        // Register our MQTT Component
        getComponentManager().registerComponent(mqttProviderComponent);
        
        if (!foundJ2SE) {
            // j2se Common Services not found so use the j2me Common Services 
            getComponentManager().registerComponent(commonServicesComponent);
            this.registeredJ2ME = true;
        }

    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        
        // Skipping this when the flag is false avoids unregistering a J2ME provider that start()
        // never registered because J2SE services were present.
        if (this.registeredJ2ME) {
            // unregister the Common Services
            getComponentManager().unregisterComponent(commonServicesComponent);
            this.registeredJ2ME = false;
        }
        // unregister the Component
        getComponentManager().unregisterComponent(mqttProviderComponent);
       
        mqttProviderComponent = null;
        commonServicesComponent = null;

    }

    private ComponentManager getComponentManager() {
         return ComponentManager.getInstance();
    }
    
}
