/*
 * Wraps one JNDI directory context that is bound as the user in the constructor, so a wrong login
 * or password fails right there. Every lookup builds the user's DN through getUserDN, which
 * escapes the login. Missing attributes are read as empty strings by getValue. The context stays
 * open until close().
 */
package com.calralia.groupware.ldap;

import com.calralia.groupware.ComfireUserLdapValues;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Users and groups of the LDAP directory, read over JNDI: users are uid=login,ou=users,base with
 * givenName, sn and mail; groups are cn=name,ou=groups,base with their members' names in member.
 */
public class UserGroupHandle {

	protected DirContext ctx;
	protected String base;

	public UserGroupHandle(ComfireUserLdapValues values) throws NamingException {
		base = values.base;
		// an empty password would be an anonymous bind, which proves nothing
		if (values.user == null || values.password == null || values.password.length() == 0) {
			throw new AuthenticationException("No login or password");
		}
		Hashtable env = new Hashtable();
		// This is the JDK's own LDAP provider. Simple authentication sends the DN and password as
		// given.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, values.url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Binding with the user's own DN is what proves the password. A wrong one makes the next
		// step throw a NamingException, such as AuthenticationException.
		env.put(Context.SECURITY_PRINCIPAL, getUserDN(values.user));
		env.put(Context.SECURITY_CREDENTIALS, values.password);
		ctx = new InitialDirContext(env);
	}

	/**
	 * Returns {forename, surname}; the forename is empty when the user has none.
	 */
	public String[] getForeSureName(String login) throws NamingException {
		// Only these two attributes are requested, and a user without sn gets "" for it as well.
		Attributes a = ctx.getAttributes(getUserDN(login), new String[] {"givenName", "sn"});
		return new String[] {getValue(a, "givenName"), getValue(a, "sn")};
	}

	public boolean existsUser(String login) throws NamingException {
		try {
			// A missing entry answers false, while any other directory error reaches the caller.
			ctx.getAttributes(getUserDN(login), new String[] {"uid"});
			return true;
		} catch (NameNotFoundException nnfe) {
			return false;
		}
	}

	/**
	 * Returns the user's mail address, empty when the user has none.
	 */
	public String getEmail(String login) throws NamingException {
		return getValue(ctx.getAttributes(getUserDN(login), new String[] {"mail"}), "mail");
	}

	/**
	 * Returns the names of the user's groups, comma separated.
	 */
	public String getGroups(String login) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setReturningAttributes(new String[] {"cn"});
		// The {0} placeholder is filled from the argument array, and JNDI escapes that value
		// inside the filter.
		NamingEnumeration ne = ctx.search(new StringBuffer("ou=groups,").append(base).toString(), "(member={0})", new Object[] {getUserDN(login)}, sc);
		StringBuffer sb = new StringBuffer();
		while (ne.hasMore()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// A group without cn adds an empty name, so three groups could read "a,,b".
			sb.append(getValue(((SearchResult)ne.next()).getAttributes(), "cn"));
		}
		return sb.toString();
	}

	public void close() {
		try {
			// Errors on close are ignored, so close() in a finally block never hides an earlier
			// exception.
			ctx.close();
		} catch (Exception exc) {
		}
	}

	protected String getUserDN(String login) {
		// Rdn.escapeValue escapes characters that have meaning in a DN, so the login "a,b" becomes
		// "a\,b".
		return new StringBuffer("uid=").append(Rdn.escapeValue(login)).append(",ou=users,").append(base).toString();
	}

	protected String getValue(Attributes a, String name) throws NamingException {
		Attribute at = a.get(name);
		// Only the first value of a multi-valued attribute is returned.
		return at == null ? "" : at.get().toString();
	}
}
