/*
 * Exposes task records from the `prg_tasks` and `del_tasks` tables through a generic field-name
 * interface. Callers set user, password and connection, call `reset()` to build the wrapper, the
 * SQL helper and the default query, then step rows with `getNext()` and read fields with `get()`.
 * `get()` and `contains()` copy the current row into `data` once per row. `set()` records changed
 * names in `modifiedfields`, and `save()` checks those names against the writeable fields before
 * inserting or updating. `save()` and `delete()` report their outcome through three parallel
 * status lists that `getStatus()`, `getStatusDescription()` and `getStatusField()` read by index.
 */
package com.calralia.api;

import com.calralia.groupware.ComfireMandatoryException;
import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.groupware.DeleteObjects;
import com.calralia.groupware.TasksDataObject;
import com.calralia.groupware.TasksNewEdit;
import com.calralia.groupware.TasksSQL;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.FolderTools;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.MailHandle;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class OXTask implements OXObject {

	/**
	 * Public field names; entry k pairs with entry k of `fields`, so both lists must keep the same
	 * order and length of 25. For example, `object_id` is index 10 and maps to `intfield01`.
	 */
	protected static ArrayList names = null;	
	/**
	 * Database columns, indexed in step with `names`; `getMappedField` returns `fields.get(k)` for
	 * the k that matched in `names`.
	 */
	protected static ArrayList fields = null;
	
	static {
		names = new ArrayList();
		names.add("creation_time");
		names.add("create_by");
		names.add("last_modified");
		names.add("modified_by");
		names.add("owner");
		names.add("delete_right");
		names.add("folder_id");
		names.add("start_date");
		names.add("end_date");
		names.add("follow_up");
		names.add("object_id");
		names.add("should_cost");
		names.add("is_cost");
		names.add("should_duration");
		names.add("is_duration");
		names.add("rightsid");
		names.add("title");
		names.add("description");
		names.add("project_id");
		names.add("priority");
		names.add("status");
		names.add("duration_type");
		names.add("cost_type");
		names.add("currency");
		names.add("categories");
		
		fields = new ArrayList();
		fields.add("creating_date");
		fields.add("created_from");
		fields.add("changing_date");
		fields.add("changed_from");
		fields.add("user_right");
		fields.add("tid");
		fields.add("order_crit");
		fields.add("timestampfield01");
		fields.add("timestampfield02");
		fields.add("timestampfield03");
		fields.add("intfield01");
		fields.add("intfield02");
		fields.add("intfield03");
		fields.add("intfield04");
		fields.add("intfield05");
		fields.add("intfield06");
		fields.add("field01");
		fields.add("field02");
		fields.add("field03");
		fields.add("field04");
		fields.add("field05");
		fields.add("field06");
		fields.add("field08");
		fields.add("field09");
		fields.add("field10");
	}

	protected Connection con;
	protected String tablename;
	protected String sql;
	protected String user;
	protected String passwd;

	protected String[] returnnames;
	/**
	 * Created by `reset()`; supplies the connection, the user's global settings such as
	 * `memberingroups`, and the LDAP and mail settings used by `save()` and `delete()`.
	 */
	protected nasObjectWrapper no;
	/**
	 * True once the current `SQL` has been run by `getNext()`; `setSQL()` clears it so the next
	 * `getNext()` reruns the query.
	 */
	protected boolean executed;
	/**
	 * True once the current row has been copied into `data`; `getNext()` clears it so the next
	 * `get()` or `contains()` reloads.
	 */
	protected boolean getdata;

	protected ResultSet rs;
	protected NasResultSet nr;

	protected TasksSQL tsql;

	protected ArrayList al_status;
	protected ArrayList al_description;
	protected ArrayList al_field;
	/**
	 * Names passed to `set()` or `put()` since the last `reset()`; `save()` requires each of them
	 * to be writeable.
	 */
	protected HashSet modifiedfields;
	
	protected String sqlfields;
	protected String SQL_Simple_Select;
	protected String SQL_Simple_Where;
	protected String SQL_Simple_Order;
	protected String SQL;
	/**
	 * Holds the values of the current row plus any values set by the caller; keys are public
	 * names, not column names.
	 */
	protected HashMap data;
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setPassword(String password) {
		passwd = password;
	}

	public String getPassword() {
		return passwd;
	}
	
	public void setConnection(Connection con) {
		this.con = con;
	}

	public Connection getConnection() {
		return con;
	}

	/**
	 *Set the standard select with all information
	 */
	public void setSimpleQuery(int state, Date since) {
		// Needs `reset()` first, because `tsql` is created there. State 0 selects tasks created or
		// changed since `since`, 1 only created, 2 only changed, and 3 created or changed in the
		// deleted-tasks table. Any other state keeps the previous where clause on `prg_tasks`. A
		// null `since` throws, and the exception is printed here.
		try {
			tablename = "prg_tasks";
			tsql.tasksMemberTable = tablename+"_members";
			tsql.tasksReadTable = tablename+"_read";
			if (state == 0) {
				SQL_Simple_Where = tsql.getTasksAsOfCreatingDateAndChangingDate(since.getTime()).toString();
			} else if (state == 1) {
				SQL_Simple_Where = tsql.getTasksAsOfCreatingDate(since.getTime()).toString();
			} else if (state == 2) {
				SQL_Simple_Where = tsql.getTasksAsOfChangingDate(since.getTime()).toString();
			} else if (state == 3) {
				tablename = "del_tasks";
				tsql.tasksMemberTable = tablename+"_members";
				tsql.tasksReadTable = tablename+"_read";
				SQL_Simple_Where = tsql.getTasksAsOfCreatingDateAndChangingDate(since.getTime()).toString();
			}
			// The select text embeds the table name, so it is rebuilt for the table chosen above.
			SQL_Simple_Select = new StringBuffer("SELECT ").append(sqlfields).append(" FROM ").append(tablename).toString();
			setSQL(new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString());
		} catch (Exception exc) {
			System.out.println(new StringBuffer("ERROR: OXTask.setSimpleQuery: ").append(exc).toString());
			exc.printStackTrace();
		}
	}

	/**
	 * Column k of the select is the mapped field of returnnames[k], and next() reads result column
	 * k+1 for returnnames[k], so this order must match returnnames. Names without a column (alarm,
	 * participants) are left out of both; next() loads them with object_id.
	 */
	public void setReturnedFields(String[] returnnames) {
		// Unmapped names are skipped. For example, `{"title", "alarm", "object_id"}` gives the
		// select list `field01, intfield01` and `returnnames` `{"title", "object_id"}`.
		StringBuffer sb = new StringBuffer();
		String field = null;
		ArrayList mapped = new ArrayList();
		for (int a = 0; a < returnnames.length; a++) {
			field = getMappedField(returnnames[a]);
			if (field != null) {
				if (mapped.size() > 0) {
					sb.append(", ");
				}
				sb.append(field);
				mapped.add(returnnames[a]);
			}
		}
		sqlfields = sb.toString();
		this.returnnames = (String[])mapped.toArray(new String[0]);
		SQL_Simple_Select = new StringBuffer("SELECT ").append(sqlfields).append(" FROM ").append(tablename).toString();
		setSQL(new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString());
	}

	public void setQueryOption(String name, Object equals) {
		// Each call appends another condition to the current where text, with single quotes
		// doubled. For example, `("title", "O'Neil")` appends `AND field01 = 'O''Neil'`.
		// Conditions accumulate until `setSimpleQuery` or `reset` replaces the where clause.
		name = getMappedField(name);
		String s = SQL_Simple_Where;
		SQL_Simple_Where = new StringBuffer().append(s).append("AND ").append(name).append(" = '").append(equals.toString().replace("'", "''")).append('\'').toString();
		setSQL(new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString());
	}

	public void setQueryOption(String name, Object from, Object to) {
		//TODO: implement
		setSQL(new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString());
	}

	public void addSortField(String name, boolean descending) {
		//TODO: implement
		setSQL(new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString());
	}

	/**
	 *Returns sql string
	 */
	public String getSQL() {
		return SQL;
	}

	/**
	 *Set new sql string
	 */
	public void setSQL(String SQL) {
		// Clearing `executed` makes the next `getNext()` close the old result set and run this
		// text.
		this.SQL = SQL;
		executed = false;
	}
 
	public boolean getNext() {
		// Runs the query lazily on the first call after `setSQL`, and closes any earlier result
		// set first. Every call clears `getdata`, so the next `get()` reads the newly current row.
		// Any failure, including a missing `nr` before `reset()`, is printed and returns false.
		try {
			if (!executed) {
				if (rs != null) {
					rs.close();
				} 
				rs = nr.getResultSet(SQL);
				executed = true;
			}
			getdata = false;
			return rs.next();
		} catch (Exception exc) {
			System.out.println(new StringBuffer("ERROR: OXTask.hasNext(): ").append(exc).toString());
			exc.printStackTrace();
		}
		return false;
	}

	protected void next() {
		try {
			// Reading without an executed query is routed to the catch block, so nothing is
			// loaded.
			if (!executed) {
				throw new Exception();
			}
			// JDBC columns are 1-based, hence `a+1` for `returnnames[a]`. Each call overwrites the
			// entries for the returned names.
			for (int a = 0; a < returnnames.length; a++) {
				if (returnnames[a].equals("object_id")) {
					// The object id also drives the derived entries: `participants_confirm` maps
					// each member uid to accept, decline or none. `participants` holds those uids
					// under `user` and an empty `group` set. `alarm` and `confirm` are read for
					// the current user.
					HashMap participants_confirm = getParticipants(no, nr, new StringBuffer().append(tablename).append("_members").toString(), rs.getString(a+1));
					HashSet participants = new HashSet(participants_confirm.keySet());
					data.put("participants_confirm", participants_confirm);
					HashMap tmp = new HashMap();
					tmp.put("user", participants);
					tmp.put("group", new HashSet());
					data.put("participants", tmp);
					data.put(returnnames[a], rs.getString(a+1));
					data.put("alarm", getAlarm(nr, rs.getString(a+1)));
					data.put("confirm", getConfirm(nr, rs.getString(a+1)));
				} else if (returnnames[a].equals("creation_time")) {
					data.put(returnnames[a], rs.getTimestamp(a+1));
				} else if (returnnames[a].equals("last_modified")) {
					data.put(returnnames[a], rs.getTimestamp(a+1));
				} else if (returnnames[a].equals("start_date")) {
					data.put(returnnames[a], rs.getTimestamp(a+1));
				} else if (returnnames[a].equals("end_date")) {
					data.put(returnnames[a], rs.getTimestamp(a+1));
				} else if (returnnames[a].equals("follow_up")) {
					data.put(returnnames[a], rs.getTimestamp(a+1));
				} else {
					data.put(returnnames[a], rs.getObject(a+1));
				}
			}
		} catch (Exception exc) {
			System.out.println(new StringBuffer("ERROR: OXTask.next(): ").append(exc).toString());
			exc.printStackTrace();
		}
	}

	public int[] getStatus() {
		// Status codes are stored as strings by `addStatusDescription` and parsed back here, one
		// per call since the lists were created. For example, two permission failures in `save()`
		// give `{409, 409}`.
		int[] i = new int[al_status.size()];
		for (int a = 0; a < al_status.size(); a++) {
			i[a] = Integer.parseInt(al_status.get(a).toString());
		}
		return i;
	}

	public String getStatusDescription(int index) {
		if (index < al_description.size() && index >= 0) {
			return al_description.get(index).toString();
		} else {
			System.out.println("ERROR: OXTask.getStatusDescription: Wrong index");
			return null;
		}
	}

	public String getStatusField(int index) {
		// The bound uses `al_description`; this works because `addStatusDescription` grows all
		// three lists together, so their sizes are equal.
		if (index < al_description.size() && index >= 0) {
			return al_field.get(index).toString();
		} else {
			System.out.println("ERROR: OXTask.getStatusField: Wrong index");
			return null;
		}
	}

	public Object get(String name) {
		// Loads the current row at most once per row, then answers from `data`, including values
		// set by the caller.
		if (executed && !getdata) {
			next();
			getdata = true;
		}
		return data.get(name);
	}

	/**
	 *Put a field in object
	 */
	public void put(String name, Object value) {
		set(name, value);
	}
	
	/**
	 *Set a field in object
	 */
	public void set(String name, Object value) {
		data.put(name, value);
		// Recording the name makes `save()` check it against the writeable fields.
		modifiedfields.add(name);
	}

	/**
	 *Remove a field from object
	 */
	public void remove(String name) {
		data.remove(name);
		// Also dropped from `modifiedfields`, so `save()` no longer checks a removed field.
		modifiedfields.remove(name);
	}
 
	public boolean contains(String name) {
		if (executed && !getdata) {
			next();
			getdata = true;
		}
		return data.containsKey(name);
	}

	public ArrayList getReadableFields() {
		// `canRead` may load the current row through `contains` and `get`. The static list is
		// cloned so it stays unchanged. The result has 25 names plus four derived ones minus
		// `rightsid`, which makes 28.
		if (canRead()) {
			ArrayList al = (ArrayList)names.clone();
			al.add("alarm");
			al.add("confirm");
			al.add("participants");
			al.add("participants_confirm");
			al.remove(al.indexOf("rightsid"));
			return al;
		} else {
			return new ArrayList();
		}
	}

	public ArrayList getWriteableFields() {
		// Writers get the readable fields minus six read-only ones, which leaves 22. Participants
		// without write access get four fields. Everyone else gets an empty list, so any `set()`
		// then fails in `save()`.
		ArrayList al = new ArrayList();
		if (canWrite()) {
			al = getReadableFields();
			al.remove(al.indexOf("creation_time"));
			al.remove(al.indexOf("create_by"));
			al.remove(al.indexOf("last_modified"));
			al.remove(al.indexOf("modified_by"));
			al.remove(al.indexOf("owner"));
			al.remove(al.indexOf("object_id"));
			return al;
		} else if (isParticipant()) {
			al = new ArrayList();
			al.add("status");
			al.add("confirm");
			al.add("is_duration");
			al.add("is_cost");
			return al;
		} else {
			return al;
		}
	}

	public ArrayList getMandatoryFields() {
		return new ArrayList();
	}

	protected boolean canRead() {
		// An object without an id counts as new and readable. Otherwise access is checked against
		// the `_read` rights table, and any exception yields false.
		String key = "object_id";
		if (contains(key) && get(key) != null) {
			try {
				return RightsHandle.hasAccess(no.con, tablename, new StringBuffer().append(tablename).append("_read").toString(), get(key).toString(), getUser(), (String)no.global.get("memberingroups"));
			} catch (Exception exc) {
				System.out.println(new StringBuffer("ERROR: canRead: ").append(exc).toString());
				exc.printStackTrace();
			}
		} else {
			return true;
		}
		return false;
	}

	protected boolean canWrite() {
		String key = "object_id";
		// Reads `data` directly instead of through `get()`, so the check does not trigger a row
		// load. Rights come from the `_mod` table.
		if (data.containsKey(key) && data.get(key) != null) {
			try {
				return RightsHandle.hasAccess(no.con, tablename, new StringBuffer().append(tablename).append("_mod").toString(), data.get(key).toString(), getUser(), (String)no.global.get("memberingroups"));
			} catch (Exception exc) {
				System.out.println(new StringBuffer("ERROR: canWrite: ").append(exc).toString());
				exc.printStackTrace();
			}
		} else {
			return true;
		}
		return false;
	}
	
	protected boolean isParticipant() {
		String key = "object_id";
		// True only when the current user's uid is a key in the object's member table; an object
		// without an id gives false.
		if (contains(key) && get(key) != null) {
			try {
				HashMap participants = getParticipants(no, nr, new StringBuffer().append(tablename).append("_members").toString(), get(key).toString());
				return participants.containsKey(user);
			} catch (Exception exc) {
				 System.out.println(new StringBuffer("ERROR: OXTask.isParticipant: ").append(exc).toString());
				 exc.printStackTrace();
			 }
		 }
		return false;
	} 

	public boolean save() {
		String sloxid = null;
		String rightsid = null;
		
		String action = "insert";
		
		String user = null;
		String groups = null;
		
		String key = null;
		String value = null;
		
		HashMap members = null;
		HashMap read = null;
		HashMap write = null;
		HashMap participants_confirm = null;
		
		HTMLUserGroupSelect hugs = null;
		
		TasksNewEdit tne = null;
		TasksDataObject tdo = null;
		Consolidation consol = null;
		UserGroupHandle ugh = null;

		boolean writeright = false;
		
		Iterator it = null;
		NasResultSet nr = null;
		ResultSet rs = null;
		
		FolderTools ft = null;

		// Starts as 200 and is set to 409 by any field the user may not write, which stops the
		// save before anything is written.
		int global_status = 200;
		String global_description = "OK";

		try {
			user = no.getUser();
			groups = (String)no.global.get("memberingroups");
			
			key = "participants";
			if (data.containsKey(key) && data.get(key) != null) {
				members = (HashMap)data.get(key);
			}
			key = "participants_confirm";
			if (data.containsKey(key) && data.get(key) != null) {
				participants_confirm = (HashMap)data.get(key);
			} else {
				participants_confirm = new HashMap();
			}
			// The user's own confirm is stored with the participants' confirmations.
			if (modifiedfields.contains("confirm") && data.get("confirm") != null) {
				participants_confirm.put(user, data.get("confirm"));
			}
			
			read = new HashMap();
			write = new HashMap();
			read.put("users", new HashMap());
			read.put("groups", new HashSet());
			write.put("users", new HashMap());
			write.put("groups", new HashSet());

			tne = new TasksNewEdit(no);
			tdo = new TasksDataObject();
			
			ugh = Factory.newUserGroupHandle(no.getLDAP());
			hugs = new HTMLUserGroupSelect(ugh);

			// The participant, read and write selections are initialised before `tne` fills them
			// from an existing task.
			hugs.initiateTempData(no, tdo.getParticipants());
			hugs.initiateTempData(no, tdo.getRead());
			hugs.initiateTempData(no, tdo.getWrite());

			consol = new Consolidation(no.con);
			ft = new FolderTools();
			
			// The prefix `rs1.<table>` matches the keys used below, such as
			// `rs1.prg_tasks.field01` for a title.
			no.setNAS_REF_RS_NAME(new StringBuffer("rs1.").append(tablename).toString());
			tne.initTdo(tdo);
			
			key = "object_id";
			// A numeric `object_id` loads the stored task, its participants, rights id and
			// read/write selections, and makes this an update. A non-numeric id such as `abc` is
			// dropped, so the task is inserted as new.
			if (data.containsKey(key) && data.get(key) != null) {
				if (isNumber(data.get(key).toString())) {
			 		sloxid = get(key).toString();

					tne.fillDataObject(tdo, sloxid);
					tne.fillParticipantObject(tdo, sloxid);

					rightsid = consol.getRightID(sloxid, "prg_tasks");

					tne.fillReadObject(tdo, rightsid);
					tne.fillWriteObject(tdo, rightsid);

					action = "update";
				} else {
					data.remove("object_id");					
				}
			}

			key = "delete_right";
			// Applied only when the named user exists and has `y` in `task_r`. On insert that user
			// becomes owner of the write selection. On update this happens only if the saving user
			// has delete access.
			if (contains(key) && get(key) != null) {
				value = get(key).toString();
				if (ugh.existsUser(value)) {
					String sql = new StringBuffer("SELECT task_r FROM usr_general_rights WHERE login LIKE '").append(value.replace("'", "''")).append('\'').toString();
					nr = new NasResultSet(no.con);
					rs = nr.getResultSet(sql);
					if (rs.next()) {
						if (rs.getString(1) != null) {
							if (rs.getString(1).equals("y")) {
								tdo.updateData(new StringBuffer().append(tablename).append(key).toString(), value);
								if (action.equals("insert")) {
									HTMLUserGroupSelect.setOwner(tdo.getWrite(), value);
								} else if (action.equals("update")) {
									if (RightsHandle.hasDeleteAccess(no.con, tablename, new StringBuffer().append(tablename).append("_mod").toString(), sloxid, user, groups)) {
										HTMLUserGroupSelect.setOwner(tdo.getWrite(), value);
									}
								}
							}
						}
					}
					rs.close();
				}
			}
			
			// every modified field must be writeable; each violation is reported
			ArrayList writefields = getWriteableFields();
			boolean ok = false;
			it = modifiedfields.iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				ok = false;
				// `object_id` is accepted as well as every writeable name. For example, a
				// participant who changed `title` gets status 409 with "No Permission (title)".
				for (int a = 0; a < writefields.size(); a++) {
					if (writefields.get(a).toString().equals(key)) {
						ok = true;
					} else if (key.equals("object_id")) {
						ok = true;
					}
				}				
				if (!ok) {
					global_status = 409;
					addStatusDescription(409, new StringBuffer("No Permission (").append(key).append(')').toString(), key);
				}
			}
			if (global_status != 200) {
				// Closes the LDAP handle on this early return as well.
				ugh.close();
				return false;
			}

			key = "start_date";
			// Dates are stored as millisecond strings; for example, a Date 1000 ms after the epoch
			// becomes "1000". A non-Date value throws `ClassCastException`, which is reported as
			// 500.
			if (data.containsKey(key) && data.get(key) != null) {
				Date d = (Date)data.get(key);
				data.put(key, String.valueOf(d.getTime()));				
			}

			key = "end_date";
			if (data.containsKey(key) && data.get(key) != null) {
				Date d = (Date)data.get(key);
				data.put(key, String.valueOf(d.getTime()));				
			}
			
			

			// Every entry in `data` is copied under its mapped column. Names without a column,
			// such as `alarm` or `participants`, are skipped. A null value removes the column from
			// `tdo` and from the user's stored values.
			it = data.keySet().iterator();
			while(it.hasNext()) {
				key = it.next().toString();
				if (get(key) != null) {
					value = get(key).toString();
					key = getMappedField(key);
					if (key != null) {
						tdo.updateData(new StringBuffer("rs1.").append(tablename).append('.').append(key).toString(), value);
					}
				} else {
					key = getMappedField(key);
					if (key != null) {
						tdo.removeData(new StringBuffer("rs1.").append(tablename).append('.').append(key).toString());
						no.user.remove(new StringBuffer("rs1.").append(tablename).append('.').append(key).toString());
					   }
					}
			}
			
			key = "alarm";
			if (data.containsKey(key) && data.get(key) != null) {
				// The alarm has no mapped column and is passed to `tdo` as `notification`.
				tdo.updateData("notification", data.get(key).toString());
			}
				
			if (action.equals("insert")) {

				// A new task with no participants given still gets empty `user` and `group` sets.
				// `resolvNames` turns the user set into a map from uid to display name.
				if (members == null) {
					members = new HashMap();
					members.put("user", new HashSet());
					members.put("group", new HashSet());
				}
				members = resolvNames(no, members);
				HTMLUserGroupSelect.setSelectedUsers(tdo.getParticipants(), (HashMap)members.get("user"));
				HTMLUserGroupSelect.setSelectedGroups(tdo.getParticipants(), (HashSet)members.get("group"));

				tne.initPropertyValues(tdo);
				sloxid = tne.insertTask(tdo);
				// `sloxid` comes from the insert, so confirmations are stored against the new id.
				taskConfirm(no, participants_confirm, user, sloxid);
			} else if (action.equals("update")) {

				// On update, participants are replaced only when the caller supplied them;
				// otherwise the ones loaded above are kept.
				if (members != null) {
					members = resolvNames(no, members);
					HTMLUserGroupSelect.setSelectedUsers(tdo.getParticipants(), (HashMap)members.get("user"));
					HTMLUserGroupSelect.setSelectedGroups(tdo.getParticipants(), (HashSet)members.get("group"));
				}
				
				writeright = RightsHandle.hasAccess(no.con, tablename, new StringBuffer().append(tablename).append("_mod").toString(), sloxid, user, groups);
				
				tne.initPropertyValues(tdo);
				tne.mapArchivedStatus(tdo);
				tne.updateTask(tdo, sloxid);
				taskConfirm(no, participants_confirm, user, sloxid);
			}
			
			// `object_id` holds the new or existing id so the caller can read it after saving.
			data.put("object_id", sloxid);
			addStatusDescription(global_status, global_description, "");
			
			ugh.close();
			return true;
		} catch (ComfireMandatoryException cmexc) {
			// A mandatory-field failure reports 409; any other exception reports 500. Both fall
			// through to close the LDAP handle and return false.
			log(new StringBuffer("Mandatory Exception: OXTask.save: ").append(cmexc).toString());
			cmexc.printStackTrace();
			addStatusDescription(409, "Conflict", "");
		} catch (NullPointerException npexc) {
			log(new StringBuffer("NullPointer Exception: OXTask.save: ").append(npexc).toString());
			npexc.printStackTrace();
			addStatusDescription(500, "Server Error", "");
		} catch (Exception exc) {
			log(new StringBuffer("Exception: OXTask.save:  ").append(exc).toString());
			exc.printStackTrace();
			addStatusDescription(500, "Server Error", "");
		}
		if (ugh != null) {
			ugh.close();
		}
		return false;
	}

	public boolean delete() {
		// Without an id there is nothing to delete, and no status is added.
		if (!contains("object_id")) {
			return false; 
		}

		String user = this.no.getUser();
		String groups = (String)this.no.global.get("memberingroups");

		String id = get("object_id").toString();

		try {
			boolean writeright = RightsHandle.hasDeleteAccess(this.no.con, tablename, new StringBuffer().append(tablename).append("_mod").toString(), id, user, groups);

			// With delete rights, the members are mailed using the language's `task_delete.htm`
			// template before the task is removed.
			if (writeright) {
				
				MailHandle mh = new MailHandle();
		
				mh.setSmtp(this.no.getSmtpServer());					
				mh.setLanguage(this.no.getLanguage());
					
				UserGroupHandle handle = Factory.newUserGroupHandle(new ComfireUserLdapValues(this.no.global));
				mh.sendPrefilledMail(handle, this.no.con, new File(new StringBuffer().append(nasObjectWrapper.nasDir).append("html/").append(this.no.getLanguage()).append("/mail/task_delete.htm").toString()), tablename, id, new StringBuffer().append(tablename).append("_members").toString(), this.no.getUserEmail());
				handle.close();

				DeleteObjects delo = new DeleteObjects(this.no);
				delo.delTask(id);
			} else if (!writeright && existsObject(this.no, id)) {
				addStatusDescription(403, "Permission denied", "");
				return false;
			}
			addStatusDescription(200, "HTTP/1.1 200 OK", "");
			return true;
		} catch (NullPointerException npexc) {
			log(new StringBuffer("NullPointer Exception while taskobject delete --> ").append(npexc).toString());
			npexc.printStackTrace();
			addStatusDescription(500, "HTTP/1.1 500 Conflict", "");
		} catch (Exception exc) {
			log(new StringBuffer("Error while taskobject delete --> ").append(exc).toString());
			exc.printStackTrace();
			addStatusDescription(500, "HTTP/1.1 500 Server Error", "");
		}
		return false;
	}

	public void reset() {
		try {
			// Order matters: the wrapper needs user, password and connection before `init()`, and
			// `nr` and `tsql` need its connection. The where clause from time 0 selects tasks
			// created or changed since the epoch.
			no = new nasObjectWrapper();
			no.setUser(user);
			no.setPass(passwd);
			no.con = con;
			no.init();
			nr = new NasResultSet(no.con);

			tsql = new TasksSQL(no);
			
			SQL_Simple_Where =tsql.getTasksAsOfCreatingDateAndChangingDate(0L).toString();

			SQL = new StringBuffer().append(SQL_Simple_Select).append(' ').append(SQL_Simple_Where).append(' ').append(SQL_Simple_Order).toString();
			
			returnnames = new String[names.size()];
			for (int a = 0; a < names.size(); a++) {
				returnnames[a] = names.get(a).toString();
			}
			// Selects all 25 names, which rebuilds the select and `SQL` and clears `executed`.
			setReturnedFields(returnnames);
			
			// Status lists, `data` and `modifiedfields` are replaced, so earlier results and edits
			// are discarded.
			al_status = new ArrayList();
			al_description = new ArrayList();
			al_field = new ArrayList();
			data = new HashMap();
			modifiedfields = new HashSet();
		} catch (Exception exc) {
			System.out.println(new StringBuffer("ERROR: OXTask.reset: ").append(exc).toString());
			exc.printStackTrace();
		}
	}

	public boolean hasPermission() {
		// A substring test for `task_r` in the user's rights string. A missing entry throws
		// `NullPointerException` to the caller.
		String global_rights = no.global.get("INTRANET-RIGHTS").toString();
		String modul_access = "task_r";
		if (global_rights.indexOf(modul_access) != -1) {
			return true;
		}
		return false;
	}

	protected void addStatusDescription(int status, String description, String field) {
		// One entry is added to each of the three lists, so index k describes the same event in
		// all of them.
		al_status.add(String.valueOf(status));
		al_description.add(description);
		al_field.add(field);
	}

	protected void clearStatusDescription() {
		al_status.clear();
		al_description.clear();
		al_field.clear();
	}

	protected HashMap getParticipants(nasObjectWrapper no, NasResultSet nr, String membertablename, String id) throws Exception {
		String membername = null;
		String confirm = null;
		
		HashMap users = new HashMap();
		// A non-numeric id throws `NumberFormatException` to the caller. Stored `t` becomes
		// accept, `f` becomes decline, null becomes none, and any other value is kept as it is.
		String sql = new StringBuffer("SELECT member_uid, confirm FROM ").append(membertablename).append(" WHERE object_id = ").append(Long.parseLong(id)).toString();
		ResultSet rs = nr.getResultSet(sql);
		while (rs.next()) {
			membername = rs.getString(1);
			confirm = rs.getString(2);

			if (confirm == null) {
				confirm = "none";
			} else if (confirm.equals("t")) {
				confirm = "accept";
			} else if (confirm.equals("f")) {
				confirm = "decline";
			}
			users.put(membername, confirm); 
		}
		rs.close();		
		return users;
	}

	protected String getAlarm(NasResultSet nr, String id) throws Exception {
		// Reads the current user's row only; returns "0" when there is none.
		String sql = new StringBuffer("SELECT notification FROM ").append(tablename).append("_notification WHERE object_id = ").append(Long.parseLong(id)).append(" AND member_uid LIKE '").append(user.replace("'", "''")).append('\'').toString();
		ResultSet rs = nr.getResultSet(sql);
		String alarm_value = "0";
		if (rs.next()) {
			alarm_value = rs.getString(1);
		}
		rs.close();
		return alarm_value;
	}

	protected String getConfirm(NasResultSet nr, String id) throws Exception {
		// Returns the raw stored value for the current user, not the mapped words, and an empty
		// string when there is no row.
		String sql = new StringBuffer("SELECT confirm FROM ").append(tablename).append("_members WHERE object_id = ").append(Long.parseLong(id)).append(" AND member_uid LIKE '").append(user.replace("'", "''")).append('\'').toString();
		ResultSet rs = nr.getResultSet(sql);
		String confirm_value = "";
		if (rs.next()) {
			confirm_value = rs.getString(1);
		}
		rs.close();
		return confirm_value;
	}

	protected void taskConfirm(nasObjectWrapper no, HashMap confirm, String user, String sloxid) {
		try {
			if (confirm != null) {
				Iterator i_confirm = confirm.keySet().iterator();
				while (i_confirm.hasNext()) {
					String tmpkey = i_confirm.next().toString();
					// `accept` is stored as `t` and `decline` as `f`; any other value, such as
					// `none`, is stored as null.
					String tmpvalue = confirm.get(tmpkey).toString();
					if (tmpvalue.equals("accept")) {
						tmpvalue = "t";
					} else if (tmpvalue.equals("decline")) {
						tmpvalue = "f";
					} else {
						tmpvalue = null;
					}

					if (GlobalConfig.getParameter("tasks_remove_denied_user") != null && GlobalConfig.getParameter("tasks_remove_denied_user").toUpperCase().equals("TRUE") && (tmpvalue != null && tmpvalue.toUpperCase().equals("F"))) {

						String mailTemplate = new StringBuffer().append(nasObjectWrapper.nasDir).append("html/").append(no.getLanguage()).append("/mail/task_removed_denied_member.htm").toString();
						System.out.println("NOT IMPLEMENTED YET");

					} else {
					
						// One row is written per member in the `_members` table of the task.
						HTMLConfirmation.storeConfirmation(no.con, new StringBuffer().append(tablename).append("_members").toString(), sloxid, tmpkey, tmpvalue , "");
					}
				}
			}
		} catch (Exception exc) {
			log(new StringBuffer("ERROR: OXTask.taskConfirm: ").append(exc).toString());
			exc.printStackTrace();
		}
	}
	
	protected String getMappedField(String s) {
		return getMappedField(s, fields, names);
	}

	protected String getMappedField(String s, ArrayList fields, ArrayList names) {
		String retval = null;
		try {

			for (int a = 0; a < names.size(); a++) {
				// Case-insensitive, first match wins; for example, "Title" gives `field01`. An
				// unknown name gives null, and a null name is swallowed and also gives null.
				if (s.toLowerCase().equals(names.get(a).toString().toLowerCase())) {
					retval = fields.get(a).toString();
					return retval;
				}
			}
		} catch (Exception exc) {
		}
		return retval;
	}
	
	protected boolean existsObject(nasObjectWrapper no, String sloxid) {
	
		boolean b=false;
				
		String sql=null;
		NasResultSet nr=null;
		ResultSet rs=null;

		try {

			// Matches the id against `intfield01`, the column of `object_id`; any failure counts
			// as not existing.
			sql = new StringBuffer("SELECT intfield01 FROM ").append(tablename).append(" WHERE intfield01 LIKE '").append(sloxid.replace("'", "''")).append('\'').toString();			
			nr = new NasResultSet(no.con);
			rs = nr.getResultSet(sql);
			b = rs.next();
			rs.close();	
		} catch (Exception exc) {
		}

		return b;
	}
	
	protected void log(String s) {
		System.out.println(s);
	}

	protected String resolvName(UserGroupHandle ug, String name) {
		String[] s = null;
		try {
			// Joins the two returned parts as "first, second" when the first is non-empty,
			// otherwise uses the second alone. On any exception the name is returned unchanged.
			s = ug.getForeSureName(name);
			if (s[0].length() > 0) {
				name =  new StringBuffer().append(s[0]).append(", ").append(s[1]).toString();
			} else {
				name =  s[1];
			}
		} catch (Exception exc) {
			log(new StringBuffer("ERROR: OXTask.resolvName: ").append(exc).toString());
			exc.printStackTrace();
		}
		return name;	
	}

	protected HashMap resolvNames(nasObjectWrapper no, HashMap members) {
		try {
			// Replaces the `user` set in the given map with a map from uid to resolved name,
			// changing the caller's map. On failure the map is returned as it stood.
			UserGroupHandle ug = Factory.newUserGroupHandle(no.getLDAP());
			
			HashSet user = (HashSet)members.get("user");
			HashMap h_user = new HashMap();
			Iterator i = user.iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
				String value = resolvName(ug, key);
				h_user.put(key, value);
			}
			ug.close();
			members.put("user", h_user);
			return members;			
		} catch (Exception exc) {
			log(new StringBuffer("ERROR: OXTask.resolvNames: ").append(exc).toString());
			exc.printStackTrace();
		}
		return members;
	}

	protected boolean isNumber(String s) {
		try {
			// For example, "12" gives true, while "1.5", "abc" and null give false.
			Long.parseLong(s);
			return true;
		} catch (Exception exc) {}
		return false;
	}

	private final void initDefaults() {
		con = null;
		tablename = "prg_tasks";
		sql = null;
		user = null;
		passwd = null;
		returnnames = null;
		no = null;
		executed = false;
		getdata = false;

		rs = null;
		nr = null;

		tsql = null;

		al_status = null;
		al_description = null;
		al_field = null;
		modifiedfields = null;
		
		// Lists all 25 columns in the order of `fields`, matching the order of `names`.
		sqlfields = "creating_date, created_from, changing_date, changed_from, user_right, tid, order_crit, timestampfield01, timestampfield02, timestampfield03, intfield01, intfield02, intfield03, intfield04, intfield05, intfield06, field01, field02, field03, field04, field05, field06, field08, field09, field10";
		SQL_Simple_Select = new StringBuffer("SELECT ").append(sqlfields).append(" FROM ").append(tablename).toString();
		SQL_Simple_Where = "";
		SQL_Simple_Order = "";
		SQL = null;
		
		data = null;
	}

	public OXTask() {
		// Builds only empty containers; `reset()` must run before querying, saving or deleting,
		// since that creates `no`, `nr` and `tsql`.
		initDefaults();
		
		al_status = new ArrayList();
		al_description = new ArrayList();
		al_field = new ArrayList();
		data = new HashMap();
		modifiedfields = new HashSet();
	}
}
