/*
 * Runs the template server. main opens two sockets on ADDRESS, starts the upload loop on a
 * background thread and then blocks in listen(). listen() hands each accepted socket to the most
 * recently idled ComfireThread, or to a new one. Threads come back through returnComfireThread,
 * capped by IDLETHREADS. Sessions sit in a Hashtable and are pruned when looked up or counted, and
 * the connection pool is shared through getDBPool().
 */
package com.calralia.server;

import com.calralia.thread.ComfireThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The template server: hands each connection of the front end to an idle ComfireThread or a new
 * one, and keeps the sessions, the idle threads and the database pool.
 */
public class ComfireListener {

	protected ServerSocket server;
	protected final Vector idle = new Vector();
	protected final Hashtable sessions = new Hashtable();
	protected final DBPool dbpool = new DBPool();

	public ComfireListener(ServerSocket server) {
		this.server = server;
	}

	/**
	 * Starts the server on ADDRESS:PORT, and the receipt of uploads on UPLOADPORT.
	 */
	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(ComfireConfig.properties.getProperty("ADDRESS"));
		// Both sockets have a backlog of 50 and are bound to the ADDRESS interface.
		ServerSocket uploads = new ServerSocket(Integer.parseInt(ComfireConfig.properties.getProperty("UPLOADPORT")), 50, address);
		// Uploads get their own thread so that listen() can block the main thread.
		new Thread(() -> receiveUploads(uploads)).start();
		ComfireListener cl = new ComfireListener(new ServerSocket(Integer.parseInt(ComfireConfig.properties.getProperty("PORT")), 50, address));
		ComfireLogger.log("Comfire listens on " + cl.server.getLocalSocketAddress(), 0);
		cl.listen();
	}

	/**
	 * Serves until the server socket is closed.
	 */
	public void listen() {
		// A failed accept or hand-off is logged, and the loop continues until the socket is
		// closed.
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				ComfireThread t = null;
				synchronized (idle) {
					if (!idle.isEmpty()) {
						// Taking from the end treats the idle list as a stack.
						t = (ComfireThread)idle.remove(idle.size() - 1);
					}
				}
				if (t == null) {
					t = new ComfireThread();
				}
				// The listener is set on every hand-off, reused threads included.
				t.setComfireListener(this);
				t.work(s);
			} catch (Exception exc) {
				ComfireLogger.log("ERROR: ComfireListener: " + exc, 1);
			}
		}
	}

	/**
	 * Receives uploads until the socket is closed, each in a thread of its own.
	 */
	public static void receiveUploads(ServerSocket uploads) {
		while (!uploads.isClosed()) {
			try {
				Socket s = uploads.accept();
				// Each upload gets a thread of its own, so one slow sender does not delay the
				// others.
				new Thread(() -> UploadRegistry.receive(s)).start();
			} catch (Exception exc) {
				ComfireLogger.log("ERROR: ComfireListener.receiveUploads: " + exc, 1);
			}
		}
	}

	/**
	 * Keeps the thread for reuse; false when IDLETHREADS threads are idle already.
	 */
	public boolean returnComfireThread(ComfireThread t) {
		synchronized (idle) {
			// IDLETHREADS is parsed on each call. With 5, a sixth returned thread is refused, and
			// false tells the caller the thread is not kept.
			if (idle.size() >= Integer.parseInt(ComfireConfig.properties.getProperty("IDLETHREADS"))) {
				return false;
			}
			idle.add(t);
			return true;
		}
	}

	public DBPool getDBPool() {
		return dbpool;
	}

	public void addSession(String sessionID, UserSession us) {
		sessions.put(sessionID, us);
	}

	/**
	 * Returns null for an unknown session and for one past its timeout, which ends it.
	 */
	public UserSession getSession(String sessionID) {
		UserSession us = (UserSession)sessions.get(sessionID);
		// expires is in milliseconds, so a session with expires 1000 checked at 1001 is removed on
		// this lookup.
		if (us != null && us.expires < System.currentTimeMillis()) {
			sessions.remove(sessionID);
			return null;
		}
		return us;
	}

	public void removeSession(String sessionID) {
		sessions.remove(sessionID);
	}

	/**
	 * The number of sessions not past their timeout.
	 */
	public int usedSessions() {
		// removeIf on the values view removes the matching entries from the Hashtable itself, so
		// the count excludes expired sessions.
		sessions.values().removeIf(us -> ((UserSession)us).expires < System.currentTimeMillis());
		return sessions.size();
	}
}
