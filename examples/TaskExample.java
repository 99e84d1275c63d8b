/*
 * Walks through the task and project API on one JDBC connection built from the global settings. It
 * creates a task, prints it, renames it, deletes it and then lists the readable projects. Every
 * step begins with reset() on the same OXTask, so fields set for one step are not carried into the
 * next. The print() helper also resets and queries that same object, so it may only run after the
 * status of the preceding save or delete has been printed.
 */
import com.calralia.api.OXProject;
import com.calralia.api.OXTask;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A caller of the task and project API: as alice, creates a task with bob, reads it back, updates
 * it, deletes it (which mails the members) and lists the projects alice may read.
 */
public class TaskExample {

	public static void main(String[] args) throws Exception {
		Connection con = DriverManager.getConnection(GlobalConfig.getParameter("DB_URL"), GlobalConfig.getParameter("DB_USER"), GlobalConfig.getParameter("DB_PASSWORD"));
		OXTask task = new OXTask();
		task.setUser("alice");
		task.setPassword("secret");
		task.setConnection(con);
		task.reset();
		task.set("title", "Write the report");
		task.set("start_date", new Date());
		HashMap participants = new HashMap();
		// The participants value is a map of two sets, "user" and "group". The user set here holds
		// both login names, and the group set is left empty.
		participants.put("user", new HashSet(List.of("alice", "bob")));
		participants.put("group", new HashSet());
		task.set("participants", participants);
		// The confirmation map goes from a login to its answer, here only for the saving user.
		task.set("participants_confirm", new HashMap(Map.of("alice", "accept")));
		task.set("alarm", "30");
		// The first status code after save() is printed next to the boolean result.
		System.out.println("created: " + task.save() + ", status " + task.getStatus()[0] + ", object_id " + task.get("object_id"));
		// The id is kept as a String, because the update and delete steps set it as object_id and
		// print() queries by it.
		String id = task.get("object_id").toString();
		print(task, id);

		task.reset();
		task.set("object_id", id);
		task.set("title", "Write the final report");
		System.out.println("updated: " + task.save() + ", status " + task.getStatus()[0]);
		print(task, id);

		task.reset();
		task.set("object_id", id);
		// Only object_id is set before delete(), so the task is named by its id alone.
		System.out.println("deleted: " + task.delete() + ", status " + task.getStatus()[0]);
		// After a successful delete the query in print() finds no task and prints the "is gone"
		// line.
		print(task, id);

		OXProject project = new OXProject();
		project.setUser("alice");
		project.setPassword("secret");
		project.setConnection(con);
		project.reset();
		// Each time getNext() is true, get() returns that project's fields; the loop stops at the
		// first false.
		while (project.getNext()) {
			System.out.println("project " + project.get("object_id") + ": " + project.get("name") + ", owner " + project.get("owner"));
		}
		con.close();
	}

	static void print(OXTask task, String id) {
		task.reset();
		// The query is narrowed to one object_id. A false getNext() means the task can no longer
		// be read, as after the delete.
		task.setQueryOption("object_id", id);
		if (!task.getNext()) {
			System.out.println("task " + id + " is gone");
			return;
		}
		for (String name : new String[] {"title", "owner", "start_date", "participants", "participants_confirm", "alarm", "confirm"}) {
			System.out.println("  " + name + " = " + task.get(name));
		}
	}
}
