package com.ibm.mqttdirect.core.client;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.logging.Logger;
import com.ibm.mqttdirect.core.CommsManager;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;

/**
 * The ClientCommsManager is the client comms management class that allows 
 * protocol stacks to be created, started and stopped. 
 * 
 */
public class ClientCommsManager extends CommsManager {

    private StackParameters stackDef;
    private IStackAnchor initializedStack;
    private CommsMgrCallback callback;
    private Initiator initiator;
    
    /**
     * Constructor. 
     * @param ffdc the FFDC for Eventlog
     * @param logName the name of the error log file
     * 
     */
    public ClientCommsManager(FFDC ffdc,String logName) throws MqttDirectException {
     
       // Passing null leaves the log unset here; initLog below sets it up, so the FFDC can only be
       // attached after that call.
       this(null);
       
       initLog(logName);
       
       // if an ffdc is supplied, use it
       if (ffdc != null){
          setLog(new com.ibm.mqttclient.v4.internal.base.CommsLogger(ffdc));
       }
    }

    
    /**
     * Constructor. 
     * @param log the logging component
     * 
     */
    public ClientCommsManager(Logger log) throws MqttDirectException {

        // set logging component
        setLog(log);
        
        // No stack is held until addStack runs; until then startStack and stopStack throw error
        // 1007.
        stackDef = null;
        initializedStack = null;
        
    }
    
    
    /**
     * Adds a protocol stack definition, and initializes 
     * the stack.
     *     
     * @param stack
     * @param callback
     */
    public void addStack(StackParameters stack, CommsMgrCallback callback) 
           throws MqttDirectException {
        
        // The definition is replaced before instantiation, so after a failed addStack it names the
        // stack that failed.
        this.stackDef = stack;
        
        //create the stack
       try {
            this.initializedStack = stackDef.instantiateAnchor();
        } catch (InstantiationException e) {
            // Instantiation failures become 1001 and access failures 1002, both carrying the stack
            // name.
            Object[] inserts = {stackDef.getStackName()};
            throw new MqttDirectException(1001L, 
                    inserts, e);
        } catch (IllegalAccessException e) {
            Object[] inserts = {stackDef.getStackName()};
            throw new MqttDirectException(1002L, 
                    inserts, e);
        }
        
        // initialize the stack connector as a client anchor
        initializedStack.init(1, log, stackDef,callback);
        
       
    }
    
   
    /**
     * Starts the protocol stack.
     */
    public void startStack() throws MqttDirectException {

        // A second start on a running stack ends in the same error 1007 as having no stack at all.
        if (initializedStack != null && !initializedStack.isStarted()){
            initializedStack.start();
        } else {
            Object[] inserts = {stackDef != null ? stackDef.getStackName() : null};
            throw new MqttDirectException(1007L, 
                    inserts);
        }
    }

    
    /**
     * Stops the protocol stack.
     * 
     */
    public void stopStack() throws MqttDirectException {
        // Stopping a stack that is not started does nothing; only a missing stack is an error.
        if (initializedStack != null){
            
            if (initializedStack.isStarted()){
                initializedStack.stopAllStacks();
            }    
        } else {
            Object[] inserts = {stackDef != null ? stackDef.getStackName() : null};
            throw new MqttDirectException(1007L, 
                    inserts);
        }
    }
    
    
    /**
     * Terminates the protocol stack.
     * 
     */
    public void terminate() throws MqttDirectException {
        
        // Without a stack this is a no-op. A running stack is stopped before it is terminated.
        // Both fields are always cleared, so addStack must be called again before another start.
        if (initializedStack != null){
            stopStack();
            initializedStack.terminate();
        }
        
        this.stackDef = null;
        this.initializedStack = null;

    }

}
