/*
 * Decides whether a user may reach an object and builds the matching SQL condition for lists.
 * hasAccess reads the object's owner and rightsid, then tries ownership, a right row through
 * hasRight and, for the task read table only, membership through isMember. hasDeleteAccess simply
 * forwards to hasAccess. readCondition expresses the right-row test as text for a WHERE clause.
 */
package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

/**
 * Rights on objects: the owner (user_right) has every right; others need a row for themselves (uid)
 * or one of their groups (gid) in the right table under the object's rightsid (intfield06). Groups
 * are given as one comma separated string, as in the "memberingroups" entry of the global map.
 * A task's members (prg_tasks_members) may also read it, as TasksSQL lists it to them.
 */
public class RightsHandle {

	/**
	 * Returns false when no object has the id. id must be decimal text, or parseLong throws before
	 * any query runs.
	 */
	public static boolean hasAccess(Connection con, String table, String righttable, String id, String user, String groups) throws Exception {
		boolean b = false;
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT user_right, intfield06 FROM ").append(table).append(" WHERE intfield01 = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			// && binds tighter than ||, so membership counts only when righttable is
			// prg_tasks_read. The checks stop at the first true one, so an owner costs one query.
			b = user.equals(rs.getString(1)) || hasRight(con, righttable, rs.getLong(2), user, groups) || righttable.equals("prg_tasks_read") && isMember(con, id, user);
		}
		ps.close();
		return b;
	}

	/**
	 * Deleting takes the same right as writing, with the owner's right table.
	 */
	public static boolean hasDeleteAccess(Connection con, String table, String righttable, String id, String user, String groups) throws Exception {
		return hasAccess(con, table, righttable, id, user, groups);
	}

	/**
	 * The condition of the objects that the user may see through the right table, as SQL text;
	 * values are quoted as in the API, with single quotes doubled.
	 */
	public static String readCondition(String righttable, String user, String groups) {
		// Example: user x'y with groups "staff,board" gives intfield06 IN (SELECT rightsid FROM
		// prg_tasks_read WHERE uid = 'x''y' OR gid = 'staff' OR gid = 'board').
		StringBuffer sb = new StringBuffer("intfield06 IN (SELECT rightsid FROM ").append(righttable).append(" WHERE uid = '").append(user.replace("'", "''")).append('\'');
		// A null or empty groups string adds no gid terms, leaving only the uid test.
		// StringTokenizer skips empty tokens, so "a,,b" yields two groups.
		StringTokenizer st = new StringTokenizer(groups == null ? "" : groups, ",");
		while (st.hasMoreTokens()) {
			sb.append(" OR gid = '").append(st.nextToken().replace("'", "''")).append('\'');
		}
		return sb.append(')').toString();
	}

	protected static boolean isMember(Connection con, String id, String user) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT object_id FROM prg_tasks_members WHERE object_id = ? AND member_uid = ?");
		ps.setLong(1, Long.parseLong(id));
		ps.setString(2, user);
		// Any matching row means membership; how many rows match does not matter.
		boolean b = ps.executeQuery().next();
		ps.close();
		return b;
	}

	protected static boolean hasRight(Connection con, String righttable, long rightsid, String user, String groups) throws Exception {
		StringTokenizer st = new StringTokenizer(groups == null ? "" : groups, ",");
		StringBuffer sql = new StringBuffer("SELECT rightsid FROM ").append(righttable).append(" WHERE rightsid = ? AND (uid = ?");
		// countTokens does not advance the tokenizer, so this adds one placeholder per group and
		// leaves the tokens for binding below. Example: groups "staff,board" make the SQL end in
		// (uid = ? OR gid = ? OR gid = ?).
		for (int a = 0; a < st.countTokens(); a++) {
			sql.append(" OR gid = ?");
		}
		PreparedStatement ps = con.prepareStatement(sql.append(')').toString());
		ps.setLong(1, rightsid);
		ps.setString(2, user);
		// Group names bind from parameter 3 on, after rightsid and uid, in the order they appear
		// in the string.
		for (int a = 3; st.hasMoreTokens(); a++) {
			ps.setString(a, st.nextToken());
		}
		boolean b = ps.executeQuery().next();
		ps.close();
		return b;
	}
}
