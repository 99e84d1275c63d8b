/*
 * Keeps a form's user and group selection in a HashMap that the caller owns and reads afterwards.
 * initiateTempData starts the selection empty, and the static setters replace whole entries.
 */
package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The user and group selection of a form. A selection is a map with "users" (login to display
 * name), "groups" (a set of group names) and, for write rights, "owner".
 */
public class HTMLUserGroupSelect {

	protected UserGroupHandle ugh;

	public HTMLUserGroupSelect(UserGroupHandle ugh) {
		this.ugh = ugh;
	}

	/**
	 * Starts an empty selection.
	 */
	public void initiateTempData(nasObjectWrapper no, HashMap map) {
		// Only users and groups are replaced, so an owner entry set earlier stays in the map.
		map.put("users", new HashMap());
		map.put("groups", new HashSet());
	}

	public static void setSelectedUsers(HashMap map, HashMap users) {
		// The caller's map is stored, not copied, so later changes to it show in the selection.
		map.put("users", users);
	}

	public static void setSelectedGroups(HashMap map, HashSet groups) {
		map.put("groups", groups);
	}

	public static void setOwner(HashMap map, String login) {
		map.put("owner", login);
	}
}
