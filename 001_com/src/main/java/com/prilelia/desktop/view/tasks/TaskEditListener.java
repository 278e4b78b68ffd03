/*
 * Callbacks through which a task editor reports refresh suppression, the list it edits, stopping,
 * and finishing with an entry.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.GTasksList;

public interface TaskEditListener {

    void isEditingSuppressRefresh(boolean value);

    void editingTaskForList(GTasksList taskList);

    void stoppedEditing();

    void finishedEditingWithTaskListEntry(TaskListEntry entry);

}
