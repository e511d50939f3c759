/*
 * Checks file persistence: a record's header and payload slices come back joined as one header
 * array after close and reopen under the same client id and server URI, and single keys or the
 * whole store can be removed. Also checks that MqttShutdownPersistence holds puts in memory and
 * writes them to the same directory only on close, where a plain file store can then read them.
 */
package com.ibm.mqttclient.utils.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MqttFilePersistenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Header 1,2,3 and payload 8,9, each inside a larger array. */
	private static MqttPersistentData record(String key) {
		// The offsets and lengths pick 1,2,3 from the first array and 8,9 from the second, which
		// is why JOINED is what get returns after reload.
		return new MqttPersistentData(key, new byte[] { 0, 1, 2, 3, 0 }, 1, 3, new byte[] { 7, 8, 9 }, 1, 2);
	}

	private static final byte[] JOINED = { 1, 2, 3, 8, 9 };

	@Test
	public void keepsJoinedRecordsAcrossReopen() throws Exception {
		String dir = folder.getRoot().getPath();
		MqttFilePersistence store = new MqttFilePersistence(dir);
		store.open("client/1", "tcp://host:1883");
		store.put("5", record("5"));
		// A record with an empty header and a null payload must come back as an empty header
		// array.
		store.put("-1", new MqttPersistentData("-1", new byte[0], 0, 0, null, 0, 0));
		store.close();

		store = new MqttFilePersistence(dir);
		store.open("client/1", "tcp://host:1883");
		assertEquals(new TreeSet<Object>(Arrays.asList("-1", "5")), new TreeSet<Object>(Collections.list(store.keys())));
		assertArrayEquals(JOINED, store.get("5").getHeaderBytes());
		assertEquals(0, store.get("-1").getHeaderBytes().length);
		assertNull(store.get("6"));
		// Removing a key that was never stored is expected not to throw.
		store.remove("6");
		store.remove("5");
		assertFalse(store.containsKey("5"));
		store.clear();
		// clear must leave the root folder empty, with no per-client directory either.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void shutdownPersistenceWritesMemoryToFileOnClose() throws Exception {
		String dir = folder.getRoot().getPath();
		MqttShutdownPersistence store = new MqttShutdownPersistence(dir);
		store.open("c", "k");
		MqttPersistentData data = record("3");
		store.put("3", data);
		// Byte 2 of the payload array is the 9 in the record; JOINED is still expected after
		// close, so the store must not write from the caller's array as changed after put.
		data.getPayloadBytes()[2] = 0;
		MqttFilePersistence file = new MqttFilePersistence(dir);
		file.open("c", "k");
		assertFalse(file.containsKey("3"));
		store.close();
		assertArrayEquals(JOINED, file.get("3").getHeaderBytes());

		store = new MqttShutdownPersistence(dir);
		store.open("c", "k");
		assertTrue(store.containsKey("3"));
		assertArrayEquals(JOINED, store.get("3").getHeaderBytes());
		// One directory entry after both stores shows they wrote to the same place under the same
		// client id and key.
		assertEquals(1, new File(dir).list().length);
	}
}
