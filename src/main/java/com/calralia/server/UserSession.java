/*
 * Keeps one session's values across requests together with its end time; the constructor and
 * refreshSession both set expires, and addGlobal merges a request's values into the single global
 * table that getGlobalHash hands out by reference.
 */
package com.calralia.server;

import java.util.Hashtable;

/**
 * A user's session: the values kept between requests (global) and the time it ends.
 */
public class UserSession {

	protected Hashtable global = new Hashtable();
	protected long expires;

	/**
	 * The values of the first request are not kept: the request brings its own.
	 */
	public UserSession(Hashtable user, int timeout) {
		refreshSession(timeout);
	}

	public void addGlobal(Hashtable values) {
		global.putAll(values);
	}

	/**
	 * The session ends timeout seconds from now.
	 */
	public void refreshSession(int timeout) {
		// Example: a timeout of 60 gives now plus 60000 ms. The long factor keeps large timeouts
		// from overflowing int, and a negative timeout gives a time already past.
		expires = System.currentTimeMillis() + 1000L * timeout;
	}

	public Hashtable getGlobalHash() {
		return global;
	}
}
