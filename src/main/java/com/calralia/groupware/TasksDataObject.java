/*
 * Holds one task while it is being edited, and TasksNewEdit fills it and writes it. The getters
 * return the live maps, so changes made through them reach what updateTask stores.
 */
package com.calralia.groupware;

import java.util.HashMap;

/**
 * A task being saved: its column values under keys "rs1.<table>.<column>" (and "notification"
 * for the saving user's alarm), and the selections of participants, read and write rights (maps
 * with "users" and "groups", see HTMLUserGroupSelect).
 */
public class TasksDataObject {

	/**
	 * Keys are full data keys such as "rs1.prg_tasks.field01". Values are Strings, since
	 * updateTask casts each column value to String.
	 */
	protected HashMap data = new HashMap();
	protected HashMap participants = new HashMap();
	protected HashMap read = new HashMap();
	protected HashMap write = new HashMap();

	public HashMap getParticipants() {
		return participants;
	}

	public HashMap getRead() {
		return read;
	}

	public HashMap getWrite() {
		return write;
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void updateData(String key, String value) {
		data.put(key, value);
	}

	public void removeData(String key) {
		data.remove(key);
	}
}
