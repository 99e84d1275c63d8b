/*
 * Runs SQL on the connection it holds. getResultSet handles queries, and each statement closes
 * together with its result set. execute handles updates with positional values.
 */
package com.calralia.tools.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class NasResultSet {

	protected Connection con;

	public NasResultSet(Connection con) {
		this.con = con;
	}

	/**
	 * Runs the query; closing the result set also closes its statement.
	 */
	public ResultSet getResultSet(String sql) throws Exception {
		Statement stmt = con.createStatement();
		// closeOnCompletion ties the statement to the returned ResultSet, so the caller only has
		// to close the ResultSet.
		stmt.closeOnCompletion();
		return stmt.executeQuery(sql);
	}

	/**
	 * Runs an update with the values as its parameters.
	 */
	public void execute(String sql, Object... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int a = 0; a < values.length; a++) {
			// The first value binds to the first ?, and so on in order. setObject lets the driver
			// choose the SQL type from each value's Java class; with no values the SQL runs
			// unchanged.
			ps.setObject(a + 1, values[a]);
		}
		ps.executeUpdate();
		ps.close();
	}
}
