/*
 * Supplies the default hooks that ComfireThread runs against each request's nasObject, and keeps
 * no state of its own, so every result passes through that object. onCheckSessiond copies the
 * posted login into theUser and thePassword. onCheckUserAuth then checks that login through
 * nasObjectWrapper and fills Site_Auth. The protected-site hooks redirect by overwriting site, and
 * onGetNumberOfResults writes a paged query's count into totalResults.
 */
package com.calralia.thread;

import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The event handler of the template server: the hooks that ComfireThread calls while it serves a
 * request. Loading the class (the setting MDT names it) registers it. The default logs users in
 * on AUTH sites, guards PW sites, counts the results of paged queries and lets the rest pass.
 */
public class ManagementContext {

	static {
		// Registration happens once, when the class is loaded; the instances that getInstance
		// creates are not registered.
		ComfireThread.registerManagement(new ManagementContext());
	}

	public ManagementContext getInstance() {
		return new ManagementContext();
	}

	public ManagementContext getEventHandler(nasObject no) {
		return this;
	}

	/**
	 * The login comes from the posted form: theUser and thePassword.
	 */
	public void onCheckSessiond(String sessionID, Sdc sdc, nasObject no) {
		no.theUser = (String)no.user.get("theUser");
		no.thePassword = (String)no.user.get("thePassword");
	}

	/**
	 * Checks the login at the directory and loads the user's data into the session; a valid one
	 * gives Site_Auth[1] "true" and the user's rights in Site_Auth[2].
	 */
	public void onCheckUserAuth(nasObject no) {
		nasObjectWrapper w = new nasObjectWrapper();
		w.setUser(no.theUser);
		w.setPass(no.thePassword);
		w.con = no.con;
		w.global = no.global;
		try {
			// When init throws, both Site_Auth assignments are skipped, so Site_Auth[1] stays
			// unset rather than "false". w.global is the same table object as no.global, so the
			// rights read just below come from the session's own map.
			w.init();
			no.Site_Auth[1] = "true";
			no.Site_Auth[2] = no.global.get("INTRANET-RIGHTS").toString();
		} catch (Exception exc) {
			ComfireLogger.log("Login refused for " + no.theUser + ": " + exc, 1);
		}
	}

	/**
	 * A protected site needs a login.
	 */
	public void onBeforeProtectedSiteLoad(nasObject no) {
		if (!"true".equals(no.nas_auth)) {
			no.site = "EN/logout";
		}
	}

	/**
	 * A protected site with a privilege needs it among the user's rights.
	 */
	public void onCheckUserPrivilegien(nasObject no) {
		// indexOf is a plain substring test on the rights text. With rights "task_r proj_r", a
		// site privilege task_r passes and admin_r redirects. An empty site privilege always
		// passes, because indexOf of "" is 0.
		if (no.user_privilegien.indexOf(no.site_privilegien) == -1) {
			no.site = "EN/logout";
		}
	}

	public void onBeforeHtmlLoad(nasObject no) {
	}

	public void loadHtml(nasObject no) {
		no.loadHtml = true;
	}

	public void onBeforeNASGetObject(nasObject no) {
	}

	public void onAfterNASGetObject(nasObject no) {
	}

	public void onBeforeSQLExecute(nasObject no) {
	}

	public void onAfterSQLFormat(nasObject no) {
	}

	/**
	 * For a paged query (NAS_NFC), the number of its rows, at most maxRows when that is set.
	 */
	public void onGetNumberOfResults(nasObject no) throws Exception {
		// A maxOnSite of 0 marks the query as not paged: no count runs, and totalResults keeps its
		// earlier value.
		if (no.maxOnSite == 0) {
			return;
		}
		// Wrapping SQLstring as a derived table counts exactly the rows it returns. MariaDB and
		// MySQL require such a table to have an alias, hence nas_count. SQLvalues bind in the same
		// order as the ? marks of SQLstring.
		PreparedStatement stmt = no.con.prepareStatement("SELECT COUNT(*) FROM (" + no.SQLstring + ") nas_count");
		for (int a = 0; a < no.SQLvalues.size(); a++) {
			stmt.setObject(a + 1, no.SQLvalues.get(a));
		}
		ResultSet rs = stmt.executeQuery();
		rs.next();
		// Example: 3 matching rows with maxRows 2 give "2", while maxRows 0 keeps "3".
		no.totalResults = String.valueOf(no.maxRows > 0 ? Math.min(no.maxRows, rs.getInt(1)) : rs.getInt(1));
		stmt.close();
	}

	public void onAfterCreateResultSet(nasObject no) {
	}

	public void onFirstRepeatIsNull(nasObject no) {
		no.onFirstRepeatIsNull = "";
	}
}
