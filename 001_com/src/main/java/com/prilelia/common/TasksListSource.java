package com.prilelia.common;

import com.prilelia.desktop.model.db.GTasksList;

/**
 * Supplies task lists by id and notifies listeners when tasks change.
 */
public interface TasksListSource {
	GTasksList getTasksList(int listid);
	void reset();

	/** Tells the listeners that tasks were changed. */
	void tasksChanged();
}
