package com.ibm.msg.client.osgi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.ibm.msg.client.commonservices.componentmanager.Component;
import com.ibm.msg.client.commonservices.componentmanager.ComponentManager;
import com.ibm.mqttclient.jms.osgi.Activator;

/**
 * Stand-in for the OSGi host of the MQTT JMS provider bundle. It starts Apache Felix with the
 * bundle's Activator as a system bundle activator, so that Felix calls its start and stop with its
 * own BundleContext, and prints what the component manager holds after start and after stop.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		File storage = Files.createTempDirectory("felix").toFile();
		Framework felix = start(new Activator(), storage);
		System.out.println("after start: " + held());
		stop(felix);
		System.out.println("after stop: " + held());
		try (Stream<Path> files = Files.walk(storage.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/**
	 * Starts Felix with its bundle cache in storage and the activator as a system bundle activator.
	 */
	public static Framework start(BundleActivator activator, File storage) throws BundleException {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, Collections.singletonList(activator));
		Framework felix = new Felix(config);
		felix.start();
		return felix;
	}

	public static void stop(Framework felix) throws Exception {
		felix.stop();
		felix.waitForStop(0);
	}

	/**
	 * The class names of the components the component manager holds, in registration order.
	 */
	public static String held() {
		Component[] components = ComponentManager.getInstance().getComponents();
		Vector names = new Vector();
		for (int i = 0; i < components.length; i++) {
			names.add(components[i].getClass().getSimpleName());
		}
		return names.toString();
	}
}
