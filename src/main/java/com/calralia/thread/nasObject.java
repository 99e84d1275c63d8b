/*
 * Carries one request through the template server: ComfireThread fills it and passes it to each
 * ManagementContext hook. The hooks read and change its public fields directly, for instance site
 * to redirect, Site_Auth to mark a login and totalResults for a paged count.
 */
package com.calralia.thread;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One request of the template server: the request's values (user) and the session's (global),
 * the site, the database connection and the values that ComfireThread hands to the
 * ManagementContext's hooks.
 */
public class nasObject {

	public Hashtable user = new Hashtable();
	public Hashtable global = new Hashtable();
	public String site = "";
	public Connection con = null;
	public OutputStream out = null;

	public String theUser = "";
	public String thePassword = "";
	/** {site to load, "true" when logged in, the user's rights} */
	public String[] Site_Auth = new String[3];
	public String nas_auth = "";
	public String site_privilegien = "";
	public String user_privilegien = "";

	public boolean loadHtml = true;
	public String contentType = "text/html";

	public String name = "";
	public String value = "";
	public String SQLstring = "";
	/** The values bound to the parameters (?) of SQLstring, in order */
	public Vector SQLvalues = new Vector();
	public String resultSetName = "";
	/**
	 * Upper limit for the count in totalResults; 0 or less leaves the count uncapped.
	 */
	public int maxRows = 0;
	/**
	 * Rows per page of a paged query; 0 means not paged and makes onGetNumberOfResults skip
	 * counting.
	 */
	public int maxOnSite = 0;
	public int act = 0;
	public String totalResults = "";
	public Hashtable resultSet = new Hashtable();
	public String onFirstRepeatIsNull = "";
}
