package com.ibm.mqttclient.utils.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Persistence for FULL_PERSISTENCE: one file per key, named key.msg, in a folder of the data
 * directory named after the client id and the persistence key. Each file holds the header and
 * the payload joined; it is written to a temporary file, forced to disk and renamed, so a file is
 * either complete or absent.
 */
public class MqttFilePersistence implements MqttClientPersistence {

	private static final String SUFFIX = ".msg";
	private static final String TEMP_SUFFIX = ".tmp";

	private File dataDirectory;
	private File storeDirectory = null;

	/**
	 * @param dataDirectory the directory under which the stores are made, on open().
	 */
	public MqttFilePersistence(String dataDirectory) throws MqttPersistenceException {
		this.dataDirectory = new File(dataDirectory);
	}

	/**
	 * Creates the folder for the client id and key, or opens the existing one with its data.
	 */
	public synchronized void open(String clientId, String serverURI) throws MqttPersistenceException {
		if (storeDirectory == null) {
			File dir = new File(dataDirectory, safe(clientId) + "-" + safe(serverURI));
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new MqttPersistenceException("Cannot create " + dir);
			}
			storeDirectory = dir;
		}
	}

	public synchronized void close() throws MqttPersistenceException {
		checkOpen();
		storeDirectory = null;
	}

	public synchronized void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		checkOpen();
		byte[] all = MqttPersistentData.join(key, persistable).getHeaderBytes();
		File temp = new File(storeDirectory, key + TEMP_SUFFIX);
		try {
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(all);
				out.flush();
				out.getFD().sync();
			} finally {
				out.close();
			}
			Files.move(temp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new MqttPersistenceException(e);
		}
	}

	/**
	 * @return the data with the header and the payload joined, or null if there is none for
	 * the key.
	 */
	public synchronized MqttPersistable get(String key) throws MqttPersistenceException {
		checkOpen();
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] all = Files.readAllBytes(file.toPath());
			return new MqttPersistentData(key, all, 0, all.length, null, 0, 0);
		} catch (IOException e) {
			throw new MqttPersistenceException(e);
		}
	}

	public synchronized void remove(String key) throws MqttPersistenceException {
		checkOpen();
		try {
			Files.deleteIfExists(file(key).toPath());
		} catch (IOException e) {
			throw new MqttPersistenceException(e);
		}
	}

	public synchronized Enumeration keys() throws MqttPersistenceException {
		checkOpen();
		Vector keys = new Vector();
		String[] names = storeDirectory.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(SUFFIX)) {
				keys.add(names[i].substring(0, names[i].length() - SUFFIX.length()));
			}
		}
		return keys.elements();
	}

	/**
	 * Deletes the files and the folder of the store.
	 */
	public synchronized void clear() throws MqttPersistenceException {
		checkOpen();
		try {
			File[] files = storeDirectory.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Files.delete(files[i].toPath());
			}
			Files.deleteIfExists(storeDirectory.toPath());
		} catch (IOException e) {
			throw new MqttPersistenceException(e);
		}
	}

	public synchronized boolean containsKey(String key) throws MqttPersistenceException {
		checkOpen();
		return file(key).exists();
	}

	private File file(String key) {
		return new File(storeDirectory, key + SUFFIX);
	}

	private void checkOpen() throws MqttPersistenceException {
		if (storeDirectory == null) {
			throw new MqttPersistenceException("Persistence is not open");
		}
	}

	/**
	 * Replaces characters that may not be used in a file name, such as those of a URL.
	 */
	private static String safe(String name) {
		return String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
