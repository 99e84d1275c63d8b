/*
 * Checks OXTask end to end against the database, directory and mail server of TestEnv, with the
 * tables emptied before each test. task builds a fresh OXTask for a login, and create saves a
 * titled task with user participants and returns its id. find loads one task by id for a login, or
 * gives null. ids collects the object_id of every row that getNext yields, after an optional
 * setSimpleQuery.
 */
package com.calralia.api;

import com.calralia.TestEnv;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OXTaskTest {

	static Connection con;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		con = TestEnv.connect();
	}

	@BeforeEach
	void clean() throws Exception {
		// Every test starts from empty task tables and restored module rights, so no ids or mail
		// counts carry over.
		TestEnv.clean(con);
	}

	static OXTask task(String user) {
		OXTask t = new OXTask();
		t.setUser(user);
		t.setPassword("secret");
		t.setConnection(con);
		t.reset();
		return t;
	}

	static String create(String user, String title, String... members) {
		OXTask t = task(user);
		t.set("title", title);
		// participants is a map holding a user set and a group set. Set.of rejects duplicates, so
		// passing the same member twice throws before anything is saved.
		HashMap p = new HashMap();
		p.put("user", new HashSet(Set.of(members)));
		p.put("group", new HashSet());
		t.set("participants", p);
		// A refused save fails the calling test here, so create only ever returns the id of a
		// saved task.
		assertTrue(t.save());
		return t.get("object_id").toString();
	}

	@Test
	void createAndReadBack() {
		OXTask t = task("alice");
		t.set("title", "Report");
		t.set("description", "Write it");
		t.set("start_date", new Date(1700000000000L));
		t.set("end_date", new Date(1700003600000L));
		HashMap p = new HashMap();
		p.put("user", new HashSet(Set.of("alice", "bob")));
		p.put("group", new HashSet());
		t.set("participants", p);
		// participants_confirm maps each login to its answer and must come back as the same map.
		t.set("participants_confirm", new HashMap(java.util.Map.of("alice", "accept", "bob", "decline")));
		t.set("alarm", "15");
		assertTrue(t.save());
		// getStatus()[0] holds the first status code, which is 200 after a successful save.
		assertEquals(200, t.getStatus()[0]);
		String id = t.get("object_id").toString();

		OXTask r = task("alice");
		r.setQueryOption("object_id", id);
		assertTrue(r.getNext());
		assertEquals("Report", r.get("title"));
		assertEquals("Write it", r.get("description"));
		// Dates come back as Date objects with the same millisecond value, so the database round
		// trip loses no precision.
		assertEquals(1700000000000L, ((Date)r.get("start_date")).getTime());
		assertEquals(1700003600000L, ((Date)r.get("end_date")).getTime());
		assertEquals("alice", r.get("owner"));
		assertEquals(java.util.Map.of("alice", "accept", "bob", "decline"), r.get("participants_confirm"));
		assertEquals(Set.of("alice", "bob"), ((HashMap)r.get("participants")).get("user"));
		assertEquals("15", r.get("alarm"));
		assertEquals("t", r.get("confirm"));
		// Only one row matches the id, so a second getNext returns false.
		assertFalse(r.getNext());
	}

	static OXTask find(String user, String id) {
		OXTask t = task(user);
		t.setQueryOption("object_id", id);
		return t.getNext() ? t : null;
	}

	@Test
	void queryNarrowsBySinceRightsAndField() throws Exception {
		String a = create("alice", "First", "bob");
		// The sleeps place since strictly between the creations of a and b, so the millisecond
		// timestamps cannot tie.
		Thread.sleep(20);
		Date since = new Date();
		Thread.sleep(20);
		String b = create("alice", "Second");
		OXTask t = task("alice");
		t.set("object_id", a);
		t.set("description", "changed");
		// This update gives a a change time after since, while its creation time stays before it.
		assertTrue(t.save());

		// -1 makes ids skip setSimpleQuery, so every task alice may read is listed.
		assertEquals(Set.of(a, b), ids(task("alice"), -1, null));
		// State 1 keeps only b, the task created after since.
		assertEquals(Set.of(b), ids(task("alice"), 1, since));
		// State 2 also takes a, because it was changed after since.
		assertEquals(Set.of(a, b), ids(task("alice"), 2, since));
		// bob sees a only as its participant; with new Date(0), state 0 lets every task through.
		assertEquals(Set.of(a), ids(task("bob"), 0, new Date(0)));
		// carol owns neither task, takes part in neither and has no right row, so she sees
		// nothing.
		assertEquals(Set.of(), ids(task("carol"), 0, new Date(0)));
		// a read right for carol's group
		TestEnv.sql(con, "INSERT INTO prg_tasks_read (rightsid, gid) VALUES (" + b + ", 'board')");
		// The row above uses b's object_id as its rightsid and gives the group board read access;
		// the test expects carol to reach b through it.
		assertEquals(Set.of(b), ids(task("carol"), 0, new Date(0)));

		t = task("alice");
		t.setQueryOption("title", "Second");
		assertEquals(Set.of(b), ids(t, -1, null));

		t = task("alice");
		// Only the listed fields are filled: alarm reads "0" although it was never set, and
		// description is absent altogether.
		t.setReturnedFields(new String[] {"title", "alarm", "object_id"});
		t.setQueryOption("object_id", a);
		assertTrue(t.getNext());
		assertEquals("First", t.get("title"));
		assertEquals("0", t.get("alarm"));
		assertFalse(t.contains("description"));
	}

	static Set ids(OXTask t, int state, Date since) {
		if (state >= 0) {
			t.setSimpleQuery(state, since);
		}
		Set ids = new HashSet();
		while (t.getNext()) {
			ids.add(t.get("object_id"));
		}
		return ids;
	}

	@Test
	void deleteRightMakesAUserWithTaskRightsOwner() {
		// Each pair is a delete_right value and the expected owner. bob takes over ownership,
		// while carol and the unknown login nobody leave alice as owner. The owner is looked up as
		// the expected login, so the task must also be readable to that login.
		for (String[] c : new String[][] {{"bob", "bob"}, {"carol", "alice"}, {"nobody", "alice"}}) {
			OXTask t = task("alice");
			t.set("title", "Owned");
			t.set("delete_right", c[0]);
			assertTrue(t.save());
			assertEquals(c[1], find(c[1], t.get("object_id").toString()).get("owner"));
		}
	}

	@Test
	void updateFollowsWriteRights() {
		String id = create("alice", "Plan", "bob");
		OXTask t = task("alice");
		t.set("object_id", id);
		t.set("title", "Plan B");
		assertTrue(t.save());
		assertEquals("Plan B", find("alice", id).get("title"));

		// bob takes part but may not write: only status, confirm and the actual values
		t = task("bob");
		t.set("object_id", id);
		t.set("title", "Mine");
		assertFalse(t.save());
		// A field the user may not write gives status 409, and the field is named both in the
		// description and by getStatusField.
		assertEquals(409, t.getStatus()[0]);
		assertEquals("No Permission (title)", t.getStatusDescription(0));
		assertEquals("title", t.getStatusField(0));
		t = task("bob");
		t.set("object_id", id);
		// status and confirm are among a participant's writeable fields, so this save passes.
		t.set("status", "done");
		t.set("confirm", "accept");
		assertTrue(t.save());
		OXTask r = find("alice", id);
		assertEquals("Plan B", r.get("title"));
		assertEquals("done", r.get("status"));
		// bob's confirm is stored in participants_confirm under his login.
		assertEquals("accept", ((HashMap)r.get("participants_confirm")).get("bob"));

		// carol is neither a participant nor holder of a right, so even a status change is refused
		// with 409.
		t = task("carol");
		t.set("object_id", id);
		t.set("status", "open");
		assertFalse(t.save());
		assertEquals(409, t.getStatus()[0]);

		t = task("alice");
		t.set("object_id", id);
		// A null title is refused with 409 even for the owner, and the stored title stays.
		t.set("title", null);
		assertFalse(t.save());
		assertEquals(409, t.getStatus()[0]);
		assertEquals("Plan B", find("alice", id).get("title"));
		t = task("alice");
		// Without object_id the save would create a task, and a new task without a title is
		// refused as well.
		t.set("description", "no title");
		assertFalse(t.save());
		assertEquals(409, t.getStatus()[0]);
	}

	@Test
	void deleteMailsMembersAndMovesTheTask() throws Exception {
		// alice is both owner and participant, so the task has two members, and two mails are
		// expected later.
		String id = create("alice", "Old", "alice", "bob");
		Date since = new Date(System.currentTimeMillis() - 1000);
		OXTask t = task("bob");
		t.set("object_id", id);
		// bob takes part but may not delete, which gives 403 and leaves the task in place.
		assertFalse(t.delete());
		assertEquals(403, t.getStatus()[0]);
		assertNotNull(find("alice", id));

		// The mail server keeps messages from earlier tests, so the count is taken relative to
		// this starting number.
		int before = TestEnv.mail.getReceivedMessages().length;
		t = find("alice", id);
		assertTrue(t.delete());
		assertEquals(200, t.getStatus()[0]);
		jakarta.mail.internet.MimeMessage[] m = TestEnv.mail.getReceivedMessages();
		// One mail goes to each member, alice and bob.
		assertEquals(before + 2, m.length);
		assertEquals("Task deleted: Old", m[before].getSubject());
		assertTrue(m[before].getContent().toString().contains("The task \"Old\" (number " + id + ")"));
		assertNull(find("alice", id));
		t = task("bob");
		// State 3 lists tasks deleted since the given time, so the task must show up there for
		// bob.
		t.setSimpleQuery(3, since);
		assertTrue(t.getNext());
		assertEquals(id, t.get("object_id"));
		// A deleted task keeps its participants.
		assertEquals(Set.of("alice", "bob"), ((HashMap)t.get("participants")).get("user"));
		// back from the deleted tasks to the live ones
		String live = create("alice", "New", "bob");
		// ids calls setSimpleQuery with state 0 on the same object, which switches it back to live
		// tasks, where only the new task appears.
		assertEquals(Set.of(live), ids(t, 0, new Date(0)));
	}

	@Test
	void deleteFailsWithoutMailServer() {
		String id = create("alice", "Kept", "bob");
		// With the mail server down, delete fails with 500 and the task stays. The finally block
		// restarts the server for the tests that follow.
		TestEnv.mail.stop();
		try {
			OXTask t = find("alice", id);
			assertFalse(t.delete());
			assertEquals(500, t.getStatus()[0]);
			assertNotNull(find("alice", id));
		} finally {
			TestEnv.mail.start();
		}
	}

	@Test
	void fieldsAndPermissionFollowRights() {
		String id = create("alice", "Secret", "bob");
		OXTask t = task("alice");
		t.set("object_id", id);
		assertTrue(t.getReadableFields().containsAll(Set.of("title", "participants", "alarm")));
		// rightsid is internal and never readable, and owner is never writeable, not even for the
		// owner.
		assertFalse(t.getReadableFields().contains("rightsid"));
		assertTrue(t.getWriteableFields().contains("title"));
		assertFalse(t.getWriteableFields().contains("owner"));
		assertTrue(t.hasPermission());
		t = task("bob");
		t.set("object_id", id);
		// A participant may write exactly these four fields, in this order.
		assertEquals(java.util.List.of("status", "confirm", "is_duration", "is_cost"), t.getWriteableFields());
		// a participant reads the task, until removed from it
		assertTrue(t.getReadableFields().containsAll(Set.of("title", "participants")));
		t = task("bob");
		t.setQueryOption("object_id", id);
		assertTrue(t.getNext());
		// Loading the task through getNext gives the same write rights as setting object_id.
		assertTrue(t.getWriteableFields().contains("status"));
		t = task("alice");
		t.set("object_id", id);
		// Saving empty user and group sets removes bob as a participant, after which he can read
		// nothing.
		t.set("participants", new HashMap(java.util.Map.of("user", new HashSet(), "group", new HashSet())));
		assertTrue(t.save());
		t = task("bob");
		t.set("object_id", id);
		assertTrue(t.getReadableFields().isEmpty());
		t = task("carol");
		t.set("object_id", id);
		assertTrue(t.getReadableFields().isEmpty());
		assertTrue(t.getWriteableFields().isEmpty());
		assertFalse(t.hasPermission());

		// A wrong password makes the login fail, so getNext finds no row.
		t = new OXTask();
		t.setUser("alice");
		t.setPassword("wrong");
		t.setConnection(con);
		t.reset();
		assertFalse(t.getNext());
	}
}
