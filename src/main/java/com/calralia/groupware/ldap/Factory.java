/*
 * Gives a single place to create a UserGroupHandle. The caller owns the returned handle and must
 * close it.
 */
package com.calralia.groupware.ldap;

import com.calralia.groupware.ComfireUserLdapValues;

public class Factory {

	/**
	 * Connects to the directory as the user; fails when the login or password is wrong.
	 */
	public static UserGroupHandle newUserGroupHandle(ComfireUserLdapValues values) throws Exception {
		return new UserGroupHandle(values);
	}
}
