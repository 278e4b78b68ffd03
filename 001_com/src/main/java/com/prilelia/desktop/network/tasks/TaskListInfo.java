package com.prilelia.desktop.network.tasks;

/**
 * A task list (VTODO calendar collection) found on a CalDAV server.
 */
public final class TaskListInfo {
	/** The href of the collection. */
	public String identifier;
	public String name;
	/** The sync token of the collection. */
	public String updated;
	public String ctag;

	public TaskListInfo(String identifier, String name, String updated, String ctag) {
		this.identifier = identifier;
		this.name = name;
		this.updated = updated;
		this.ctag = ctag;
	}
}
