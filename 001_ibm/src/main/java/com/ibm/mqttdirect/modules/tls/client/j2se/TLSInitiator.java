/*
 * Opens a TLS client connection and runs a communication stack over it. init must run first: it
 * reads the address, port, cipher suites and key store and trust store settings from
 * StackParameters, resolves the host, and builds an SSLContext whose socket factory is kept in a
 * field. start then uses that factory to connect, runs the handshake with host name checking, and
 * hands the socket's streams to a newly instantiated stack. stopStack asks the stack's module at
 * the highest index to shut down and then waits on stackLock, and stackHasStopped closes the
 * socket before passing the event to the superclass.
 */
package com.ibm.mqttdirect.modules.tls.client.j2se;

import com.ibm.micro.logging.Logger;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IBaseModule;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS Initiator
 */
public class TLSInitiator extends Initiator {
	private static final String CLASS_NAME = "com.ibm.mqttdirect.modules.tls.client.j2se.TLSInitiator";
	/**
	 * Used when the port parameter is absent: a warning is logged and this string is parsed like a
	 * configured value.
	 */
	private static final String DEFAULT_TLS_PORT = "1893";
	protected final String NAME = "TLSInitiator";
	protected final String ADDR = "address";
	protected final String PORT = "port";
	
	/**
	 * Set by start. addr and port are set by init and are also printed by toString, where port
	 * reads -1 until init has parsed one.
	 */
	protected SSLSocket socket = null;
	protected InetAddress addr = null;
	protected int port = -1;
	
	/**
	 * Read as a stack-wide parameter rather than a per-module one. The value is a
	 * semicolon-separated list, so "A;B" becomes {"A", "B"}.
	 */
	public static final String CIPHERSUITES = "CipherSuites";

	// SSL Configuration parameters
	/**
	 * Parameter name for the trust store type parameter. If not set, the
	 * default KeyStore type is used.
	 */
	public static final String TRUST_STORE_TYPE = "TruststoreType";

	/**
	 * Parameter name for the trust store parameter
	 */
	public static final String TRUSTSTORE = "Truststore";

	/**
	 * Parameter name for the trust store password parameter
	 */
	public static final String TRUSTSTOREPWD = "TruststorePwd";

	/**
	 * Parameter name for the trust manager algorithm. This parameter is
	 * required.
	 */
	public static final String TRUST_MANAGER_ALG = "TrustManagerAlg";

	/**
	 * Parameter name for the key store type parameter
	 */
	public static final String KEY_STORE_TYPE = "KeystoreType";
	
	/** 
	 * Keystore containing SSL client private key, certificate
	 * and CA cert (and potentially the whole cert chain)
	 */
	public static final String KEYSTORE = "Keystore";

	/** 
	 * Password for the Java keystore.  This is in plain text
	 * unless you secure it by other means.
	 */
	public static final String KEYSTOREPWD = "KeystorePwd";
	
	/**
	 * Parameter name for the key manager algorithm. If not set, the default
	 * KeyManagerFactory algorithm is used.
	 */
	public static final String KEY_MANAGER_ALG = "KeyManagerAlg";
	
	/** 
	 * Password to unlock the users private key.  This is in plain text unles you secure
	 * it by other means.
	 */
	public static final String KEYPWD = "KeyPwd";

	/**
	 * Parameter name for the SSL protocol to be used. This parameter is
	 * required.
	 */
	public static final String PROTOCOL = "Protocol";

	/**
	 * Parameter name for the JSSE Provider to be used.
	 */
	public static final String PROVIDER = "Provider";

	/**
	 * Built by init from the configured SSLContext and used by start to create the socket, so it
	 * is null until init succeeds.
	 */
	protected SSLSocketFactory sslSocketFactory;
	/**
	 * Null leaves the socket's default enabled cipher suites in place.
	 */
	protected String cipherSuites[];

	/**
	 * A missing address, protocol or trust manager algorithm, a port that won't parse, or a host
	 * that can't be resolved throws MqttDirectException. A missing truststore or truststore
	 * password only logs a warning, and the trust store step is then skipped.
	 */
	public void init(int maxThreads, Logger log, StackParameters params, CommsMgrCallback callBack) throws MqttDirectException {
		super.init(maxThreads, log, params, callBack);

		// This local addr shadows the field, which is why the resolved address is assigned through
		// this.addr below.
		String addr = (String) params.getParamValue(this, ADDR);
		String portStr = (String) params.getParamValue(this, PORT);
		if (addr == null) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = ADDR;
			throw new MqttDirectException(1102L, insertData);
		}
		if (portStr == null) {
			Object[] insertData = new Object[3];
			insertData[0] = NAME;
			insertData[1] = PORT;
			insertData[2] = DEFAULT_TLS_PORT;
			log.warning(CLASS_NAME, "init", "300", insertData);
			portStr = DEFAULT_TLS_PORT;
		}
		// A value such as "abc" makes parseInt throw NumberFormatException, which is reported as
		// error 1103.
		try {
			this.port = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = PORT;
			throw new MqttDirectException(1103L, insertData, e);
		}

		// Cleared before the lookup so that a failed lookup leaves null rather than an address
		// from an earlier init.
		this.addr = null;
		try {
			this.addr = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = addr;
			throw new MqttDirectException(1104L, insertData, e);
		}
	
		String cipherSuitesStr = (String) stackParams.getStackParamValue(TLSInitiator.CIPHERSUITES);
		
		// An empty string is treated the same as an unset parameter.
		if(cipherSuitesStr != null && !cipherSuitesStr.equals("")){
		    cipherSuites =  cipherSuitesStr.split(";");
		}else{
		    cipherSuites = null;
		}


		//Get SSLContext parameter settings
		
		String trustStoreType = (String) params.getParamValue(this, TLSInitiator.TRUST_STORE_TYPE);
		if (null == trustStoreType) {
			trustStoreType = KeyStore.getDefaultType();
		}
		
		String trustStore = (String) params.getParamValue(this, TLSInitiator.TRUSTSTORE);
		// Only warned about here; without it the trust store block below is skipped and
		// sslContext.init receives null trust managers.
		if (trustStore == null) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = TLSInitiator.TRUSTSTORE;
			log.warning(CLASS_NAME, "init", "1102", insertData);
		}
		
		char[] trustStorePwd = null;
		String trustStorePwdStr = (String) params.getParamValue(this, TLSInitiator.TRUSTSTOREPWD);
		if (trustStorePwdStr == null) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = TLSInitiator.TRUSTSTOREPWD;
			log.warning(CLASS_NAME, "init", "1102", insertData);			
		}
		else {
			trustStorePwd = trustStorePwdStr.toCharArray();
		}
		
		String protocol = (String) params.getParamValue(this, TLSInitiator.PROTOCOL);
		if (protocol == null) {
			Object[] data = new Object[2];
			data[0] = NAME;
			data[1] = TLSInitiator.PROTOCOL;
			throw new MqttDirectException(1102L, data);
		}
		
		String jsseProvider = (String) params.getParamValue(this, TLSInitiator.PROVIDER);
		String trustManagerAlg = (String) params.getParamValue(this, TLSInitiator.TRUST_MANAGER_ALG);
		if (trustManagerAlg == null) {
			Object[] data = new Object[2];
			data[0] = NAME;
			data[1] = TLSInitiator.TRUST_MANAGER_ALG;
			throw new MqttDirectException(1102L, data);			
		}
		
		//Read the key store settings
		String keyStoreType = (String) params.getParamValue(this, TLSInitiator.KEY_STORE_TYPE);
		
		String keyStore = (String) params.getParamValue(this, TLSInitiator.KEYSTORE);
		
		// Both passwords become char arrays only when set, because a null password disables the
		// client key step below.
		char[] keyStorePwd = null;
		String keyStorePwdStr = (String) params.getParamValue(this, TLSInitiator.KEYSTOREPWD);
		if (null != keyStorePwdStr) {
			keyStorePwd = keyStorePwdStr.toCharArray();
		}
		
		char[] keyPwd = null;
		String keyPwdStr = (String) params.getParamValue(this, TLSInitiator.KEYPWD);
		if (null != keyPwdStr) {
			keyPwd = keyPwdStr.toCharArray();
		}
		
		String keyManagerAlgorithm = (String) params.getParamValue(this, TLSInitiator.KEY_MANAGER_ALG);
		if (keyManagerAlgorithm == null) {
			// Assign a default Java KeyManager factory algorithm type
			keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		}

		SSLContext sslContext = null;
		try {
			// Get the SSLContext instance
			if (jsseProvider != null) {
				// With a named provider, getInstance throws NoSuchProviderException if that
				// provider is not installed, which is mapped to "SSL Provider not found".
				sslContext = SSLContext.getInstance(protocol, jsseProvider);
			} else {
				sslContext = SSLContext.getInstance(protocol);
			}
			KeyStore keyStoreObject = null;
			KeyManagerFactory kmFactory = null;
			// All five settings must be present to load a client key. keyStoreType has no default
			// here, unlike trustStoreType, so leaving it unset means no client key managers are
			// created.
			if (keyStoreType != null && keyStore != null && keyStorePwd != null && keyPwd != null && keyManagerAlgorithm != null) {
				keyStoreObject = KeyStore.getInstance(keyStoreType);
				// The password passed to load is checked against the store's integrity data; a
				// missing file throws FileNotFoundException, handled below.
				keyStoreObject.load(new FileInputStream(keyStore), keyStorePwd);
				
				kmFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
				// keyPwd is used to recover the private keys; a wrong value surfaces as
				// UnrecoverableKeyException.
				kmFactory.init(keyStoreObject, keyPwd);
			}
			
			KeyStore trustStoreObject = null;
			TrustManagerFactory tmFactory = null;
			if (trustStoreType != null && trustStore != null && trustStorePwd != null) {
				//Use it as truststore
				trustStoreObject = KeyStore.getInstance(trustStoreType);
				trustStoreObject.load(new FileInputStream(trustStore), trustStorePwd);
				
				// A trust manager algorithm the platform does not know throws
				// NoSuchAlgorithmException.
				tmFactory = TrustManagerFactory.getInstance(trustManagerAlg);
				tmFactory.init(trustStoreObject);
			}
			
			KeyManager[] keyManagers = null;
			if (kmFactory != null) {
				keyManagers = kmFactory.getKeyManagers();
			}
			
			TrustManager[] trustManagers = null;
			if (tmFactory != null) {
				trustManagers = tmFactory.getTrustManagers();	
			}
			
			// Per the SSLContext.init contract, null key or trust manager arrays make the
			// installed providers supply defaults, and the null third argument selects the default
			// SecureRandom.
			sslContext.init(keyManagers, trustManagers, null);
		} catch (KeyStoreException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "Keystore is not usable or null.";
			throw new MqttDirectException(3016L, data);
		} catch (NoSuchAlgorithmException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "Configured Algorithm is not known.";
			throw new MqttDirectException(3016L, data);
		} catch (CertificateException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "A certificate in the keystore could not be loaded.";
			throw new MqttDirectException(3016L, data);
		} catch (FileNotFoundException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "Keystore file not found.";
			throw new MqttDirectException(3016L, data);
		} catch (IOException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "I/O problem while loading the keystore.";
			throw new MqttDirectException(3016L, data);
		} catch (UnrecoverableKeyException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "Keystore is not recoverable - is the password correct?";
			throw new MqttDirectException(3016L, data);
		} catch (NoSuchProviderException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "SSL Provider not found";
			throw new MqttDirectException(3016L, data);
		} catch (KeyManagementException e) {
			Object[] data = new Object[2];
			data[0] = getName();
			data[1] = "Key management Problem.";
			throw new MqttDirectException(3016L, data);
		}
		
		// Only reached after sslContext.init succeeded.
		sslSocketFactory = sslContext.getSocketFactory();
	}

	public String getName() {
		return NAME;
	}

	public String toString() {
		return NAME + "@" + this.addr + ":" + this.port;
	}

	/**
	 * Requires init to have run, since it uses sslSocketFactory, addr and port. createSocket opens
	 * the TCP connection, and setTcpNoDelay turns off Nagle's algorithm so small writes go out at
	 * once.
	 */
	public void start() throws MqttDirectException {
		try {
			this.socket = (SSLSocket) sslSocketFactory.createSocket(this.addr, this.port);
			socket.setTcpNoDelay(true);		
		} catch (IOException e) {
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = this.addr + ":" + this.port;
			throw new MqttDirectException(1105L, insertData, e);
		}
		
		// A suite name the socket does not support makes setEnabledCipherSuites throw
		// IllegalArgumentException, which this method does not catch.
		if(cipherSuites != null){
			socket.setEnabledCipherSuites(cipherSuites);
		}
		
		// Client mode has to be set before the handshake starts.
		socket.setUseClientMode(true);
		
		// The server's certificate must be issued for the host connected to.
		SSLParameters sslParameters = socket.getSSLParameters();
		// The "HTTPS" identification algorithm makes the handshake check the server certificate's
		// names against the host connected to, so a mismatch fails the handshake.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(sslParameters);
		
		// SSLPeerUnverifiedException and SSLHandshakeException are both IOException subclasses, so
		// they are caught first: they become 3009 and 3015, and any other I/O failure becomes
		// 3014.
		try{
			socket.startHandshake();
		}catch(SSLPeerUnverifiedException error){			
			Object[] insertData = new Object[2];
			insertData[0] = NAME;
			insertData[1] = this.addr + ":" + this.port;
			throw new MqttDirectException(3009L, insertData, error);
	    }catch(SSLHandshakeException handshakeException) {
			Object[] insertData = new Object[1];
			insertData[0] = NAME;
			throw new MqttDirectException(3015L, insertData, handshakeException);
		}catch(IOException ioException){
			Object[] insertData = new Object[1];
			insertData[0] = NAME;
			throw new MqttDirectException(3014L, insertData, ioException);
		}
		
		
		// Index 0 holds the input stream and index 1 the output stream. The pair is then wrapped
		// as the single element of args passed to startStack.
		Object[] streams = new Object[2];
		try {
			streams[0] = socket.getInputStream();
			streams[1] = socket.getOutputStream();			
		} catch (IOException e) {
			Object[] insertData = new Object[1];
			insertData[0] = NAME;
			throw new MqttDirectException(1120L, insertData, e);
		}

		Object[] args = new Object[1];
		args[0] = streams;

		String peer = this.socket.getInetAddress() + ":" + this.socket.getPort(); 
	    String local = this.socket.getLocalAddress() + ":" + this.socket.getLocalPort(); 
		
	    // Each start creates a new stack bound to this connection's local and peer strings.
	    this.stack = stackParams.instantiateStack(this,local,peer);
		this.startStack(args);
	}
	
	/**
	 * Holds stackLock for the whole stop. activeCallBack is cleared first, and a shutdown send is
	 * dispatched to the module at the highest index only when checkAndSetClosing returns false.
	 */
	protected void stopStack() throws MqttDirectException {
		synchronized (stackLock) {
			if (this.isStarted()) {
				activeCallBack = null;
				IBaseModule drivingModule = stack.getModule((stack.getSize()-1));
				if (drivingModule == null) {
					throw new IllegalStateException("Malformed stack for anchor "+ getName());
				}
				if (!stack.checkAndSetClosing(drivingModule)) {
					dispatcher.dispatchShutdownSend(drivingModule,null/*Event*/,null /*Callback*/);
				}		
				
				// Suspend this thread until the close has completed.
				try {
					// wait releases stackLock while blocked and takes it back before returning; an
					// interrupt is reported as error 1009.
					stackLock.wait();
				} catch (InterruptedException e) {
					throw new MqttDirectException(1009L,null,e);
				}
			}
		}		
	}
	
	/**
	 * The socket is closed before the superclass is told the stack stopped. A failure while
	 * closing is ignored, and the socket field is not cleared.
	 */
	public void stackHasStopped(Stack stack, Throwable error) {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
			}
		}
		
		super.stackHasStopped(stack, error);
	}

	/**
	 * Always reports false.
	 */
	public boolean isPartOfStack() {
		return false;
	}
}
