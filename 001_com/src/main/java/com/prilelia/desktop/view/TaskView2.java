package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.GTasksTask;

/**
 * A view showing a single task, e.g. the source of a task drag.
 */
public interface TaskView2 {

	GTasksTask getTask();
}
