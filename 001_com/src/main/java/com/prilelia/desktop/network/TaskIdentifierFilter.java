/*
 * Acts as a TaskProcessor2 that appends each walked task whose identifier matches to the caller's
 * list.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.db.GTasksTask;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Collects the tasks with the given identifier.
 */
final class TaskIdentifierFilter implements TaskProcessor2 {
	private final GoogleTasksManager manager;
	private final String identifier;
	private final List<GTasksTask> found;

	TaskIdentifierFilter(GoogleTasksManager manager, String identifier, List<GTasksTask> found) {
		this.manager = manager;
		this.identifier = identifier;
		this.found = found;
	}

	@Override
	public final void process(GTasksTask task) {
		// StringUtils.equals is null-safe, so a null identifier matches tasks whose identifier is
		// also null.
		if (StringUtils.equals(identifier, task.getIdentifier())) {
			found.add(task);
		}
	}
}
