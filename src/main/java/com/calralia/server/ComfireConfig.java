/*
 * Holds the template server's settings in one static Properties, loaded from the class path when
 * the class is first used. A failed load is logged and leaves the properties empty. After that,
 * lookups return null or their defaults, and the numeric getters throw. An optional in-memory
 * template cache keyed by site name sits beside the settings.
 */
package com.calralia.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of the template server, read from comfire.properties on the class path. Sites are
 * named in upper case: <SITE>.type (AUTH, PW), <SITE>.priv and <SITE>.db.
 */
public class ComfireConfig {

	public static Properties properties = new Properties();

	private static final LicenseHandler licenseHandler = new LicenseHandler();

	private static final Hashtable cache = new Hashtable();

	static {
		try (InputStream in = ComfireConfig.class.getResourceAsStream("/comfire.properties")) {
			properties.load(in);
		} catch (Exception exc) {
			// Logged at level 0, which passes even with no LOGLEVEL set, since ComfireLogger
			// defaults to 0.
			ComfireLogger.log("ERROR: ComfireConfig: " + exc, 0);
		}
	}

	/**
	 * The session timeout in seconds.
	 */
	public static int getTimeout() {
		// Integer.parseInt throws NumberFormatException when TIMEOUT is missing or not a number.
		return Integer.parseInt(properties.getProperty("TIMEOUT"));
	}

	/**
	 * AUTH, PW, or NORMAL for a site without a type.
	 */
	public static String getSiteType(String site) {
		// For example, site "ADMIN" is read from the key "ADMIN.type".
		return properties.getProperty(site + ".type", "NORMAL");
	}

	/**
	 * The right that a protected site needs, or null.
	 */
	public static String getPriv(String site) {
		return properties.getProperty(site + ".priv");
	}

	public static boolean needsConnection(String site) {
		// Only the exact text "true" turns on a connection for the site.
		return "true".equals(properties.getProperty(site + ".db"));
	}

	public static LicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

	/**
	 * With CACHE=true the site's template is read once and then served from memory; otherwise
	 * null.
	 */
	public static InputStream getCachedInputStream(String site) throws Exception {
		// CACHE is read on every call, so caching follows the current value of the setting.
		if (!"true".equals(properties.getProperty("CACHE"))) {
			return null;
		}
		// If two first requests for one site overlap, both may read the file, and the later put
		// replaces the earlier one.
		byte[] b = (byte[])cache.get(site);
		if (b == null) {
			// For example, site "start" with HTMLPATH "/www" reads "/www/start.htm".
			b = Files.readAllBytes(Paths.get(properties.getProperty("HTMLPATH"), site + ".htm"));
			cache.put(site, b);
		}
		// Each call gets a new stream over the shared bytes, so callers can read and close it on
		// their own.
		return new ByteArrayInputStream(b);
	}

	/**
	 * The folder of uploaded files, with a trailing slash.
	 */
	public static String getUploadDir() {
		return properties.getProperty("UPLOADDIR");
	}
}
