/*
 * Builds WHERE clauses for the projects the user may read, combined with a creation or change
 * time. The time condition comes from TasksSQL.since. The read check comes from RightsHandle,
 * using the group list that init() stored in global.
 */
package com.calralia.groupware;

import com.calralia.tools.RightsHandle;

/**
 * WHERE texts for the projects the user may read: as owner or through a read right of the user
 * or one of the user's groups. Each ends with a space, as in TasksSQL.
 */
public class ProjectsSQL {

	protected nasObjectWrapper no;

	public ProjectsSQL(nasObjectWrapper no) {
		this.no = no;
	}

	public StringBuffer getProjectsAsOfCreatingDate(long ms) {
		return getWhere(TasksSQL.since("creating_date", ms));
	}

	public StringBuffer getProjectsAsOfChangingDate(long ms) {
		return getWhere(TasksSQL.since("changing_date", ms));
	}

	protected StringBuffer getWhere(StringBuffer since) {
		// Apostrophes in the user name are doubled for the SQL literal, so "a'b" becomes "a''b".
		// RightsHandle gets the name unchanged.
		return new StringBuffer("WHERE (user_right = '").append(no.getUser().replace("'", "''")).append("' OR ").append(RightsHandle.readCondition("prg_projects_read", no.getUser(), (String)no.global.get("memberingroups"))).append(") AND ").append(since).append(' ');
	}
}
