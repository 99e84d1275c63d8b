/*
 * Runs a ComfireListener on a free local port, with its pages written to a temporary HTML folder.
 * The test talks to it over sockets: each request is a series of serialized two-string arrays
 * ended by NAS_CGI_END, and the answer is read until the server closes the connection. session
 * places a UserSession with chosen global values in the listener, since a request without a known
 * session is refused. The settings in ComfireConfig.properties are set before the listener starts
 * and stay for all tests.
 */
package com.calralia.server;

import com.calralia.TestEnv;

import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComfireListenerTest {

	static ComfireListener listener;
	static int port, uploadPort;
	static Path html;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		html = Files.createTempDirectory("html");
		// The logout and login pages are copied from the html folder because the tests match their
		// texts.
		for (String f : new String[] {"EN/logout.htm", "login.htm"}) {
			Files.createDirectories(html.resolve(f).getParent());
			Files.copy(Paths.get("html", f), html.resolve(f));
		}
		page("page", "<h1>**title**</h1>\n<p>**greeting**</p>");
		page("tasks", "<p>Tasks of **NAS_USER**</p>");
		page("admin", "<p>Admin</p>");
		page("up", "<p>**NAS_FILE_UPLOAD_NAME**</p>");
		// The NAS_DB_OBJECTS block maps rs.id and rs.title to columns 1 and 2 of the query. The
		// NAS_SQL_OBJECTS block holds the query, and |**status**| puts the request's status value
		// into the WHERE clause.
		String objects = "**NAS_DB_OBJECTS**\nrs.id, 1, x\nrs.title, 2, x\n**NAS_DB_OBJECTS**\n**NAS_SQL_OBJECTS**\n"
				+ "**NAS_SELECT = SELECT intfield01, field01 FROM prg_tasks**\n**NAS_WHERE = WHERE field05 = '|**status**|'**\n**NAS_ORDER = ORDER BY intfield01**\n";
		// NAS_NFC = 2 pages the repeat two rows at a time. NumberOfResults_rs then shows the count
		// that onGetNumberOfResults put into totalResults, so three open rows give "of 3".
		page("rows", objects + "**NAS_NFC = 2**\n**NAS_SQL_OBJECTS NAME=rs**\n**NAS-REPEAT NAME=rs**\n<li>**rs.id** **rs.title**</li>\n**NAS-REPEAT NAME=rs**\n<p>of **NumberOfResults_rs**</p>");
		// Here name is matched as a prefix through LIKE, and without NAS_NFC no count is shown.
		page("like", objects.replace("field05 = '|**status**|'", "field01 LIKE '|**name**|%'") + "**NAS_SQL_OBJECTS NAME=rs**\n**NAS-REPEAT NAME=rs**\n<li>**rs.id** **rs.title**</li>\n**NAS-REPEAT NAME=rs**");
		// The format takes the type, extra attributes and a reference, and %3$s repeats the
		// reference as the placeholder on the next line. Example: "LIST", "SIZE=\"2\" ", "C2"
		// gives a list tag with SIZE="2" and REFERENZ=C2, followed by **C2**.
		String vo = "**NAS_VO TYPE=\"%s\" %sNAME=\"color\" DB_VALUE=r|g HTML_VALUES=Red|Green REFERENZ=%s**\n**%3$s**\n";
		page("form", objects + "**NAS_SQL_OBJECTS NAME=rs**\n" + String.format(vo, "CHOICE", "", "C1") + String.format(vo, "LIST", "SIZE=\"2\" ", "C2")
				+ String.format(vo, "RADIO", "", "C3") + String.format(vo, "CHECKBOX", "", "C4")
				+ "**NAS_VO TYPE=\"LIST\" NAME=\"pick\" NAS_SQL_REF=rs.id|rs.title|pick| REFERENZ=C5**\n**C5**");
		// Uploads land in the folder up, and a trailing slash is added to its path.
		ComfireConfig.properties.setProperty("HTMLPATH", html.toString());
		ComfireConfig.properties.setProperty("UPLOADDIR", html.resolve("up").toString() + "/");
		// TASKS and ADMIN become PW sites needing task_r and admin_r, and ROWS, FORM and LIKE are
		// marked with db=true.
		for (String s : "TASKS.type=PW TASKS.priv=task_r ADMIN.type=PW ADMIN.priv=admin_r ROWS.db=true FORM.db=true LIKE.db=true".split(" ")) {
			ComfireConfig.properties.setProperty(s.split("=")[0], s.split("=")[1]);
		}
		// Port 0 picks free ports. The listener and the upload receiver run on their own threads
		// for the rest of the class.
		ServerSocket server = new ServerSocket(0);
		ServerSocket uploads = new ServerSocket(0);
		port = server.getLocalPort();
		uploadPort = uploads.getLocalPort();
		listener = new ComfireListener(server);
		new Thread(listener::listen).start();
		new Thread(() -> ComfireListener.receiveUploads(uploads)).start();
	}

	static void page(String name, String text) throws Exception {
		Files.write(html.resolve(name + ".htm"), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the pairs as the front end does and returns the answer.
	 */
	static String send(String... pairs) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			for (int a = 0; a < pairs.length; a += 2) {
				out.writeObject(new String[] {pairs[a], pairs[a + 1]});
			}
			// NAS_CGI_END marks the end of the request's pairs.
			out.writeObject(new String[] {"NAS_CGI_END", ""});
			out.flush();
			// readAllBytes returns only once the server closes the connection, so the whole answer
			// is read.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String session(String id, String... global) {
		Hashtable h = new Hashtable();
		for (int a = 0; a < global.length; a += 2) {
			h.put(global[a], global[a + 1]);
		}
		// The first Hashtable is not kept, so the values go in through addGlobal; 60 seconds
		// outlasts any test.
		UserSession us = new UserSession(new Hashtable(), 60);
		us.addGlobal(h);
		listener.addSession(id, us);
		return id;
	}

	@Test
	void refusesRequestsWithoutSession() throws Exception {
		// Without a sessionID the answer is empty. An unknown session gets the logout page, or
		// "Too many users" for the login site, and neither request creates a session.
		assertEquals("", send("SITE", "page"));
		assertTrue(send("sessionID", "nobody", "SITE", "page").matches("Content-type: text/html\n(?s).*You are logged out.*"));
		assertTrue(send("sessionID", "nobody", "SITE", "login").contains("Too many users"));
		assertNull(listener.getSession("nobody"));
	}

	@Test
	void servesSiteWithRequestAndSessionValues() throws Exception {
		session("s1", "greeting", "Hi", "title", "from session");
		// The request's title wins over the session's, while greeting comes from the session.
		assertEquals("Content-type: text/html\n<h1>Hello</h1>\n<p>Hi</p>\n", send("sessionID", "s1", "SITE", "page", "title", "Hello"));
		// Request values are HTML-escaped when put into the page.
		assertEquals("Content-type: text/html\n<h1>Q&amp;A &lt;draft&gt;</h1>\n<p>Hi</p>\n", send("sessionID", "s1", "SITE", "page", "title", "Q&A <draft>"));
		// A site without a page file gives the logout page.
		assertTrue(send("sessionID", "s1", "SITE", "missing").contains("You are logged out"));
		// With CACHE on, the page is read once: after the file changes, the old text is still
		// served. The title now comes from the session, since the request brings none.
		ComfireConfig.properties.setProperty("CACHE", "true");
		try {
			assertTrue(send("sessionID", "s1", "SITE", "page").contains("<h1>from session</h1>"));
			page("page", "changed");
			assertTrue(send("sessionID", "s1", "SITE", "page").contains("<h1>from session</h1>"));
		} finally {
			// Turns the cache off again and restores the page for the other tests.
			ComfireConfig.properties.setProperty("CACHE", "false");
			page("page", "<h1>**title**</h1>\n<p>**greeting**</p>");
		}
	}

	@Test
	void loginOpensProtectedSites() throws Exception {
		session("s2");
		assertTrue(send("sessionID", "s2", "SITE", "tasks").contains("You are logged out"));
		// The posted theUser and thePassword go through onCheckSessiond and onCheckUserAuth, and
		// the login page shows Site_Auth: the result and the rights from the directory.
		String login = send("sessionID", "s2", "SITE", "login", "theUser", "alice", "thePassword", "secret", "servletNAME", "n", "servletURL", "u");
		assertTrue(login.contains("Logged in: true as alice (rights: task_r proj_r)"), login);
		// alice's rights contain task_r, so onCheckUserPrivilegien lets tasks through.
		assertTrue(send("sessionID", "s2", "SITE", "tasks").contains("Tasks of alice"));
		// admin_r is not among her rights, so admin redirects to the logout page.
		assertTrue(send("sessionID", "s2", "SITE", "admin").contains("You are logged out"));

		session("s3");
		// A refused login leaves Site_Auth[1] unset, so the page shows false and protected sites
		// stay closed.
		assertTrue(send("sessionID", "s3", "SITE", "login", "theUser", "alice", "thePassword", "wrong", "servletNAME", "n", "servletURL", "u").contains("Logged in: false"));
		assertTrue(send("sessionID", "s3", "SITE", "tasks").contains("You are logged out"));
	}

	@Test
	void databasePageRepeatsAndPages() throws Exception {
		Connection con = TestEnv.connect();
		TestEnv.clean(con);
		// Three open rows feed the paging. The status won't do, written with a doubled quote in
		// SQL, checks that a quote in a request value reaches the query intact.
		TestEnv.sql(con, "INSERT INTO prg_tasks (intfield01, field01, field05) VALUES (1, 'a', 'open'), (2, 'b', 'open'), (3, 'c', 'open'), (4, 'd', 'done'), (5, 'e', 'won''t do')");
		con.close();
		session("s4");
		String first = "Content-type: text/html\n<li>1 a</li>\n<li>2 b</li>\n<p>of 3</p>\n";
		// The first page shows two of the three open rows, and the count covers all three.
		assertEquals(first, send("sessionID", "s4", "SITE", "rows", "status", "open"));
		// NAS_NEXT moves the repeat rs to the second page, which holds only row 3; NAS_PREV goes
		// back.
		assertEquals("Content-type: text/html\n<li>3 c</li>\n<p>of 3</p>\n", send("sessionID", "s4", "SITE", "rows", "status", "open", "NAS_NEXT", "rs"));
		assertEquals(first, send("sessionID", "s4", "SITE", "rows", "status", "open", "NAS_PREV", "rs"));
		// The quoted status matches exactly one row, so the count is 1.
		assertEquals("Content-type: text/html\n<li>5 e</li>\n<p>of 1</p>\n", send("sessionID", "s4", "SITE", "rows", "status", "won't do"));
		// The prefix b matches only row 2.
		assertEquals("Content-type: text/html\n<li>2 b</li>\n", send("sessionID", "s4", "SITE", "like", "name", "b"));
		// The short sleep gives the serving thread time to return its connection to the pool's
		// idle list.
		Thread.sleep(100);
		assertFalse(listener.dbpool.idle.isEmpty());

		// color g and pick 2 must come back preselected in every form of the page.
		String form = send("sessionID", "s4", "SITE", "form", "status", "open", "color", "g", "pick", "2");
		// CHOICE gives a select of size 0, with g selected.
		assertTrue(form.contains("<select NAME=\"color\" size=0 >\n<OPTION VALUE=\"r\" >Red </option>\n<OPTION VALUE=\"g\" selected>Green </option>"), form);
		assertTrue(form.contains("<select NAME=\"color\" size=2 >"), form);
		// RADIO marks g as checked, while CHECKBOX leaves r unchecked.
		assertTrue(form.contains("<INPUT TYPE=\"RADIO\" NAME=\"color\"  VALUE=\"g\" checked >Green"), form);
		assertTrue(form.contains("<INPUT TYPE=\"CHECKBOX\" NAME=\"color\"  VALUE=\"r\" >Red"), form);
		// NAS_SQL_REF builds one option per row of rs from its id and title, here the three open
		// rows, and selects 2.
		assertTrue(form.contains("<OPTION VALUE=\"1\" >a </option>\n<OPTION VALUE=\"2\" selected>b </option>\n<OPTION VALUE=\"3\" >c </option>"), form);
	}

	@Test
	void uploadWaitsForTheFile() throws Exception {
		session("s5");
		// The request runs on another thread because it does not answer until the file has
		// arrived.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return send("sessionID", "s5", "SITE", "up", "NAS_FILE_IDENT", "42", "ACTIVATE_NAS_UPLOAD", "1");
			} catch (Exception exc) {
				throw new RuntimeException(exc);
			}
		});
		// After 200 ms the answer must still be pending, since no file has been sent yet.
		Thread.sleep(200);
		assertFalse(answer.isDone());
		// 100000 bytes with a non-zero last byte, so the comparison catches a truncated file.
		byte[] data = new byte[100000];
		data[99999] = 7;
		try (Socket s = new Socket("127.0.0.1", uploadPort)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// The identifier comes first and matches NAS_FILE_IDENT 42; closing the socket ends
			// the data.
			out.writeUTF("42");
			out.write(data);
		}
		// The stored file's path is UPLOADDIR followed by NAS_UPLOAD_FILE and the identifier. The
		// page shows that path in place of NAS_FILE_UPLOAD_NAME.
		String file = html.resolve("up").resolve("NAS_UPLOAD_FILE42").toString();
		assertTrue(answer.get().contains("<p>" + file + "</p>"));
		assertArrayEquals(data, Files.readAllBytes(Paths.get(file)));
	}

	@Test
	void sessionsEndAndThreadsAreReused() throws Exception {
		session("s6");
		// NAS_END_SESSION still serves this page, and afterwards the session is gone.
		assertTrue(send("sessionID", "s6", "SITE", "page", "NAS_END_SESSION", "1").contains("<h1>"));
		assertTrue(send("sessionID", "s6", "SITE", "page").contains("You are logged out"));
		// A timeout of -1 ends the session before its first request, so that request is refused.
		listener.addSession("s7", new UserSession(new Hashtable(), -1));
		assertTrue(send("sessionID", "s7", "SITE", "page").contains("You are logged out"));
		assertEquals(0, listener.usedSessions() - listener.sessions.size());
		for (int a = 0; a < 20; a++) {
			// Each round re-adds s8 and sends one request, twenty in sequence with short pauses.
			assertTrue(send("sessionID", session("s8"), "SITE", "page").contains("<h1>"));
			Thread.sleep(10);
		}
		// Threads are reused between requests, so at most two are left idle.
		assertTrue(listener.idle.size() <= 2, "idle threads: " + listener.idle.size());
	}
}
