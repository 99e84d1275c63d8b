/*
 * Declares the shared contract of the API objects, whose fields are addressed by name through get,
 * put, set, remove and contains. Before getNext(), a query can be narrowed by a state and a
 * since-date, by the fields to return, by equality or from-to options and by sort fields. It can
 * also be replaced whole through setSQL.
 */
package com.calralia.api;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

/**
 * An object of the API (task or project): set user, password and connection, call reset(), and
 * then query with getNext() and get(), or set fields and save() or delete().
 */
public interface OXObject {

	public void setUser(String user);

	public String getUser();

	public void setPassword(String password);

	public String getPassword();

	public void setConnection(Connection con);

	public Connection getConnection();

	public void setSimpleQuery(int state, Date since);

	public void setReturnedFields(String[] returnnames);

	public void setQueryOption(String name, Object equals);

	/**
	 * This overload gives a range from one value to another, while the two-argument form tests
	 * equality.
	 */
	public void setQueryOption(String name, Object from, Object to);

	public void addSortField(String name, boolean descending);

	public String getSQL();

	public void setSQL(String SQL);

	public boolean getNext();

	/**
	 * Status codes are read by position. getStatusDescription and getStatusField take the same
	 * position, so index 0 of each belongs to the first code.
	 */
	public int[] getStatus();

	public String getStatusDescription(int index);

	public String getStatusField(int index);

	public Object get(String name);

	public void put(String name, Object value);

	public void set(String name, Object value);

	public void remove(String name);

	public boolean contains(String name);

	public ArrayList getReadableFields();

	public ArrayList getWriteableFields();

	public ArrayList getMandatoryFields();

	/**
	 * save() and delete() report success as a boolean, and the codes behind the result come from
	 * getStatus().
	 */
	public boolean save();

	public boolean delete();

	public void reset();

	public boolean hasPermission();
}
