/*
 * Checks OXProject against a database seeded once for the whole class and never changed, since the
 * only save in these tests is refused. project builds a fresh OXProject for a login, and names
 * walks getNext, collecting the name of each row it yields.
 */
package com.calralia.api;

import com.calralia.TestEnv;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OXProjectTest {

	static Connection con;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		con = TestEnv.connect();
		TestEnv.clean(con);
		// Dates are set relative to now. Project 1 was created and changed two days ago, project 2
		// was created two days ago but changed now, and project 3 was created and changed now. The
		// setSimpleQuery checks rely on this split.
		TestEnv.sql(con, "INSERT INTO prg_projects (intfield01, intfield06, user_right, field01, creating_date, changing_date) VALUES "
				+ "(1, 1, 'alice', 'Own', NOW() - INTERVAL 2 DAY, NOW() - INTERVAL 2 DAY), (2, 2, 'carol', 'Staff', NOW() - INTERVAL 2 DAY, NOW()), "
				+ "(3, 3, 'carol', 'Board', NOW(), NOW())");
		// This is the only right row besides ownership: rightsid 2 becomes readable by the group
		// staff. It is how a login that does not own project 2 can still see it.
		TestEnv.sql(con, "INSERT INTO prg_projects_read (rightsid, gid) VALUES (2, 'staff')");
	}

	static OXProject project(String user) {
		OXProject p = new OXProject();
		p.setUser(user);
		p.setPassword("secret");
		p.setConnection(con);
		p.reset();
		return p;
	}

	static Set names(OXProject p) {
		Set names = new HashSet();
		while (p.getNext()) {
			names.add(p.get("name"));
		}
		return names;
	}

	@Test
	void queryWalksReadableProjects() {
		// alice owns only Own, so Staff must come through the staff right. carol owns Staff and
		// Board, so the group right adds nothing for her.
		assertEquals(Set.of("Own", "Staff"), names(project("alice")));
		assertEquals(Set.of("Staff", "Board"), names(project("carol")));
		OXProject p = project("carol");
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		// With since set to a day ago, state 1 keeps only Board, the one project created after
		// since.
		p.setSimpleQuery(1, yesterday);
		assertEquals(Set.of("Board"), names(p));
		// State 2 also takes Staff, created earlier but changed after since. Own changed two days
		// ago and matches neither state.
		p.setSimpleQuery(2, yesterday);
		assertEquals(Set.of("Staff", "Board"), names(p));
		// A condition on the name field leaves Staff alone among carol's changed projects.
		p.setQueryOption("name", "Staff");
		assertEquals(Set.of("Staff"), names(p));
		// a subset of fields, one of them without a column
		p = project("carol");
		// The query must still run and fill name when a requested field has no column.
		p.setReturnedFields(new String[] {"name", "participants", "object_id"});
		p.setQueryOption("object_id", "2");
		assertTrue(p.getNext());
		assertEquals("Staff", p.get("name"));
	}

	@Test
	void fieldsAndPermissionFollowRights() {
		// bob reaches project 2 only by reading and holds no write right. So no field is
		// writeable, hasPermission is false and save is refused.
		OXProject p = project("bob");
		p.setQueryOption("object_id", "2");
		assertTrue(p.getNext());
		assertTrue(p.getReadableFields().contains("name"));
		assertTrue(p.getWriteableFields().isEmpty());
		assertFalse(p.hasPermission());
		assertFalse(p.save());
		p = project("bob");
		// Setting object_id without calling getNext is enough for the rights check. bob has no
		// right on project 3, so no field is readable.
		p.set("object_id", "3");
		assertTrue(p.getReadableFields().isEmpty());
		p = project("alice");
		// As owner of project 1, alice may write its fields.
		p.set("object_id", "1");
		assertTrue(p.getWriteableFields().contains("name"));
		assertTrue(p.hasPermission());
	}
}
