/*
 * Moves task data between a TasksDataObject and the database. The table is the part of the
 * wrapper's NAS_REF_RS_NAME after the first dot, and a data key is that whole prefix plus "." plus
 * the column. A new task goes through initTdo, then initPropertyValues, then insertTask, which
 * creates a bare row, records the generated id as intfield06 and calls updateTask to write
 * everything. An edit first loads the row, the members and the rights through the fill methods.
 * The participant, read and write maps must already hold a "users" HashMap and a "groups" HashSet,
 * because the code casts and uses them without creating them.
 */
package com.calralia.groupware;

import com.calralia.tools.sql.NasResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Creates and edits tasks from a TasksDataObject. The table is named by the wrapper's data key
 * prefix (setNAS_REF_RS_NAME, for example "rs1.prg_tasks"), with the tables _members,
 * _notification, _read and _mod beside it. Time columns take milliseconds.
 */
public class TasksNewEdit {

	protected nasObjectWrapper no;
	protected NasResultSet nr;

	public TasksNewEdit(nasObjectWrapper no) {
		this.no = no;
		nr = new NasResultSet(no.con);
	}

	/**
	 * A new task belongs to the saving user.
	 */
	public void initTdo(TasksDataObject tdo) {
		tdo.updateData(getKey("user_right"), no.getUser());
	}

	/**
	 * Loads the stored columns of the task.
	 */
	public void fillDataObject(TasksDataObject tdo, String id) throws Exception {
		PreparedStatement ps = prepare(new StringBuffer("SELECT * FROM ").append(getTable()).append(" WHERE intfield01 = ?").toString(), Long.valueOf(id));
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		// An unknown id finds no row and leaves the data object as it was.
		if (rs.next()) {
			for (int a = 1; a <= md.getColumnCount(); a++) {
				// A timestamp becomes its getTime() value as text, which updateTask turns back
				// into a Timestamp. All other columns are read as strings.
				String value = md.getColumnType(a) == Types.TIMESTAMP ? (rs.getTimestamp(a) == null ? null : String.valueOf(rs.getTimestamp(a).getTime())) : rs.getString(a);
				// NULL columns add no key, so updateTask writes NULL for them again.
				if (value != null) {
					tdo.updateData(getKey(md.getColumnLabel(a)), value);
				}
			}
		}
		ps.close();
	}

	public void fillParticipantObject(TasksDataObject tdo, String id) throws Exception {
		PreparedStatement ps = prepare(new StringBuffer("SELECT member_uid FROM ").append(getTable()).append("_members WHERE object_id = ?").toString(), Long.valueOf(id));
		ResultSet rs = ps.executeQuery();
		// Each member is stored as uid mapped to itself in "users", the same shape that updateTask
		// reads.
		while (rs.next()) {
			((HashMap)tdo.participants.get("users")).put(rs.getString(1), rs.getString(1));
		}
		ps.close();
	}

	public void fillReadObject(TasksDataObject tdo, String rightsid) throws Exception {
		fillRights(tdo.read, "_read", rightsid);
	}

	public void fillWriteObject(TasksDataObject tdo, String rightsid) throws Exception {
		fillRights(tdo.write, "_mod", rightsid);
	}

	/**
	 * Marks the task as changed now by the user, and a new one also as created.
	 */
	public void initPropertyValues(TasksDataObject tdo) {
		String now = String.valueOf(System.currentTimeMillis());
		// The creation time and creator are set only when absent, so an edit loaded by
		// fillDataObject keeps its original values.
		if (!tdo.data.containsKey(getKey("creating_date"))) {
			tdo.updateData(getKey("creating_date"), now);
			tdo.updateData(getKey("created_from"), no.getUser());
		}
		tdo.updateData(getKey("changing_date"), now);
		tdo.updateData(getKey("changed_from"), no.getUser());
	}

	/**
	 * The task table keeps no archive of its own, so an archived task keeps the status it is
	 * given.
	 */
	public void mapArchivedStatus(TasksDataObject tdo) {
	}

	/**
	 * Returns the new task's object_id, which is also its rightsid.
	 */
	public String insertTask(TasksDataObject tdo) throws Exception {
		// The check runs before the insert, so a missing title leaves no bare row behind.
		checkMandatory(tdo);
		// Only the id column is named, and the generated key becomes the id. Every other column is
		// written afterwards by updateTask.
		PreparedStatement ps = no.con.prepareStatement(new StringBuffer("INSERT INTO ").append(getTable()).append(" (intfield01) VALUES (NULL)").toString(), Statement.RETURN_GENERATED_KEYS);
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
		rs.next();
		String id = rs.getString(1);
		ps.close();
		// intfield06 is the rights id, set equal to the new object id. updateTask later reads it
		// to store the read and write rights.
		tdo.updateData(getKey("intfield06"), id);
		updateTask(tdo, id);
		return id;
	}

	/**
	 * Writes every column from the data object (a column without a value becomes NULL), the
	 * members (keeping the confirmation of those who stay), the read and write rights and the
	 * saving user's notification.
	 */
	public void updateTask(TasksDataObject tdo, String id) throws Exception {
		// The check is repeated here, because edits call updateTask directly.
		checkMandatory(tdo);
		Long oid = Long.valueOf(id);
		// An owner chosen in the write selection replaces user_right before the columns are built.
		if (tdo.write.get("owner") != null) {
			tdo.updateData(getKey("user_right"), tdo.write.get("owner").toString());
		}
		Statement st = no.con.createStatement();
		// WHERE 1 = 0 returns no rows but still gives the column list. That is why every column of
		// the table is written, not only the keys present.
		ResultSetMetaData md = st.executeQuery(new StringBuffer("SELECT * FROM ").append(getTable()).append(" WHERE 1 = 0").toString()).getMetaData();
		StringBuffer sql = new StringBuffer("UPDATE ").append(getTable()).append(" SET ");
		ArrayList values = new ArrayList();
		for (int a = 1; a <= md.getColumnCount(); a++) {
			// intfield01 is the id. It is matched in the WHERE clause and never set.
			if (md.getColumnLabel(a).equals("intfield01")) {
				continue;
			}
			String value = (String)tdo.data.get(getKey(md.getColumnLabel(a)));
			sql.append(values.size() > 0 ? ", " : "").append(md.getColumnLabel(a)).append(" = ?");
			// A timestamp value made of digits with an optional minus is read as milliseconds, so
			// "1000" gives new Timestamp(1000). Any other text must be in Timestamp.valueOf's
			// yyyy-mm-dd hh:mm:ss form, or the call throws. Other columns are bound as the String
			// itself.
			values.add(value == null || md.getColumnType(a) != Types.TIMESTAMP ? value : value.matches("-?\\d+") ? new Timestamp(Long.parseLong(value)) : Timestamp.valueOf(value));
		}
		st.close();
		// The id is added last, to fill the trailing WHERE placeholder.
		values.add(oid);
		nr.execute(sql.append(" WHERE intfield01 = ?").toString(), values.toArray());

		// This is a copy of the wanted member uids. Each stored member found in it is removed, so
		// what remains afterwards are only the members to insert.
		HashSet members = new HashSet(((HashMap)tdo.participants.get("users")).keySet());
		PreparedStatement ps = prepare(new StringBuffer("SELECT member_uid FROM ").append(getTable()).append("_members WHERE object_id = ?").toString(), oid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// A stored member who is no longer wanted is deleted. Members who stay keep their row,
			// and with it their confirmation.
			if (!members.remove(rs.getString(1))) {
				nr.execute(new StringBuffer("DELETE FROM ").append(getTable()).append("_members WHERE object_id = ? AND member_uid = ?").toString(), oid, rs.getString(1));
			}
		}
		ps.close();
		for (Iterator i = members.iterator(); i.hasNext(); ) {
			nr.execute(new StringBuffer("INSERT INTO ").append(getTable()).append("_members (object_id, member_uid) VALUES (?, ?)").toString(), oid, i.next());
		}

		// The rights are keyed by the intfield06 value in the data object, not by the id passed
		// in.
		String rightsid = (String)tdo.data.get(getKey("intfield06"));
		// storeRights deletes before it inserts, so an empty selection removes every right of that
		// kind.
		storeRights(tdo.read, "_read", rightsid);
		storeRights(tdo.write, "_mod", rightsid);

		// Only the saving user's notification row is replaced, and the other members' rows stay.
		// Without a "notification" value the saving user's row is left as well.
		if (tdo.data.get("notification") != null) {
			nr.execute(new StringBuffer("DELETE FROM ").append(getTable()).append("_notification WHERE object_id = ? AND member_uid = ?").toString(), oid, no.getUser());
			nr.execute(new StringBuffer("INSERT INTO ").append(getTable()).append("_notification (object_id, member_uid, notification) VALUES (?, ?, ?)").toString(), oid, no.getUser(), tdo.data.get("notification"));
		}
	}

	/**
	 * The title is mandatory.
	 */
	protected void checkMandatory(TasksDataObject tdo) throws ComfireMandatoryException {
		// field01 holds the title, and text made only of blanks counts as missing.
		Object title = tdo.data.get(getKey("field01"));
		if (title == null || title.toString().trim().length() == 0) {
			throw new ComfireMandatoryException("title");
		}
	}

	protected void fillRights(HashMap map, String suffix, String rightsid) throws Exception {
		// A row may carry a uid, a gid or both, and each non-null one is added to its own
		// collection.
		PreparedStatement ps = prepare(new StringBuffer("SELECT uid, gid FROM ").append(getTable()).append(suffix).append(" WHERE rightsid = ?").toString(), rightsid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			if (rs.getString(1) != null) {
				((HashMap)map.get("users")).put(rs.getString(1), rs.getString(1));
			}
			if (rs.getString(2) != null) {
				((HashSet)map.get("groups")).add(rs.getString(2));
			}
		}
		ps.close();
	}

	protected void storeRights(HashMap map, String suffix, String rightsid) throws Exception {
		String table = new StringBuffer(getTable()).append(suffix).toString();
		// Deleting first and then inserting makes the stored rights exactly match the selection.
		nr.execute(new StringBuffer("DELETE FROM ").append(table).append(" WHERE rightsid = ?").toString(), rightsid);
		for (Iterator i = ((HashMap)map.get("users")).keySet().iterator(); i.hasNext(); ) {
			nr.execute(new StringBuffer("INSERT INTO ").append(table).append(" (rightsid, uid) VALUES (?, ?)").toString(), rightsid, i.next());
		}
		for (Iterator i = ((HashSet)map.get("groups")).iterator(); i.hasNext(); ) {
			nr.execute(new StringBuffer("INSERT INTO ").append(table).append(" (rightsid, gid) VALUES (?, ?)").toString(), rightsid, i.next());
		}
	}

	protected PreparedStatement prepare(String sql, Object value) throws Exception {
		// The caller closes the returned statement, which also closes any result set it produced.
		PreparedStatement ps = no.con.prepareStatement(sql);
		ps.setObject(1, value);
		return ps;
	}

	protected String getTable() {
		// For example, "rs1.prg_tasks" gives "prg_tasks". With no dot, indexOf returns -1 and the
		// whole name is returned.
		return no.NAS_REF_RS_NAME.substring(no.NAS_REF_RS_NAME.indexOf('.') + 1);
	}

	protected String getKey(String column) {
		// For example, column "field01" under the prefix "rs1.prg_tasks" gives
		// "rs1.prg_tasks.field01".
		return new StringBuffer(no.NAS_REF_RS_NAME).append('.').append(column).toString();
	}
}
