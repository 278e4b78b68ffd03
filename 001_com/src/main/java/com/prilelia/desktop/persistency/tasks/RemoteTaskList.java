package com.prilelia.desktop.persistency.tasks;

/**
 * Represents a remote task list.
 *
 */
public final class RemoteTaskList {
	/**
	 * name
	 */
	public String name;
	
	/**
	 * URL
	 */
	public String href;
	
	/**
	 * last update timestamp
	 */
	public String updated;

}
