/*
 * Writes a member's confirmation into the given member table with one UPDATE.
 */
package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class HTMLConfirmation {

	/**
	 * Stores a member's confirmation ("t", "f" or null for none) in the member table. The text
	 * is not stored: the member tables hold no comment.
	 */
	public static void storeConfirmation(Connection con, String membertable, String id, String login, String value, String text) throws Exception {
		// Only the table name goes into the SQL text; the other values are bound. A row changes
		// only when both object_id and member_uid match, so an unknown member updates nothing and
		// raises no error.
		PreparedStatement ps = con.prepareStatement(new StringBuffer("UPDATE ").append(membertable).append(" SET confirm = ? WHERE object_id = ? AND member_uid = ?").toString());
		ps.setString(1, value);
		// id must be decimal text; otherwise parseLong throws NumberFormatException before
		// anything is written.
		ps.setLong(2, Long.parseLong(id));
		ps.setString(3, login);
		ps.executeUpdate();
		ps.close();
	}
}
