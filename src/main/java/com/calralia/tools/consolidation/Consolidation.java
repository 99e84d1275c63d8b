/*
 * Looks up an object's rightsid through the connection it was built with.
 */
package com.calralia.tools.consolidation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Consolidation {

	protected Connection con;

	public Consolidation(Connection con) {
		this.con = con;
	}

	/**
	 * Returns the rightsid (intfield06) of the object, or null when it does not exist.
	 */
	public String getRightID(String id, String table) throws Exception {
		String rightsid = null;
		// Only the table name goes into the SQL text. The id is bound and must be decimal text, or
		// parseLong throws first. The result is text: a rightsid 5 comes back as "5", and a
		// missing row or a NULL intfield06 gives null.
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT intfield06 FROM ").append(table).append(" WHERE intfield01 = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			rightsid = rs.getString(1);
		}
		ps.close();
		return rightsid;
	}
}
