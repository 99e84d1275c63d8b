/*
 * Has no fields and only an empty constructor, so creating one has no effect.
 */
package com.calralia.tools;

/**
 * Folder helpers; OXTask.save only constructs one.
 */
public class FolderTools {

	public FolderTools() {
	}
}
