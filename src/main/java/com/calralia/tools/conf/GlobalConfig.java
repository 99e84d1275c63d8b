/*
 * Loads comfire.properties from the class path once, when the class is first used, and serves its
 * values by name.
 */
package com.calralia.tools.conf;

import java.io.InputStream;
import java.util.Properties;

/**
 * Global parameters, read once from the settings file comfire.properties on the class path.
 */
public class GlobalConfig {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = GlobalConfig.class.getResourceAsStream("/comfire.properties")) {
			properties.load(in);
		} catch (Exception exc) {
			// A missing file or a read error only prints a message. The class still loads, and
			// every parameter then reads as null.
			System.out.println(new StringBuffer("ERROR: GlobalConfig: ").append(exc).toString());
		}
	}

	/**
	 * Returns null for a parameter that is not set.
	 */
	public static String getParameter(String name) {
		return properties.getProperty(name);
	}
}
