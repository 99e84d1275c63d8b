/*
 * Serves one socket connection at a time on a reusable worker thread. It reads the request as
 * serialized String pairs, finds or creates the user session, runs the management handler hooks
 * and streams back a UTF-8 HTML template with its **...** markers filled in. work hands a socket
 * to the thread, and run loops: after each request it calls closeall, then asks the listener
 * whether to park on the mutex for the next socket or quit. validateSession drives the page, and
 * checkVars sends each template line either to variable substitution or to the block parsers for
 * column maps, SQL blocks, repeats and NAS_VO form objects. These parsers share state through the
 * fields and through no, whose user table holds result sets, current rows and form objects that
 * fillVars reads later, so template lines must arrive in order.
 */
package com.calralia.thread;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireListener;
import com.calralia.server.ComfireLogger;
import com.calralia.server.UploadRegistry;
import com.calralia.server.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import java.nio.charset.MalformedInputException;

public class ComfireThread implements Runnable {
	/**
	 * Numbers thread names; it is shared by every instance and advanced in the constructor.
	 */
	private static int threadcount = 0;

	/**
	 * Set through registerManagement and read by every worker at the start of each request, so it
	 * must be registered before the first socket is served.
	 */
	private static ManagementContext registeredManagement;

	/**
	 * mutex guards the run loop and is what a parked worker waits on; registerobject is the
	 * monitor an upload waits on.
	 */
	private Object mutex, registerobject;

	private ComfireListener comfirelistener;

	/**
	 * True while run should keep serving sockets; work sets it, and quit or the listener's refusal
	 * clears it.
	 */
	private boolean running;

	private Thread thread;

	private Socket s;

	private InputStream in;

	private OutputStream out;

	/**
	 * Per-request state handed to every handler hook; its user table also collects result sets,
	 * current rows and form objects built while the template is parsed.
	 */
	private nasObject no;

	private String sessionID;

	/**
	 * Starts as registeredManagement.getInstance() and is replaced in validateSession by the
	 * handler that getEventHandler returns for this request.
	 */
	private ManagementContext m;

	private String html_path;

	/**
	 * DB_Objects maps a reference such as rs1.name to a column index, DB_Pkeys holds the NAS_PKEY
	 * entries, SQL_Objects collects the SQL block being read, and def maps each loaded reference
	 * to its result set name so fillVars knows where to look.
	 */
	private Hashtable DB_Objects, DB_Objects_Type, DB_Pkeys, SQL_Objects,
			def;

	/**
	 * Template block flags: dbo means inside a DB objects block, slo inside an SQL block, reo
	 * inside a repeat; checkVars routes lines by them.
	 */
	private boolean dbo, slo, reo;

	private String repeatName;

	/**
	 * Maps a repeat name to the buffered template lines of that repeat.
	 */
	private HashMap repeatVec;

	/**
	 * Statements prepared by fireUpSQL; closeall closes them before the connection goes back to
	 * the pool.
	 */
	private HashSet free_stmt;

	/**
	 * The template readers are kept in fields so closeall can close them if a request fails
	 * partway through.
	 */
	private FileInputStream is;

	private InputStreamReader isr;

	private BufferedReader br;

	public void run() {
		// The mutex is held for the whole loop and released only inside mutex.wait, which is how
		// work can hand in the next socket while this worker is parked.
		synchronized (mutex) {
			try {
				running = true;
				while (running) {
					try {
						// Loading and initializing the class named by MDT runs its static
						// initializers before registeredManagement is read on the next line.
						Class.forName(ComfireConfig.properties.getProperty("MDT"));
						m = registeredManagement.getInstance();
						in = s.getInputStream();
						out = s.getOutputStream();
						def = new Hashtable();
						// Only String and String[] may be deserialized; any other class in the
						// stream raises InvalidClassException, which the catch below prints before
						// the connection is closed.
						ObjectInputStream ois = new ObjectInputStream(s
								.getInputStream()) {
							protected Class resolveClass(ObjectStreamClass desc)
									throws IOException, ClassNotFoundException {
								String cn = desc.getName();
								if (!cn.equals("[Ljava.lang.String;")
										&& !cn.equals("java.lang.String"))
									throw new InvalidClassException(cn,
											"Unexpected class in request");
								return super.resolveClass(desc);
							}
						};
						int mc = 0;
						Object temp = null;
						String sv[] = new String[2];
						Hashtable temp_user = new Hashtable();
						Hashtable temp_global = new Hashtable();
						// Each object is a [name, value] pair; the loop ends at NAS_CGI_END, which
						// produces the page response, or when a null object is read.
						while ((temp = ois.readObject()) != null) {
							sv = (String[]) temp;
							if (sv[0].equals("NAS_CGI_END")) {
								validateSession(temp_user, temp_global);
								break;
							} else if (sv[0].equals("incom_get")) {
								temp_user.put(sv[0], sv[1]);
								int s_id = sv[1].indexOf("sessionID");
								if (s_id > -1) {
									System.out.println("DEBUG: " + sv[0]);
								}
							} else if (sv[0].startsWith("SPO_")) {
								if (!sv[0].equals("SPO_NAS_USER"))
									temp_global.put(sv[0].substring(4,
											sv[0].length()), sv[1]);
							} else if (sv[0].equals("ACTIVATE_NAS_UPLOAD")) {
								// Blocks this worker, still holding mutex, until the upload for
								// NAS_FILE_IDENT is signalled.
								uploadFile(temp_user);
							} else if (sv[1] == null || sv[1].length() <= 0) {
								// Pairs with a null or empty value are dropped.
								continue;
							} else if (!temp_user.containsKey(sv[0]))
								temp_user.put(sv[0], sv[1]);
							else {
								// A repeated name gets a suffix from one counter shared by all
								// names: x, x, y, y arrive as x, x0, y, y1.
								temp_user.put(sv[0] + mc, sv[1]);
								mc++;
							}
						}
					} catch (ClassNotFoundException cnfe) {
						cnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after every request, failed or not, so the socket and the pooled
					// connection are given back before the worker is parked.
					closeall();
					// If the listener takes the worker back, it parks on mutex until work supplies
					// a socket and notifies; otherwise quit ends the loop.
					if (comfirelistener.returnComfireThread(this)) {
						running = false;
						mutex.wait();
					} else
						quit();
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} finally {
				// Releases anything still open if the loop is left another way; closeall tolerates
				// fields that are already null.
				closeall();
				quit();
			}
		}
	}

	public void setComfireListener(ComfireListener comfirelistener) {
		this.comfirelistener = comfirelistener;
	}

	public void work(Socket s) {
		running = true;
		synchronized (mutex) {
			// A live thread is parked in run's mutex.wait, so the socket is stored and the waiter
			// woken; the first call starts the thread instead, and run then serves the socket.
			if (thread.isAlive()) {
				this.s = s;
				mutex.notify();
			} else {
				this.s = s;
				thread.start();
			}
		}
	}

	/**
	 * Clearing running and notifying wakes a parked worker so it leaves its loop; while a request
	 * is being served this call blocks, because run holds mutex.
	 */
	public void quit() {
		synchronized (mutex) {
			running = false;
			mutex.notify();
		}
	}

	public boolean isAlive() {
		return thread.isAlive();
	}

	public String getName() {
		return thread.getName();
	}

	public InputStream getInputStream() {
		// Null between requests, since closeall clears it.
		return in;
	}

	private final void closeall() {
		try {
			// The per-request parser tables are dropped so the next request starts with empty
			// ones.
			DB_Objects = null;
			DB_Objects_Type = null;
			DB_Pkeys = null;
			SQL_Objects = null;
			def = null;
			repeatVec = null;
			if (br != null)
				br.close();
			if (isr != null)
				isr.close();
			if (is != null)
				is.close();
			// Statements are closed before the connection is pushed back to the pool, so none of
			// this request's statements stay open on it.
			if (free_stmt != null)
				freeStmt();
			if (out != null)
				out.close();
			if (s != null)
				s.close();
			in = null;
			out = null;
			m = null;
			// The session tables are only unlinked from no; the session itself stays registered
			// with the listener.
			if (no != null) {
				no.user = null;
				no.global = null;
				if (no.con != null)
					comfirelistener.getDBPool().push(no.con);
				no = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally nulls the stream and request fields even when a close above throws.
			br = null;
			is = null;
			isr = null;
			s = null;
			in = null;
			out = null;
			m = null;
			no = null;
		}
	}

	private final void freeStmt() {
		// Each statement is cancelled and closed on its own; a failure on one is ignored so the
		// rest still get closed.
		Iterator it = free_stmt.iterator();
		while (it.hasNext()) {
			try {
				Statement stmt = (Statement) it.next();
				stmt.cancel();
				stmt.close();
			} catch (SQLException sqle) {
			}
		}
		free_stmt = null;
	}

	/**
	 * Creates a new UserSession from the Values in the temp_user and the
	 * temp_global Hashtable
	 * 
	 * @param temp_user
	 * @param temp_global
	 * @param sessionID
	 * @return the new session
	 */
	private final UserSession initSession(Hashtable temp_user,
			Hashtable temp_global, String sessionID) {
		// The new session takes the request pairs and the configured timeout; language is forced
		// to EN in the globals before they are merged, and the session is registered under the
		// client's sessionID.
		UserSession us = new UserSession(temp_user, ComfireConfig.getTimeout());
		temp_global.put("language", "EN");
		us.addGlobal(temp_global);
		comfirelistener.addSession(sessionID, us);
		return us;
	}

	/**
	 * Checks the session of the current user and stores user and language
	 * data.
	 * 
	 * @param site The site to be handled.
	 * @return the site to load
	 */
	public String Auth(String site) {
		try {
			// The hook fills no.theUser, no.thePassword and no.site; any exception, including
			// Hashtable rejecting a null user or password, sends the user to logout.
			Sdc sdc = new Sdc();
			m.onCheckSessiond(sessionID, sdc, no);
			no.user.put("NAS_USER", no.theUser);
			no.user.put("NAS_PWD", no.thePassword);
			no.global.put("NAS_USER", no.theUser);
			no.global.put("NAS_PWD", no.thePassword);
			// Stores the servlet URL in the globals under the servlet name, where fillVars can
			// find it.
			no.global.put(no.user.get("servletNAME"), no.user
					.get("servletURL"));
			ComfireLogger.log("DEBUG: Using " + no.user.get("servletNAME")
					+ " <-> " + no.user.get("servletURL"), 10);
			site = no.site;
		} catch (Exception auth_err) {
			site = "logout";
		}
		try {
			// The user's language overrides the session's; if it is missing, toString throws
			// NullPointerException and EN is used.
			String lang = no.user.get("language").toString();
			no.global.put("language", lang);
		} catch (NullPointerException l_e) {
			ComfireLogger.log(
					"ERROR: No language found - Using \"EN\" as default.",
					1);
			no.global.put("language", "EN");
		}
		no.site = site;
		return site;
	}

	private final void validateSession(Hashtable temp_user, Hashtable temp_global)
			throws Exception {
		// A request without sessionID gets no response, and its connection is closed.
		if (temp_user.containsKey("sessionID")) {
			boolean tmc = false;
			sessionID = (String) temp_user.get("sessionID");
			temp_user.put("NAS_ID", sessionID);
			temp_global.put("NAS_ID", sessionID);
			UserSession us = comfirelistener.getSession(sessionID);
			// Known session: the request globals are merged in and its timeout is renewed.
			if (us != null) {
				us.addGlobal(temp_global);
				us.refreshSession(ComfireConfig.getTimeout());
			} else {
				// Unknown session: only an AUTH site may create one; any other site becomes
				// logout, which leaves us null and sends the logout page. A request without SITE
				// throws here, and run prints it.
				String cs = ((String) temp_user.get("SITE"));
				if (!ComfireConfig.getSiteType(cs.toUpperCase()).equals(
						"AUTH"))
					temp_user.put("SITE", "logout");
				else {
					// A true result from validateLicenses is treated as the user limit being
					// reached: tmc keeps it, so the too-many-users page is sent and no session is
					// created.
					if (!(tmc = ComfireConfig.getLicenseHandler()
							.validateLicenses(comfirelistener.usedSessions())))
						us = initSession(temp_user, temp_global, sessionID);
				}
			}
			if (us != null) {
				no = new nasObject();
				no.user = temp_user;
				no.global = us.getGlobalHash();
				no.site = ((String) temp_user.get("SITE"));
				// Sites that need the database borrow a pooled connection, which closeall returns;
				// if the pool has none, the page becomes noAuth.
				if (ComfireConfig.needsConnection(no.site.toUpperCase())) {
					no.con = comfirelistener.getDBPool().pickup();
					if (no.con == null) {
						ComfireLogger.log(
								"ERROR: There is no connection to the database!",
								0);
						no.site = "noAuth";
					}
				}
				no.out = out;
				// From here on m is the handler chosen for this request, so every later hook goes
				// to it.
				m = m.getEventHandler(no);
				String stype = ComfireConfig
						.getSiteType(no.site.toUpperCase());
				if (stype.equals("AUTH")) {
					no.site = Auth(no.site);
					// Site_Auth is preset to the site, "false" and "none"; onCheckUserAuth may
					// overwrite these, and the results become the site and the auth flag.
					no.Site_Auth[0] = no.site;
					no.Site_Auth[1] = "false";
					no.Site_Auth[2] = "none";
					m.onCheckUserAuth(no);
					no.site = no.Site_Auth[0];
					no.nas_auth = no.Site_Auth[1];
					// The auth flag and privileges are written to the globals only once per
					// session; later AUTH loads keep the first values.
					if (!no.global.containsKey("NAS_AUTH_BOOLEAN_STRING")) {
						no.global.put("NAS_AUTH_BOOLEAN_STRING", no.nas_auth);
						no.global.put("NAS_USER_PRIVILEGIEN", no.Site_Auth[2]);
					}
				} else if (stype.equals("PW")) {
					// PW sites use the auth flag stored at login; privileges are checked only when
					// the site has some configured, and then NAS_USER_PRIVILEGIEN must be in the
					// globals or toString throws.
					no.nas_auth = (String) no.global
							.get("NAS_AUTH_BOOLEAN_STRING");
					m.onBeforeProtectedSiteLoad(no);
					no.site_privilegien = ComfireConfig.getPriv(no.site
							.toUpperCase());
					if (no.site_privilegien != null) {
						no.user_privilegien = no.global.get(
								"NAS_USER_PRIVILEGIEN").toString();
						m.onCheckUserPrivilegien(no);
					}
				}
				m.onBeforeHtmlLoad(no);
				// A failing loadHtml hook is only printed; no.loadHtml decides whether a page is
				// sent.
				try {
					m.loadHtml(no);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When loadHtml is false nothing more is written here; no.out was already handed
				// to the hooks above.
				if (no.loadHtml) {
					// The Content-type line is written and flushed before the page body.
					write(new StringBuffer().append("Content-type: ").append(
							no.contentType).toString());
					out.flush();
					File f = new File(new StringBuffer().append(html_path)
							.append('/').append(no.site).append(".htm")
							.toString());
					// A missing template is replaced by EN/logout; the file is checked even when a
					// cached copy would be used.
					if (!f.exists()) {
						ComfireLogger.log(
								"ERROR: The site \"" + no.site
										+ "\" does not exists!", 0);
						no.site = "EN/logout";
					}
					try {
						// A cached stream for the site is used when there is one; otherwise the
						// .htm file under html_path is opened. Either way the template is read as
						// UTF-8, line by line, through checkVars.
						InputStream cin = ComfireConfig
								.getCachedInputStream(no.site);
						if (cin == null) {
							ComfireLogger.log(
									"DEBUG: Using non-cached version "
											+ no.site, 10);
							is = new FileInputStream(new StringBuffer().append(
									html_path).append('/').append(no.site)
									.append(".htm").toString());
							isr = new InputStreamReader(is, "UTF-8");
							br = new BufferedReader(isr);
						} else {
							ComfireLogger.log(
									"DEBUG: Using cached version " + no.site,
									10);
							isr = new InputStreamReader(cin, "UTF-8");
							br = new BufferedReader(isr);
						}
						String line;
						while ((line = br.readLine()) != null) {
							write(checkVars(line));
						}
						out.flush();
						br.close();
						isr.close();
						if (is != null)
							is.close();
						// Fields are nulled after closing so closeall won't close them again.
						br = null;
						isr = null;
						is = null;
					} catch (UnsupportedEncodingException uce) {
						System.out.println("UnsupportedEncodingException at "
								+ html_path + '/' + no.site
								+ ".htm (file is not UTF-8 encoded!)");
					} catch (MalformedInputException mie) {
						System.out.println("UnsupportedEncodingException at "
								+ html_path + '/' + no.site
								+ ".htm (file is not UTF-8 encoded!)");
					}
					// NAS_END_SESSION removes the session only after the page has been written.
					if (no.user.containsKey("NAS_END_SESSION")) {
						comfirelistener.removeSession(sessionID);
					}
				}

			} else {
				// No session: a fresh nasObject supplies only the default content type.
				no = new nasObject();
				write(new StringBuffer().append("Content-type: ").append(
						no.contentType).toString());
				out.flush();
				// tmc tells a refused login, which gets the logout page, from the user limit,
				// which gets the inline too-many-users page.
				if (!tmc) {
					try {
						is = new FileInputStream(new StringBuffer().append(
								html_path).append("/EN/logout.htm").toString());
						isr = new InputStreamReader(is, "UTF-8");
						br = new BufferedReader(isr);
						String line;
						while ((line = br.readLine()) != null) {
							// The added newline plus write's own means every logout line is
							// followed by a blank line; a line <p> goes out as <p> and two
							// newlines.
							write(checkVars(new StringBuffer().append(line)
									.append('\n').toString()));
						}
						br.close();
						isr.close();
						is.close();
					} catch (UnsupportedEncodingException uce) {
						System.out.println("UnsupportedEncodingException at "
								+ html_path + "/EN/logout.htm"
								+ " (file is not UTF-8 encoded!)");
					} catch (MalformedInputException mie) {
						System.out.println("UnsupportedEncodingException at "
								+ html_path + "/EN/logout.htm"
								+ " (file is not UTF-8 encoded!)");
					}
				} else {
					write("<html>\n<head><title>To many users</title>\n<body><h1>Too many users</h1></html>");
				}
				out.flush();
			}
		} else {
			System.out
					.println("Fatal: no given ID! We will not accept this connection!");
			closeall();
		}
	}

	private final String checkVars(String line) {
		StringBuffer sb = new StringBuffer(512);
		// Routes the line by its marker and the block flags: plain lines pass through, DB object
		// blocks go to parseDBObjects, SQL blocks to parseSQLObjects, repeats to parseRepeat and
		// NAS_VO lines to parseVOObject. Block lines return an empty string, which write drops.
		int start = line.indexOf("**");
		// Inside a repeat or a DB objects block, even a line without ** goes to that block's
		// parser.
		if (start == -1 && !dbo && !reo)
			sb.append(line);
		else if ((line.indexOf("**NAS_DB_OBJECTS**") == -1 && !dbo)
				|| reo) {
			if ((line.indexOf("**NAS_SQL_OBJECTS") == -1 && !slo)
					|| reo) {
				if ((line.indexOf("**NAS-REPEAT NAME=") == -1 && !reo)) {
					if (line.indexOf("**NAS_VO") == -1) {
						sb.append(line.substring(0, start));
						int ende = -1;
						// Each **name** pair is replaced by fillVars: a**X**b**Y**c becomes a, X's
						// value, b, Y's value, c. A lone ** with no closer, as in a**X, is kept as
						// written.
						while ((ende = line.indexOf("**", start + 2)) != -1) {
							String value = fillVars(line.substring(start + 2, ende));
							// values are text; only a form object (NAS_VO, kept as a Vector) is markup
							sb.append(no.user.get(no.name) instanceof Vector ? value : escapeHtml(value));
							start = line.indexOf("**", ende + 2);
							if (start == -1) {
								sb.append(line.substring(ende + 2));
								break;
							} else
								sb.append(line.substring(ende + 2, start));
						}
						if (start != -1)
							sb.append(line.substring(start, line.length()));
					} else {
						// A NAS_VO line defines a form object for later markers and writes nothing
						// itself.
						parseVOObject(line);
					}
				} else
					sb.append(parseRepeat(line));
			} else {
				parseSQLObjects(line);
			}
		} else
			parseDBObjects(line);
		return sb.toString();
	}

	private final String fillVars(String var) {
		// no.name and no.value carry the lookup through the hooks: onBeforeNASGetObject may rename
		// the variable, and the value starts equal to the name so an unresolved variable can be
		// recognised at the end.
		no.name = var;
		m.onBeforeNASGetObject(no);
		no.value = no.name;
		// Names in def are result-set references such as rs1.name and are read from the
		// current-row table stored under the result set name; all other names are looked up in
		// user, then in global.
		if (!def.containsKey(no.name)) {
			try {
				// A form object defined by NAS_VO is rendered to markup according to its stored
				// type.
				if (no.user.containsKey("VO_REFERENZ" + no.name)) {
					String type = no.user.get("VO_REFERENZ_TYP" + no.name)
							.toString();
					if (type.equals("NAS_CHOICE_OBJECT")
							|| type.equals("NAS_LIST_OBJECT")) {
						Vector v = (Vector) no.user.get(no.name);
						String javascript = no.user.get(
								"VO_REFERENZ_JAVASCRIPT" + no.name).toString();
						String size = "0";
						try {
							size = no.user.get("VO_SIZE" + no.name).toString();
						} catch (NullPointerException npe) {
						}
						no.value = makeChoiceObject(v, javascript, size);
						// Rendering calls fillVars again, which overwrites no.name, so it is
						// restored for the hooks and for the Vector test in checkVars.
						no.name = var;
					} else if (type.equals("NAS_CHOICE_OBJECT_SQL")
							|| type.equals("NAS_LIST_OBJECT_SQL")) {
						Vector v = (Vector) no.user.get(no.name);
						String javascript = no.user.get(
								"VO_REFERENZ_JAVASCRIPT" + no.name).toString();
						String size = "0";
						try {
							size = no.user.get("VO_SIZE" + no.name).toString();
						} catch (NullPointerException npe) {
						}
						no.value = makeChoiceObjectSQL(v, javascript, size);
						no.name = var;
					} else if (type.equals("NAS_RACK_OBJECT")) {
						Vector v = (Vector) no.user.get(no.name);
						String javascript = no.user.get(
								"VO_REFERENZ_JAVASCRIPT" + no.name).toString();
						no.value = makeSpecialObject(v, javascript);
						no.name = var;
					}
				} else
					no.value = no.user.get(var).toString();
			} catch (NullPointerException npe_user) {
				try {
					no.value = no.global.get(no.name).toString();
				} catch (NullPointerException npe_global) {
				}
			}
		} else {
			try {
				String ref = (String) def.get(no.name);
				Hashtable urs = (Hashtable) no.user.get(ref);
				no.value = urs.get(no.name).toString();
			} catch (NullPointerException npe_urs) {
			}
		}
		try {
			m.onAfterNASGetObject(no);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Anything still equal to its name renders empty: **FOO** with no FOO anywhere gives an
		// empty string, and so does a value that happens to equal its name.
		if (no.name.equals(no.value))
			no.value = "";
		return no.value;
	}

	private final String escapeHtml(String value) {
		// & is replaced first so the entities added afterwards aren't escaped again: a<b&c becomes
		// a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private final void write(String line) throws IOException {
		// Empty strings are skipped, so blank template lines and the empty results of block lines
		// produce no output; every other string gets a newline and is sent as UTF-8.
		if (line.length() > 0)
			out.write(new StringBuffer().append(line).append('\n').toString()
					.getBytes("UTF-8"));
	}

	private final void parseDBObjects(String line) {
		// The tables are created on first use and kept until closeall, so several blocks in one
		// page add to the same maps.
		if (DB_Objects == null)
			DB_Objects = new Hashtable();
		if (DB_Objects_Type == null)
			DB_Objects_Type = new Hashtable();
		if (DB_Pkeys == null)
			DB_Pkeys = new Hashtable();
		// The marker line toggles dbo, opening or closing the block; it has a single token, so it
		// adds no entry.
		if (line.indexOf("**NAS_DB_OBJECTS**") != -1) {
			if (dbo)
				dbo = false;
			else
				dbo = true;
		}
		StringTokenizer st = new StringTokenizer(line, ", ");
		// An entry needs at least three tokens split on commas and spaces: "rs1.name, 2, text"
		// maps rs1.name to column 2, while "rs1.name, 2" is ignored. Names containing NAS_PKEY go
		// to DB_Pkeys.
		if (st.countTokens() > 2) {
			String name = st.nextToken();
			String rowid = st.nextToken();
			if (name.indexOf("NAS_PKEY") == -1)
				DB_Objects.put(name, rowid);
			else
				DB_Pkeys.put(name, rowid);
		}
	}

	private final void parseSQLObjects(String line) {
		String resultSetName, select, where, order, mr, nfc;
		int start, endOfName, startOfName;
		// The NAME= line closes the block: the name runs up to the trailing ** and is trimmed, the
		// collected table is stored as NAS_SQL_<name>, and the query runs at once.
		if (line.indexOf("**NAS_SQL_OBJECTS NAME=") != -1) {
			slo = false;
			startOfName = line.indexOf("NAME=") + 5;
			endOfName = line.length() - 2;
			resultSetName = line.substring(startOfName, endOfName).trim();
			no.user.put(new StringBuffer().append("NAS_SQL_").append(
					resultSetName).toString(), SQL_Objects);
			fireUpSQL(resultSetName);
		} else {
			// The first line of a block, normally the opening marker, starts a new table.
			if (!slo) {
				slo = true;
				SQL_Objects = new Hashtable();
			}
			if (line.indexOf("**NAS_SELECT =") != -1) {
				start = line.indexOf("**NAS_SELECT =");
				// Each entry keeps the text after its marker up to the last two characters:
				// "**NAS_SELECT = SELECT a FROM t**" stores " SELECT a FROM t". fireUpSQL joins
				// SELECT, WHERE and ORDER with no separator, so the spacing must be in the
				// template.
				select = line.substring(start + 14, line.length() - 2);
				SQL_Objects.put("NAS_SELECT", select);
			} else if (line.indexOf("**NAS_WHERE =") != -1) {
				start = line.indexOf("**NAS_WHERE =");
				where = line.substring(start + 13, line.length() - 2);
				SQL_Objects.put("NAS_WHERE", where);
			} else if (line.indexOf("**NAS_ORDER =") != -1) {
				start = line.indexOf("**NAS_ORDER =");
				order = line.substring(start + 13, line.length() - 2);
				SQL_Objects.put("NAS_ORDER", order);
			} else if (line.indexOf("**NAS_MR =") != -1) {
				start = line.indexOf("**NAS_MR =");
				mr = line.substring(start + 10, line.length() - 2);
				SQL_Objects.put("NAS_MR", mr);
			} else if (line.indexOf("**NAS_NFC =") != -1) {
				String result;
				start = line.indexOf("**NAS_NFC =");
				nfc = line.substring(start + 11, line.length() - 2);
				nfc = nfc.trim();
				// NAS_NFC names a global that holds the page size when such a global exists;
				// otherwise the text itself is used.
				try {
					result = no.global.get(nfc).toString();
					SQL_Objects.put("NAS_NFC", result);
				} catch (NullPointerException npe) {
					SQL_Objects.put("NAS_NFC", nfc);
				}
			}
		}
	}

	private final String parseRepeat(String line) {
		int startOfName, endOfName;
		// The opening line stores the name from after NAME= up to the trailing **, untrimmed, and
		// the closing line must contain the same marker text exactly.
		if (!reo) {
			reo = true;
			startOfName = line.indexOf("NAME=") + 5;
			endOfName = line.length() - 2;
			repeatName = line.substring(startOfName, endOfName);
			if (repeatVec == null)
				repeatVec = new HashMap();
			Vector v = new Vector();
			repeatVec.put(repeatName, v);
			return "";
		} else if (line.indexOf("**NAS-REPEAT NAME=" + repeatName) != -1) {
			StringBuffer sb = new StringBuffer(1024);
			// reo is cleared before the replay, so the buffered lines are substituted rather than
			// buffered again.
			reo = false;
			String nowRepeat = repeatName;
			Vector v = (Vector) repeatVec.get(nowRepeat);
			try {
				// nfc is the page size from the matching SQL block; if it is missing it stays 0,
				// which means every row.
				int nfc = 0;
				try {
					Hashtable Aktuelles_SQL_Object = (Hashtable) no.user
							.get("NAS_SQL_" + nowRepeat);
					String nfcs = Aktuelles_SQL_Object.get("NAS_NFC")
							.toString().trim();
					nfc = Integer.parseInt(nfcs);
				} catch (NullPointerException npe) {
				}
				ResultSet rs_own = (ResultSet) no.user.get("ResultSet_"
						+ nowRepeat);
				// Without a stored result set, as after a query with no rows, the output comes
				// from the onFirstRepeatIsNull hook.
				if (rs_own == null) {
					no.resultSetName = nowRepeat;
					m.onFirstRepeatIsNull(no);
					return no.onFirstRepeatIsNull;
				}
				int c = 0;
				// The body is written for the current row, then the cursor advances and the next
				// row is loaded. With nfc 3 the body is written for rows 1 to 3, and the loop
				// stops after the third next call.
				while (true) {
					for (int a = 0; a < v.size(); a++)
						write(checkVars((String) v.elementAt(a)));
					if (rs_own.next()) {
						makeOwnResultSet(nowRepeat);
						c++;
						if (nfc != 0 && c > nfc - 1)
							break;
					} else
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The output has already gone through write, so the caller gets an empty string.
			return sb.toString();
		} else {
			// Lines inside the repeat are only buffered.
			Vector v = (Vector) repeatVec.get(repeatName);
			v.add(line);
		}
		return "";
	}

	private final void parseVOObject(String wert) {
		// Only the text between **NAS_VO and the next ** is parsed.
		int start = wert.indexOf("**NAS_VO") + 8;
		int end = wert.indexOf("**", start);
		wert = wert.substring(start, end);
		Vector V = new Vector();
		Vector DB_VALUE = new Vector();
		Vector HTML_VALUE = new Vector();
		String javascript = "", v_typ = "", v_name = "", first_value = "", first_name = "";
		boolean is_Default_value = false;
		String Referenz = "",Referenz_Typ="";
		int size = 0;
		try {
			// Without NAS_SQL_REF the static form is read: the text is cut at DB_VALUE,
			// HTML_VALUE, REFERENZ and JAVASCRIPT, which must appear in that order, and prefixes
			// are stripped by fixed lengths: 9 for DB_VALUE=, 12 for HTML_VALUES=, 9 for REFERENZ=
			// and 11 for JAVASCRIPT=.
			if (wert.toUpperCase().indexOf("NAS_SQL_REF") == -1) {
				String first = "";
				String second = "";
				String third = "";
				String fourth = "";
				String rest = "";

				int start_second = wert.indexOf("DB_VALUE");
				int start_third = wert.indexOf("HTML_VALUE");
				int start_fourth = wert.indexOf("REFERENZ");
				int start_rest = wert.indexOf("JAVASCRIPT");
				first = wert.substring(0, start_second);
				second = wert.substring(start_second, start_third);
				third = wert.substring(start_third, start_fourth);
				fourth = wert.substring(start_fourth, wert.length());

				if (start_rest != -1) {
					fourth = wert.substring(start_fourth, start_rest).trim();
					rest = wert.substring(start_rest, wert.length());
				} else
					fourth = wert.substring(start_fourth, wert.length()).trim();

				// The leading part supplies SIZE, the TYPE token with its object kind, and the
				// NAME token.
				StringTokenizer st1 = new StringTokenizer(first);
				while (st1.hasMoreTokens()) {
					String token = st1.nextToken();
					if (token.indexOf("SIZE") != -1){
						Referenz = token;
						int s = token.indexOf("\"")+1;
						int e = token.indexOf("\"",s);
						size = Integer.parseInt(token.substring(s,e));
					}else if (token.indexOf("TYPE=\"RADIO\"") != -1
							|| token.indexOf("TYPE=\"CHECKBOX\"") != -1) {
						v_typ = token;
						Referenz_Typ = "NAS_RACK_OBJECT";
					} else if (token.indexOf("TYPE=\"CHOICE\"") != -1) {
						v_typ = token;
						Referenz_Typ = "NAS_CHOICE_OBJECT";
					} else if (token.indexOf("TYPE=\"LIST\"") != -1){
						v_typ = token;
						Referenz_Typ = "NAS_LIST_OBJECT";
					} else if (token.indexOf("NAME=\"") != -1)
						v_name = token;
				}
				V.addElement(v_typ);
				V.addElement(v_name);

				// V holds the TYPE token, the NAME token, all DB values, then all HTML values;
				// TYPE="CHOICE" NAME="test" DB_VALUE=1|2|3 HTML_VALUES=a|b|c REFERENZ=C1 gives
				// [TYPE="CHOICE", NAME="test", 1, 2, 3, a, b, c] under C1.
				StringTokenizer ST2 = new StringTokenizer(second.substring(9,
						second.length()), "|");
				while (ST2.hasMoreTokens()) {
					String token2 = ST2.nextToken().trim();
					V.addElement(token2);
				}

				StringTokenizer ST3 = new StringTokenizer(third.substring(12,
						third.length()), "|");
				while (ST3.hasMoreTokens()) {
					String token2 = ST3.nextToken().trim();
					V.addElement(token2);
				}

				Referenz = fourth.substring(9, fourth.length());

				if (rest.length() > 11)
					javascript = rest.substring(11, rest.length());
			} else {
				// Dynamic form: JAVASCRIPT= runs to the end, and FIRST_VALUE and FIRST_NAME are
				// cut off the tail before the rest is split on whitespace.
				if (wert.indexOf("JAVASCRIPT=") != -1) {
					try {
						int startOfJavascript = wert.indexOf("JAVASCRIPT=");
						javascript = wert.substring(startOfJavascript + 11,
								wert.length());
						wert = wert.substring(0, startOfJavascript);
					} catch (Exception ejs) {
						ejs.printStackTrace();
					}
				}
				if (wert.indexOf("FIRST_VALUE") != -1) {
					int fv_start = wert.indexOf("FIRST_VALUE");
					int fn_start = wert.indexOf("FIRST_NAME");
					is_Default_value = true;
					if (fv_start > fn_start) {
						first_value = wert.substring(fn_start, fv_start);
						first_value = first_value.substring(12, first_value
								.length());
						first_name = wert.substring(fv_start, wert.length());
						first_name = first_name.substring(11, first_name
								.length());
						wert = wert.substring(0, fn_start);
					} else {
						first_value = wert.substring(fv_start, fn_start);
						first_value = first_value.substring(12, first_value
								.length());
						first_name = wert.substring(fn_start, wert.length());
						first_name = first_name.substring(11, first_name
								.length());
						wert = wert.substring(0, fv_start);
					}
				}
				StringTokenizer ST = new StringTokenizer(wert);
				while (ST.hasMoreTokens()) {
					String token = ST.nextToken();
					// The REFERENZ token gives the reference name, and the TYPE anywhere in the
					// text picks the object kind.
					if (token.indexOf("REFERENZ") != -1) {
						Referenz = token;
						if (wert.indexOf("TYPE=\"RADIO\"") != -1
								|| wert.indexOf("TYPE=\"CHECKBOX\"") != -1) {
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_RACK_OBJECT";
						} else if (wert.indexOf("TYPE=\"CHOICE\"") != -1) {
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_CHOICE_OBJECT_SQL";
						} else if (wert.indexOf("TYPE=\"LIST\"") != -1){
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_LIST_OBJECT_SQL";
						}
					} else if (token.startsWith("TYPE=")) {
						// TYPE goes into V first, so it must come before NAS_SQL_REF in the
						// marker.
						V.addElement(token);
					} else if (token.startsWith("NAME=")) {
						v_name = token;
					}else if (token.startsWith("SIZE=")){
						int s = token.indexOf("\"")+1;
						int e = token.indexOf("\"",s);
						size = Integer.parseInt(token.substring(s,e));
					}
					else if (token.indexOf("NAS_SQL_REF") != -1) {
						if(Referenz_Typ.equals("NAS_LIST_OBJECT")){
							Referenz_Typ = "NAS_LIST_OBJECT_SQL";
						}else if(Referenz_Typ.equals("NAS_CHOICE_OBJECT")){
							Referenz_Typ = "NAS_CHOICE_OBJECT_SQL";
						}
						// NAS_SQL_REF holds html|db|default up to the last |, such as
						// rsx.value|rsx.show|rsx.Referenz|; any other number of parts leaves V
						// without values.
						int start_sql_ref = wert.indexOf("NAS_SQL_REF=") + 12;
						int end_sql_ref = wert.lastIndexOf("|");
						String NAS_SQL_REF = wert.substring(start_sql_ref,
								end_sql_ref);
						StringTokenizer st_sql_ref = new StringTokenizer(
								NAS_SQL_REF, "|");
						if (st_sql_ref.countTokens() == 3) {
							String html_value = st_sql_ref.nextToken();
							String db_value = st_sql_ref.nextToken();
							String standard = st_sql_ref.nextToken();
							try {
								// The current row's values are taken first; then the cursor of the
								// named result set (the part before the first dot) is walked to
								// its end, loading each row, so that result set is used up
								// afterwards.
								HTML_VALUE.addElement(fillVars(html_value));
								DB_VALUE.addElement(fillVars(db_value));
								StringTokenizer st_which_resultSet = new StringTokenizer(
										html_value, ".");
								String which_resultSet = st_which_resultSet
										.nextToken();
								ResultSet repeated_result_set = (ResultSet) no.user
										.get("ResultSet_"
												+ which_resultSet);
								while (repeated_result_set.next()) {
									makeOwnResultSet(which_resultSet);
									HTML_VALUE.addElement(fillVars(html_value));
									DB_VALUE.addElement(fillVars(db_value));
								}
								// Order in V: TYPE, NAME, default, optional first value, html
								// values, optional first name, db values.
								V.addElement(v_name);
								V.addElement(standard);
								if (is_Default_value)
									V.addElement(first_value.trim());
								for (int a = 0; a < HTML_VALUE.size(); a++) {
									V.addElement(HTML_VALUE.elementAt(a));
								}
								if (is_Default_value)
									V.addElement(first_name.trim());
								for (int a = 0; a < DB_VALUE.size(); a++) {
									V.addElement(DB_VALUE.elementAt(a));
								}
							} catch (Exception e_sql_ref) {
								// On failure, a V that holds only TYPE still gets NAME, the
								// default and the first entries, so the renderer sees the same
								// layout.
								if (V.size() == 1) {
									V.addElement(v_name);
									V.addElement(standard);
									if (is_Default_value)
										V.addElement(first_value.trim());
									if (is_Default_value)
										V.addElement(first_name.trim());
								}
							}
						} else {
							HTML_VALUE.addElement("");
							DB_VALUE.addElement("");
						}
					}
				}
			}
		} catch (Exception voe) {
			// A parse error prints the expected syntax; whatever was parsed is still stored below.
			System.out.println("VObjectErr " + voe);
			System.out
					.println("Dynamic use: **NAS_VO TYPE=\"LIST\" SIZE=\"10\" NAME=\"name\" NAS_SQL_REF=rsx.value|rsx.show|rsx.Referenz| REFERENZ=C2**");
			System.out
					.println("Static use: **NAS_VO TYPE=\"CHOICE\" NAME=\"test\" DB_VALUE=1|2|3 HTML_VALUES=1|2|3 REFERENZ=C1**");
		}
		// Everything is keyed by the reference, so a later **C1** finds VO_REFERENZC1 in fillVars
		// and is rendered by its VO_REFERENZ_TYP.
		no.user.put(Referenz, V);
		no.user.put("VO_REFERENZ" + Referenz, Referenz);
		no.user.put("VO_REFERENZ_TYP" + Referenz, Referenz_Typ);
		no.user.put("VO_VECTOR_LENGTH" + Referenz, String.valueOf(V.size()));
		no.user.put("VO_REFERENZ_JAVASCRIPT" + Referenz, javascript);
		if(size > 0){
			no.user.put("VO_SIZE" + Referenz, String.valueOf(size));
		}
	}

	public String makeChoiceObject(Vector v, String javascript, String size) {
		String db_value;
		StringBuffer sb = new StringBuffer();
		int a, start;
		String refname;
		try {
			String v_value;
			// The NAME token, such as NAME="test", goes into the tag as written; the text from
			// after its first quote to before its last character (test) is looked up to preselect
			// the matching option.
			String name = v.elementAt(1).toString();
			start = name.indexOf("\"") + 1;
			refname = name.substring(start, name.length() - 1);
			db_value = fillVars(refname);
			sb.append("<select ").append(name).append(" size=").append(size).append(' ').append(javascript).append(">\n");
			// Values run from index 2 for half the remaining entries, and each label sits half
			// further on: for a V of size 8 half is 3, so values 2, 3 and 4 take labels 5, 6 and
			// 7.
			for (a = 2; a < (v.size() - 2) / 2 + 2; a++) {
				v_value = v.elementAt(a).toString();
				sb.append("<OPTION VALUE=\"").append(v_value).append("\" ");
				if (v_value.equals(db_value)) {
					sb.append("selected");
				}
				sb.append('>').append(
						v.elementAt(a + (v.size() - 2) / 2).toString()).append(
						" </option>\n");
			}
			sb.append("</select>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public String makeChoiceObjectSQL(Vector v, String javascript, String size) {
		String db_value;
		StringBuffer sb = new StringBuffer();
		int a;
		try {
			String v_value;
			String name = v.elementAt(1).toString();
			int start = name.indexOf("\"") + 1;
			String refname = name.substring(start, name.length() - 1);
			// The default at index 2 is resolved through fillVars; if it resolves to something
			// non-empty, that value is preselected, otherwise the literal default text is
			// compared.
			db_value = v.elementAt(2).toString();
			String check_db_value = fillVars(db_value);
			if (check_db_value.length() > 0)
				db_value = check_db_value;
			sb.append("<select ").append(name).append(' ').append(javascript)
					.append(">\n");
			// Options start at index 3: with two rows and no first entries V has size 7 and half
			// is 2, so values 3 and 4 pair with labels 5 and 6.
			for (a = 3; a < (v.size() - 2) / 2 + 3; a++) {
				v_value = v.elementAt(a).toString();
				sb.append("<OPTION VALUE=\"").append(v_value).append("\" ");
				if (v_value.equals(db_value)) {
					sb.append("selected");
				}
				sb.append('>').append(
						v.elementAt(a + (v.size() - 2) / 2).toString()).append(
						" </option>\n");
			}
			sb.append("</select>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private final String makeSpecialObject(Vector v, String javascript) {
		String db_value;
		StringBuffer sb = new StringBuffer();
		int a;
		try {
			String name = v.elementAt(1).toString();
			int start = name.indexOf("\"") + 1;
			String refname = name.substring(start, name.length() - 1);
			db_value = fillVars(refname);
			// Writes one INPUT per value, carrying the TYPE and NAME tokens; the input whose value
			// equals the field's current value is checked, and its label follows the tag.
			for (a = 2; a < (v.size() - 2) / 2 + 2; a++) {
				sb.append("<INPUT ").append(v.elementAt(0).toString())
						.append(' ').append(name).append(' ');
				String v_value = v.elementAt(a).toString();
				sb.append(" VALUE=\"").append(v_value).append('\"');
				if (v_value.equals(db_value))
					sb.append(" checked");
				sb.append(" ").append(javascript).append('>').append(
						v.elementAt(a + (v.size() - 2) / 2).toString()).append(
						" \n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private final void fireUpSQL(String resultSetName) {
		String nfcs;
		StringBuffer sql = new StringBuffer(512);
		// The block must have NAS_SELECT or toString throws; a missing NAS_WHERE or NAS_ORDER is
		// appended as the text null.
		Hashtable Aktuelles_SQL_Object = (Hashtable) no.user
				.get("NAS_SQL_" + resultSetName);
		sql.append(Aktuelles_SQL_Object.get("NAS_SELECT").toString());
		sql.append(Aktuelles_SQL_Object.get("NAS_WHERE"));
		sql.append(Aktuelles_SQL_Object.get("NAS_ORDER"));
		boolean prev_next = false, prev = false, next = false;
		int nfc = 0;
		// NAS_NFC must be an integer, or parseInt throws out of this method; with a page size,
		// NAS_NEXT or NAS_PREV in the request marks this as a paging request.
		if (Aktuelles_SQL_Object.containsKey("NAS_NFC")) {
			try {
				nfcs = Aktuelles_SQL_Object.get("NAS_NFC").toString().trim();
				nfc = Integer.parseInt(nfcs);
				if (no.user.containsKey("NAS_NEXT")) {
					no.SQLstring = no.global.get(
							"ResultSet_SQL" + resultSetName + no.site)
							.toString();
					prev_next = true;
					next = true;
				} else if (no.user.containsKey("NAS_PREV")) {
					no.SQLstring = no.global.get(
							"ResultSet_SQL" + resultSetName + no.site)
							.toString();
					prev_next = true;
					prev = true;
				}
			} catch (NullPointerException enullx) {
			}
		}
		no.resultSetName = resultSetName;
		no.SQLstring = sql.toString();
		try {
			// The hook may rewrite no.SQLstring before the placeholders are bound.
			m.onBeforeSQLExecute(no);
		} catch (Exception e_f1) {
			e_f1.printStackTrace();
		}
		sql = new StringBuffer();
		no.SQLvalues = new Vector();
		StringBuffer literal = null;
		// The statement is split on |; a part such as **name** becomes a ? bound to
		// fillVars(name).
		StringTokenizer st = new StringTokenizer(no.SQLstring, "|");
		while (st.hasMoreTokens()) {
			String check = st.nextToken();
			if (check.indexOf("**") != -1) {
				String value = "";
				try {
					value = fillVars(check.substring(2, check.length() - 2));
				} catch (StringIndexOutOfBoundsException siobe) {
					siobe.printStackTrace();
				}
				// the value is bound as a parameter; inside a quoted literal, the literal's whole text is bound
				if (literal == null && sql.chars().filter(c -> c == '\'').count() % 2 == 1) {
					int open = sql.lastIndexOf("'");
					literal = new StringBuffer(sql.substring(open + 1));
					sql.setLength(open);
					sql.append('?');
				}
				if (literal != null)
					literal.append(value);
				else {
					sql.append('?');
					no.SQLvalues.add(value);
				}
			} else if (literal != null && check.indexOf('\'') != -1) {
				no.SQLvalues.add(literal.append(check.substring(0, check.indexOf('\''))).toString());
				sql.append(check.substring(check.indexOf('\'') + 1));
				literal = null;
			} else if (literal != null)
				literal.append(check);
			else
				sql.append(check);
		}
		no.SQLstring = sql.toString();
		try {
			m.onAfterSQLFormat(no);
		} catch (Exception e_f2) {
			e_f2.printStackTrace();
		}
		int actc;
		int mri = 0;
		try {
			if (free_stmt == null)
				free_stmt = new HashSet();
			// Each statement is recorded before use, so closeall can close it even if binding or
			// execution fails.
			PreparedStatement stmt = no.con.prepareStatement(no.SQLstring);
			free_stmt.add(stmt);
			for (int a = 0; a < no.SQLvalues.size(); a++)
				stmt.setObject(a + 1, no.SQLvalues.get(a));
			// NAS_MR caps the rows returned; without it the limit is 0, which JDBC treats as no
			// limit. A non-numeric NAS_MR abandons the query.
			try {
				String mr = Aktuelles_SQL_Object.get("NAS_MR").toString()
						.trim();
				mri = Integer.parseInt(mr);
				stmt.setMaxRows(mri);
				no.maxRows = mri;
			} catch (NullPointerException npemr) {
				stmt.setMaxRows(0);
				no.maxRows = mri;
			}
			actc = 0;
			boolean jump = false;
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				if (prev_next) {
					// NAS_NEXT moves the stored counter forward one page: counter 10 with page
					// size 10 gives 20, and absolute(21) makes row 21 current. The counter is
					// saved only if that row exists.
					if (next) {
						String temp = no.user.get("NAS_NEXT").toString();
						if (temp.equals(resultSetName)) {
							String nextc = no.global.get(
									"ResultSet_Counter" + resultSetName
											+ no.site).toString();
							// Falls der Counter != integer -> catch
							// NumberFormatException
							actc = Integer.parseInt(nextc);
							actc = actc + nfc;
							jump = rs.absolute(actc + 1);
							if (jump)
								no.global.put("ResultSet_Counter"
										+ resultSetName + no.site, String.valueOf(actc));
						}
					} else if (prev) {
						String temp = no.user.get("NAS_PREV").toString();
						if (temp.equals(resultSetName)) {
							String nextc = no.global.get(
									"ResultSet_Counter" + resultSetName
											+ no.site).toString();
							// Falls der Counter != integer -> catch
							// NumberFormatException
							actc = Integer.parseInt(nextc);
							// NAS_PREV moves back one page; a counter not above the page size
							// resets to 0, and the cursor stays on row 1.
							if (actc > nfc) {
								actc = actc - nfc;
								jump = rs.absolute(actc + 1);
								if (jump)
									no.global.put("ResultSet_Counter"
											+ resultSetName + no.site, String.valueOf(actc));
							} else {
								actc = 0;
								no.global.put("ResultSet_Counter"
										+ resultSetName + no.site, "0");
							}
						}
					}
				}
				// The live ResultSet is kept for repeats and NAS_VO walks, and its current row is
				// loaded into a table right away.
				no.user.put("ResultSet_" + resultSetName, rs);
				makeOwnResultSet(resultSetName);
			} else
				no.user.put(resultSetName, new Hashtable());
			// Unless a page jump succeeded, the counter and the formatted SQL are saved per result
			// set and site for the next paging request.
			if (nfc > 0 && !jump) {
				no.global.put("ResultSet_Counter" + resultSetName + no.site, String.valueOf(actc));
				no.global.put("ResultSet_SQL" + resultSetName + no.site, sql);
			}
			no.maxRows = mri;
			no.maxOnSite = nfc;
			no.act = actc;
			no.totalResults = "";
			// The hook may fill totalResults, which is stored as NumberOfResults_<name>.
			try {
				m.onGetNumberOfResults(no);
				no.user.put("NumberOfResults_" + resultSetName,
						no.totalResults);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}
	}

	private final void makeOwnResultSet(String resultSetName) throws Exception {
		Hashtable userResultSet = new Hashtable();
		ResultSet rs_own = (ResultSet) no.user.get("ResultSet_"
				+ resultSetName);
		// DB_Objects must exist, so a NAS_DB_OBJECTS block has to come before the query; each
		// reference must contain a dot, and the part before it selects the references of this
		// result set.
		Enumeration e = DB_Objects.keys();
		while (e.hasMoreElements()) {
			String referenz = (String) e.nextElement();
			String checkResultSetName = referenz
					.substring(0, referenz.indexOf("."));
			if (checkResultSetName.equals(resultSetName)) {
				int row = Integer.parseInt(DB_Objects.get(referenz).toString());
				// With rs1.name mapped to column 2 holding Ann, the table gets 2rs1 and rs1.name,
				// both set to Ann; an SQL NULL becomes the empty string.
				String resultValue = rs_own.getString(row);
				if (rs_own.wasNull()) {
					userResultSet.put(row + resultSetName, "");
					userResultSet.put(referenz, "");
					// def records that rs1.name lives in the table under rs1, which is how
					// fillVars resolves **rs1.name**.
					def.put(referenz, checkResultSetName);
				} else {
					userResultSet.put(row + resultSetName, resultValue);
					userResultSet.put(referenz, resultValue);
					def.put(referenz, checkResultSetName);
				}
			}
		}
		try {
			no.resultSet = userResultSet;
			m.onAfterCreateResultSet(no);
			userResultSet = no.resultSet;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Replacing the table under the result set name is what lets each repeat pass see the new
		// row.
		no.user.put(resultSetName, userResultSet);
	}

	public void uploadFile(Hashtable temp_user) {
		// The worker still holds mutex while it waits below, so quit blocks until the upload is
		// signalled.
		String fileIdent = (String) temp_user.get("NAS_FILE_IDENT");
		// Register this thread's lock with the UploadRegistry and wait until
		// it is notified
		UploadRegistry.setComfireThread(fileIdent, registerobject);
		try {
			synchronized (registerobject) {
				registerobject.wait();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		UploadRegistry.removeComfireThread(fileIdent);
		// Full path of the uploaded file
		temp_user.put(
				"NAS_FILE_UPLOAD_NAME",
				new StringBuffer().append(ComfireConfig.getUploadDir()).append(
						"NAS_UPLOAD_FILE").append(fileIdent).toString());
	}

	public static void registerManagement(ManagementContext registered_m) {
		// Shared by all workers; a later call affects only requests that start afterwards.
		registeredManagement = registered_m;
	}

	private final void initFields() {
		// Each worker owns its two monitors, and the block flags start false.
		mutex = new Object();
		registerobject = new Object();
		// HTMLPATH is read once when the worker is created, so a later change reaches only new
		// workers.
		html_path = ComfireConfig.properties.getProperty("HTMLPATH");
		dbo = false;
		slo = false;
		reo = false;
	}

	public ComfireThread() {
		initFields();
		// The thread is created but not started; the first work call starts it.
		thread = new Thread(this, "ComfireThread " + threadcount);
		threadcount++;
		// Once the counter reaches MAX_VALUE it jumps to MIN_VALUE, so MAX_VALUE never appears in
		// a name.
		if (threadcount == Integer.MAX_VALUE)
			threadcount = Integer.MIN_VALUE;
		// As a daemon, the worker doesn't keep the JVM running.
		thread.setDaemon(true);
	}

}
