/*
 * Builds WHERE clauses for the tasks a user can see, each combined with a time condition from
 * since(). For example, getTasksAsOfChangingDate(5000) ends in "AND changing_date >=
 * FROM_UNIXTIME(5000 / 1000) ". ProjectsSQL reuses since(), which is why it is static and
 * package-visible.
 */
package com.calralia.groupware;

import com.calralia.tools.RightsHandle;

/**
 * WHERE texts for the tasks the user sees: as owner, as member, or through a read right of the
 * user or one of the user's groups. Each ends with a space, so that a caller may append
 * "AND column = 'value'".
 */
public class TasksSQL {

	/**
	 * These table names are public fields, and getWhere reads them on every call, so a change
	 * before the call takes effect.
	 */
	public String tasksMemberTable = "prg_tasks_members";
	public String tasksReadTable = "prg_tasks_read";

	protected nasObjectWrapper no;

	public TasksSQL(nasObjectWrapper no) {
		this.no = no;
	}

	public StringBuffer getTasksAsOfCreatingDate(long ms) {
		return getWhere(since("creating_date", ms));
	}

	public StringBuffer getTasksAsOfChangingDate(long ms) {
		return getWhere(since("changing_date", ms));
	}

	public StringBuffer getTasksAsOfCreatingDateAndChangingDate(long ms) {
		// The two conditions are joined with OR, so a task created or changed since the time
		// matches.
		return getWhere(new StringBuffer("(").append(since("creating_date", ms)).append(" OR ").append(since("changing_date", ms)).append(')'));
	}

	protected StringBuffer getWhere(StringBuffer since) {
		// The quoted name goes into both SQL literals, while RightsHandle gets the name unchanged.
		String user = no.getUser().replace("'", "''");
		return new StringBuffer("WHERE (user_right = '").append(user).append("' OR intfield01 IN (SELECT object_id FROM ").append(tasksMemberTable).append(" WHERE member_uid = '").append(user).append("') OR ").append(RightsHandle.readCondition(tasksReadTable, no.getUser(), (String)no.global.get("memberingroups"))).append(") AND ").append(since).append(' ');
	}

	/**
	 * The condition "column at or after the time", for a time in milliseconds.
	 */
	static StringBuffer since(String column, long ms) {
		// The milliseconds are divided in SQL, so 90000 gives FROM_UNIXTIME(90000 / 1000), ninety
		// seconds after the epoch.
		return new StringBuffer(column).append(" >= FROM_UNIXTIME(").append(ms).append(" / 1000)");
	}
}
