/*
 * Lets code outside a request fill the inherited request fields (theUser, thePassword, global and
 * con) itself. init() needs the user, password and connection set beforehand. It writes the
 * credentials into global, reads the groups and mail from the directory, then reads module rights
 * from usr_general_rights. The getters then serve values from global and the settings.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A request object for use outside a request: set user, password and con, then init().
 */
public class nasObjectWrapper extends nasObject {

	/** The install folder, with a trailing slash. */
	public static String nasDir = GlobalConfig.getParameter("NASDIR");

	/** The prefix of data keys, for example "rs1.prg_tasks". */
	protected String NAS_REF_RS_NAME = "";

	public void setUser(String user) {
		theUser = user;
	}

	public void setPass(String pass) {
		thePassword = pass;
	}

	public String getUser() {
		return theUser;
	}

	/**
	 * Logs the user in at the directory and loads the user's groups (memberingroups), mail
	 * address, language and module rights (INTRANET-RIGHTS, for example "task_r proj_r") into
	 * global. Throws when the login or password is wrong.
	 */
	public void init() throws Exception {
		// The credentials must be in global first, because getLDAP() builds the directory values
		// from global.
		global.put("NAS_USER", theUser);
		global.put("NAS_PWD", thePassword);
		// A language already in global is kept, and otherwise "EN" is set.
		if (!global.containsKey("language")) {
			global.put("language", "EN");
		}
		UserGroupHandle ugh = Factory.newUserGroupHandle(getLDAP());
		try {
			// The handle is closed even when a lookup throws.
			global.put("memberingroups", ugh.getGroups(theUser));
			global.put("mail", ugh.getEmail(theUser));
		} finally {
			ugh.close();
		}
		StringBuffer rights = new StringBuffer();
		// con must be set before init(). A login with no row here gets empty rights.
		PreparedStatement ps = con.prepareStatement("SELECT task_r, proj_r FROM usr_general_rights WHERE login = ?");
		ps.setString(1, theUser);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			if ("y".equals(rs.getString(1))) {
				rights.append("task_r ");
			}
			if ("y".equals(rs.getString(2))) {
				rights.append("proj_r");
			}
		}
		ps.close();
		// With both flags "y" the result is "task_r proj_r". With only task_r, trim drops the
		// trailing space and leaves "task_r".
		global.put("INTRANET-RIGHTS", rights.toString().trim());
	}

	public ComfireUserLdapValues getLDAP() {
		return new ComfireUserLdapValues(global);
	}

	public String getSmtpServer() {
		return GlobalConfig.getParameter("SMTP_SERVER");
	}

	public String getLanguage() {
		// Relies on init() having put a language into global.
		return global.get("language").toString();
	}

	public String getUserEmail() {
		return (String)global.get("mail");
	}

	public void setNAS_REF_RS_NAME(String name) {
		NAS_REF_RS_NAME = name;
	}
}
