/*
 * Prepares what every test class shares. start brings up an in-memory LDAP server loaded from
 * stubs/directory.ldif and a GreenMail SMTP server, both on the addresses in comfire.properties.
 * connect opens a database connection from the same settings, and clean resets the tables. start
 * is synchronized and returns early once mail is set, so every class may call it while the servers
 * start only once per JVM.
 */
package com.calralia;

import com.calralia.tools.conf.GlobalConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * What the tests run against: MariaDB (started by .ci/db.sh), and, in this JVM, the stand-in
 * directory and an SMTP server on the addresses of comfire.properties.
 */
public class TestEnv {

	public static GreenMail mail;

	public static synchronized void start() throws Exception {
		// mail is set only after the directory listens, so it doubles as the started flag.
		if (mail != null) {
			return;
		}
		// The listener takes the host and port of LDAP_URL, so code reading that setting reaches
		// this server; LDAP_BASE becomes the directory's base DN.
		URI ldap = new URI(GlobalConfig.getParameter("LDAP_URL"));
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(GlobalConfig.getParameter("LDAP_BASE"));
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(ldap.getHost()), ldap.getPort(), null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		// true clears the directory before the import, so the LDIF file alone decides which
		// entries exist.
		ds.importFromLDIF(true, "stubs/directory.ldif");
		ds.startListening();
		String[] smtp = GlobalConfig.getParameter("SMTP_SERVER").split(":");
		// SMTP_SERVER must have the form host:port; without a colon, smtp[1] throws
		// ArrayIndexOutOfBoundsException.
		mail = new GreenMail(new ServerSetup(Integer.parseInt(smtp[1]), smtp[0], "smtp"));
		mail.start();
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(GlobalConfig.getParameter("DB_URL"), GlobalConfig.getParameter("DB_USER"), GlobalConfig.getParameter("DB_PASSWORD"));
	}

	/**
	 * Empties the tables and gives the directory's users their module rights again.
	 */
	public static void clean(Connection con) throws Exception {
		Statement st = con.createStatement();
		// The member, notification and right tables and the del_ copies are emptied along with the
		// main ones, so no row survives from an earlier test. usr_general_rights is emptied here
		// and refilled just below.
		for (String t : "prg_tasks prg_tasks_members prg_tasks_notification prg_tasks_read prg_tasks_mod del_tasks del_tasks_members del_tasks_notification del_tasks_read prg_projects prg_projects_read prg_projects_mod usr_general_rights".split(" ")) {
			st.execute("DELETE FROM " + t);
		}
		// Runs the text of stubs/users.sql in one execute call, giving back the module rights that
		// the loop above removed.
		st.execute(new String(Files.readAllBytes(Paths.get("stubs/users.sql"))));
		st.close();
	}

	/**
	 * Runs the statement; a shortcut for the rows that tests put in directly.
	 */
	public static void sql(Connection con, String sql) throws Exception {
		Statement st = con.createStatement();
		st.execute(sql);
		st.close();
	}
}
