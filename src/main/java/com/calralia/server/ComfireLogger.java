/*
 * Prints a message to standard output when its level is at most LOGLEVEL. LOGLEVEL is parsed on
 * each call and defaults to 0, so without it only level-0 errors appear.
 */
package com.calralia.server;

public class ComfireLogger {

	/**
	 * Prints the message when its level (0 errors .. 10 debug) is within LOGLEVEL.
	 */
	public static void log(String s, int level) {
		if (level <= Integer.parseInt(ComfireConfig.properties.getProperty("LOGLEVEL", "0"))) {
			System.out.println(s);
		}
	}
}
