/*
 * Deletes a task by first copying its row, members, notifications and read rights into the
 * matching del_ tables, then removing the live rows. All statements run through one NasResultSet
 * on the wrapper's connection, in a fixed order.
 */
package com.calralia.groupware;

import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Timestamp;

public class DeleteObjects {

	protected nasObjectWrapper no;

	public DeleteObjects(nasObjectWrapper no) {
		this.no = no;
	}

	/**
	 * Moves the task with its members, notifications and read rights to the del_ tables, marked
	 * as changed now by the user, and removes it with its write rights.
	 */
	public void delTask(String id) throws Exception {
		Long oid = Long.valueOf(id);
		NasResultSet nr = new NasResultSet(no.con);
		// The rights id is looked up before anything is deleted, because the read and write rows
		// are keyed by it and not by the object id.
		String rightsid = new Consolidation(no.con).getRightID(id, "prg_tasks");
		nr.execute("INSERT INTO del_tasks SELECT * FROM prg_tasks WHERE intfield01 = ?", oid);
		// Only the archived copy gets the deletion time and user.
		nr.execute("UPDATE del_tasks SET changing_date = ?, changed_from = ? WHERE intfield01 = ?", new Timestamp(System.currentTimeMillis()), no.getUser(), oid);
		nr.execute("INSERT INTO del_tasks_members SELECT * FROM prg_tasks_members WHERE object_id = ?", oid);
		nr.execute("INSERT INTO del_tasks_notification SELECT * FROM prg_tasks_notification WHERE object_id = ?", oid);
		nr.execute("INSERT INTO del_tasks_read SELECT * FROM prg_tasks_read WHERE rightsid = ?", rightsid);
		nr.execute("DELETE FROM prg_tasks_members WHERE object_id = ?", oid);
		nr.execute("DELETE FROM prg_tasks_notification WHERE object_id = ?", oid);
		nr.execute("DELETE FROM prg_tasks_read WHERE rightsid = ?", rightsid);
		// Write rights are removed without an archive copy, unlike the read rights above.
		nr.execute("DELETE FROM prg_tasks_mod WHERE rightsid = ?", rightsid);
		// The task row goes last, after every row that refers to it.
		nr.execute("DELETE FROM prg_tasks WHERE intfield01 = ?", oid);
	}
}
