/*
 * Starts an OSGi framework through Launcher with the package's Activator and reads the registered
 * component providers from Launcher.held(). On a first start both providers are registered. A
 * manifest-only jar whose symbolic name is that of the J2SE common services bundle is then
 * installed, and after a restart on the same storage folder only MQTTJMSComponentProvider is
 * registered. Each stop must leave nothing registered.
 */
package com.ibm.mqttclient.jms.osgi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

import com.ibm.msg.client.osgi.Launcher;

public class ActivatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersTheJ2MEServicesOnlyWithoutTheJ2SEBundle() throws Exception {
		File storage = tmp.newFolder();
		Activator activator = new Activator();
		// Both starts use the same storage folder, which is how the bundle installed in the first
		// run is present in the second.
		Framework felix = Launcher.start(activator, storage);
		assertEquals("[MQTTJMSComponentProvider, MQTTJMSCommonServicesComponentProvider]", Launcher.held());
		felix.getBundleContext().installBundle(j2seBundle().toURI().toString());
		Launcher.stop(felix);
		assertEquals("[]", Launcher.held());

		// the same activator again, with the J2SE bundle now in the framework's bundle cache
		felix = Launcher.start(activator, storage);
		assertEquals("[MQTTJMSComponentProvider]", Launcher.held());
		Launcher.stop(felix);
		assertEquals("[]", Launcher.held());
	}

	/** A bundle of just a manifest, named as the J2SE common services bundle. */
	private File j2seBundle() throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "com.ibm.msg.client.osgi.commonservices.j2se");
		File jar = tmp.newFile("j2se.jar");
		// Closing the stream writes the manifest; the jar has no other entries.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}
}
