package com.ibm.micro.internal.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.mqttdirect.core.MqttDirectException;

/**
 * Builds the SSL socket factories of ssl:// connections from the SSL settings handed to a client,
 * kept by configuration id (the client id). Settings that are not given take the JVM defaults.
 * The setting names are those of SecureMqttProperties: Keystore, KeystoreType, KeystorePwd, KeyPwd,
 * KeyManagerAlg, Truststore, TruststoreType, TruststorePwd, TrustManagerAlg, Protocol, Provider and
 * CipherSuites (separated by ';').
 */
public class SSLSocketFactoryFactory {
	private static final String NAME = "SSLSocketFactoryFactory";

	private final Hashtable configs = new Hashtable();

	public SSLSocketFactoryFactory() {
	}

	/**
	 * Keeps a copy of the settings under the configuration id, replacing any earlier ones.
	 */
	public void initialize(Properties props, String configId) {
		configs.put(configId, props.clone());
	}

	public SSLSocketFactory createSocketFactory(String configId) throws MqttDirectException {
		Properties props = (configId == null) ? null : (Properties) configs.get(configId);
		if (props == null) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		try {
			String protocol = props.getProperty("Protocol", "TLS");
			String provider = props.getProperty("Provider");
			SSLContext context = (provider == null) ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, provider);
			KeyManager[] keyManagers = null;
			String keystorePwd = props.getProperty("KeystorePwd");
			KeyStore keystore = load(props, "Keystore", "KeystoreType", keystorePwd);
			if (keystore != null) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(props.getProperty("KeyManagerAlg", KeyManagerFactory.getDefaultAlgorithm()));
				kmf.init(keystore, chars(props.getProperty("KeyPwd", keystorePwd)));
				keyManagers = kmf.getKeyManagers();
			}
			TrustManager[] trustManagers = null;
			KeyStore truststore = load(props, "Truststore", "TruststoreType", props.getProperty("TruststorePwd"));
			if (truststore != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(props.getProperty("TrustManagerAlg", TrustManagerFactory.getDefaultAlgorithm()));
				tmf.init(truststore);
				trustManagers = tmf.getTrustManagers();
			}
			context.init(keyManagers, trustManagers, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new MqttDirectException(3016L, new Object[] {NAME, e.toString()}, e);
		} catch (IOException e) {
			throw new MqttDirectException(3016L, new Object[] {NAME, e.toString()}, e);
		}
	}

	/**
	 * The cipher suites of the configuration, or null to leave the provider's defaults.
	 */
	public String[] getEnabledCipherSuites(String configId) {
		Properties props = (configId == null) ? null : (Properties) configs.get(configId);
		String suites = (props == null) ? null : props.getProperty("CipherSuites");
		if (suites == null) {
			return null;
		}
		Vector list = new Vector();
		for (StringTokenizer tokens = new StringTokenizer(suites, ";"); tokens.hasMoreTokens();) {
			String suite = tokens.nextToken().trim();
			if (suite.length() > 0) {
				list.addElement(suite);
			}
		}
		return list.isEmpty() ? null : (String[]) list.toArray(new String[list.size()]);
	}

	private static KeyStore load(Properties props, String fileKey, String typeKey, String password) throws GeneralSecurityException, IOException {
		String file = props.getProperty(fileKey);
		if (file == null) {
			return null;
		}
		KeyStore store = KeyStore.getInstance(props.getProperty(typeKey, KeyStore.getDefaultType()));
		FileInputStream in = new FileInputStream(file);
		try {
			store.load(in, chars(password));
		} finally {
			in.close();
		}
		return store;
	}

	private static char[] chars(String password) {
		return (password == null) ? null : password.toCharArray();
	}
}
