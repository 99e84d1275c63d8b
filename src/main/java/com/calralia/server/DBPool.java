/*
 * Pools JDBC connections as a stack. pickup() pops idle connections, checks each one and opens a
 * new connection when none is usable. push() returns a connection for reuse. Both methods are
 * synchronized on the pool.
 */
package com.calralia.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

/**
 * Database connections of the template server (DB_URL, DB_USER, DB_PASSWORD), kept for reuse.
 */
public class DBPool {

	protected final Vector idle = new Vector();

	/**
	 * Returns an idle connection or a new one; null when the database cannot be reached.
	 */
	public synchronized Connection pickup() {
		try {
			while (!idle.isEmpty()) {
				Connection con = (Connection)idle.remove(idle.size() - 1);
				// isValid waits up to two seconds. A dead connection is dropped, and the next one
				// is tried.
				if (con.isValid(2)) {
					return con;
				}
			}
			return DriverManager.getConnection(ComfireConfig.properties.getProperty("DB_URL"), ComfireConfig.properties.getProperty("DB_USER"), ComfireConfig.properties.getProperty("DB_PASSWORD"));
		} catch (Exception exc) {
			ComfireLogger.log("ERROR: DBPool.pickup: " + exc, 0);
			// Callers must handle a null return.
			return null;
		}
	}

	public synchronized void push(Connection con) {
		idle.add(con);
	}
}
