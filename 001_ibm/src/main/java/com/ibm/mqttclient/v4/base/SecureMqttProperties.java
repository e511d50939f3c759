package com.ibm.mqttclient.v4.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/** 
* Gateway class for all the values to be specified in order to use SSL Based (TLS/SSL)
* connections. This class extends the MqttProperties class.
*
*/

public class SecureMqttProperties extends MqttProperties
{
    /*
     *  collection containing the various properties to be used for secure connections 
     */

   protected Hashtable props = new Hashtable();

   
   /**
    *  Sets the Cipher Suites to have in use for secure (SSL/TLS) connections.   
    * 
    *   @param  cipherSuites     Character String specifying various cipher suites.
    */
   public void setCipherSuites(String cipherSuites)
   {
       // Hashtable.put throws NullPointerException on a null value, so every setter here rejects
       // null. Calling a setter again replaces the earlier value.
       props.put("CipherSuites", cipherSuites);
   }
    

   /**
    *  Sets the Trust Store Type to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  trustStoreType   Character String specifying the 
    *                            keystore (trust store) type. 
    */
   public void setTruststoreType(String trustStoreType)
   {
       props.put("TruststoreType", trustStoreType);
   }
    
   
   /**
    *  Sets the Trust Store to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  trustStore  Character String specifying the name of the key 
    *                       store to create the trust managers for server 
    *                       authentication.
    */
   public void setTruststore(String trustStore)
   {
       props.put("Truststore", trustStore);
   }
    

   /**
    *  Sets the Trust Store Password to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  trustStorePassword    Character String specifying the 
    *                                 password protecting the Keystore.
    */
   public void setTruststorePassword(String trustStorePassword)
   {
       // The key name differs from the method name. Whatever reads the copied table must use these
       // exact key strings.
       props.put("TruststorePwd", trustStorePassword);
   }


   /**
    *  Sets the Trust Manager Algorithm to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  trustMgrAlgo    Character String specifying the algorithm for 
    *                           creating the trust managers.
    */
   public void setTrustManagerAlgorithm(String trustMgrAlgo)
   {
       props.put("TrustManagerAlg", trustMgrAlgo);    
   }


   /**
    *  Sets the Protocol to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  protocol     Character String describing the standard name of 
    *                        the requested protocol.
    */
   public void setSecureProtocol(String protocol)
   {
       props.put("Protocol", protocol);    
   }


   /**
    *  Sets the Security Provider to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  provider    Character String specifiying the name of 
    *                       the JSSE Provider.
    */
   public void setSecurityProvider(String provider)
   {
       props.put("Provider", provider);        
   }


   /**
    *  Sets the Key Store to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  keystore    Character String specifying the name of the 
    *                       key/certificate store to create the key managers.
    */
   public void setKeystore(String keystore)
   {
       props.put("Keystore", keystore);
   }
 

   /**
    *  Sets the Key Store Type to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  keystoreType   Character String specifying the key/certificate 
    *                          store type.
    */
   public void setKeystoreType(String keystoreType)
   {
       props.put("KeystoreType", keystoreType);        
   }


   /**
    *  Sets the Key Store Password to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  storePwd    Character String specifying the password 
    *                       protecting the Keystore.
    */
   public void setKeystorePassword(String storePwd)
   {
       props.put("KeystorePwd", storePwd);        
   }


   /**
    *  Sets the Key Password to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  keyPassword    Character String specifying the password protecting
    *                          the key.
    */
   public void setKeyPassword(String keyPassword)
   {
       props.put("KeyPwd", keyPassword);        
   }


   /**
    *  Sets the Key Manager Algorithm to have in use for secure (SSL/TLS) connections.
    * 
    *   @param  keyMgrAlgo    Character String specifying the algorithm for 
    *                         creating the key managers.
    */
   public void setKeyManagerAlgorithm(String keyMgrAlgo)
   {
       props.put("KeyManagerAlg", keyMgrAlgo);     
   }


   /**
    *  Returns the SSL properties given to setSSLProperties joined with the values set through
    *  the setters of this class, which take precedence; null if there are none.
    */
   public Properties getSSLProperties()
   {
       Properties sslProps = new Properties();
       if (super.getSSLProperties() != null)
       {
           sslProps.putAll(super.getSSLProperties());
       }
       copyProperties(sslProps);
       return sslProps.isEmpty() ? null : sslProps;
   }


   /**
    *   Helper method to copy properties Hashtable of this object to 
    *   another.
    * 
    */
   public void copyProperties(Hashtable copyInto)
   {
       // Only references are copied. An entry in copyInto with the same key is overwritten, and
       // other entries there are left alone. A null copyInto throws NullPointerException once a
       // key is present.
       Enumeration keys = props.keys();
       Object key = null;
       
       // Hashtable enumeration order is not defined, so entries arrive in no fixed order.
       while(keys.hasMoreElements())
       {
           key = keys.nextElement();
           copyInto.put(key, props.get(key));
       }
   }
   
}
