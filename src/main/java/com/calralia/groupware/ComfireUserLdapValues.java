/*
 * Bundles the values for a directory connection. The address and base come from GlobalConfig, and
 * the login and password come from the map given. All four are copied once, at construction.
 */
package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;

import java.util.Map;

/**
 * What a directory connection needs: the directory's address and base from the settings, and the
 * user's login and password (NAS_USER, NAS_PWD) from a session's global map.
 */
public class ComfireUserLdapValues {

	public String url;
	public String base;
	public String user;
	public String password;

	public ComfireUserLdapValues(Map global) {
		url = GlobalConfig.getParameter("LDAP_URL");
		base = GlobalConfig.getParameter("LDAP_BASE");
		// A missing key leaves null here, and UserGroupHandle rejects a null login or password
		// before connecting.
		user = (String)global.get("NAS_USER");
		password = (String)global.get("NAS_PWD");
	}
}
