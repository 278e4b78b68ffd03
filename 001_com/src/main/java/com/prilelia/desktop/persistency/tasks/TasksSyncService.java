package com.prilelia.desktop.persistency.tasks;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.collections.ObservableList;

import javax.annotation.Nullable;

/**
 * Service to sync tasks.
 *
 */
public interface TasksSyncService {
	/**
	 * Start sync
	 * 
	 * @param uiUtils UI utilities
	 * @param translations the translations
	 * @param timeZone the time zone
	 */
	void syncAll(final UiUtils uiUtils, ConvertTranslations translations, TimeZone timeZone);

	/**
	 * Gets tasks to be displayed.
	 * 
	 * @param date  date to get items for
	 * @param timeZone  the time zone
	 * @param dataManager the data manager
	 * @return list of tasks
	 */
	List<? extends TaskItem> getDisplayTasks(Date date, TimeZone timeZone, CalendarDataManager dataManager);
	
	/**
	 * Gets tasks for the given date.
	 * 
	 * @param date date
	 * @param timeZone time zone
	 * @return list of tasks
	 */
	List<? extends TaskItem> getTasksForDate(Date date, TimeZone timeZone, CalendarDataManager dataManager);
	
	/**
	 * Gets the task list with the given ID.
	 * 
	 * @param id id of the task list ({@link GTasksList}).
	 * @return task list or <code>null</code> 
	 */
	GTasksList findTaskList(int id);

	/**
	 * Finds the task corresponding to the given identifier
	 * 
	 * @param identifier identifier
	 * @return task or <code>null</code>
	 */
	GTasksTask findTaskByIdentifier(String identifier);
	
	/**
	 * Updates the given task list.
	 * @param taskList task list
	 */
	void updateTaskList(GTasksList taskList);

	/**
	 * Adds the task list to the whole service.
	 * 
	 * @param taskList the task list
	 */
	void addTaskList(GTasksList taskList);

	/**
	 * Deletes the task list.
	 * @param taskList the task list
	 */
	void deleteTaskList(GTasksList taskList);

    /**
     * Stores the task list.
     *
     * @param taskList the task list
     */
    void saveTaskList(GTasksList taskList);

    /**
	 * Refreshes all UI elements.
	 */
	void reload();
	
	/**
	 * Flushes pending changes.
	 */
	void flush();

	/**
	 * Synchronizes all task lists
	 * 
	 * @param uiUtils UI utilities
	 * @param translations the translations
	 * @param handler the event store
	 * @param taskListEntries2 list of {@link TaskListEntry2}s
	 * @param doFullSync true for full sync
	 * @param listener listener to be notified
	 * @param layoutContext the layout context
	 */
	void syncTaskLists(UiUtils uiUtils, ConvertTranslations translations,
			CalendarEventStore handler, List<TaskListEntry2> taskListEntries2,
			boolean doFullSync, @Nullable SyncListener listener, LayoutContext layoutContext)
			throws java.io.IOException, com.prilelia.desktop.model.SignInException,
			microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException,
			com.prilelia.desktop.persistency.toodledo.ToodledoException;

	/**
	 * Synchronizes the given task list
	 * 
	 * @param uiUtils UI utilities
	 * @param translations the translations
	 * @param taskList the task list ({@link TaskList}).
	 * @return <code>true</code> for sucess, <code>false</code>
	 * on failure
	 */
	boolean syncTaskList(UiUtils uiUtils, ConvertTranslations translations,
			com.prilelia.desktop.model.TaskList taskList);

	/**
	 * Moves the given task to the given task list.
	 * 
	 * @param gTasksTask task 
	 * @param destinationList destination task list
	 * 
	 */
	void moveTaskToList(GTasksTask gTasksTask, GTasksList destinationList);
	
	/**
	 * Rearranges all tasks in a list so that the subtasks of a task follow
	 * that task directly. 
	 * 
	 * @param gTasksTask  parent task
	 * @param gTasksTasks  list of all tasks
	 * 
	 */
	void arrangeSubtasks(GTasksTask gTasksTask, List<GTasksTask> gTasksTasks);
	
	/**
	 * Gets the currently available task lists.
	 * 
	 * @return observable list of task lists
	 */
	ObservableList<GTasksList> getTaskLists();
	
	/**
	 * Get all task lists for the current accounts.
	 * 
	 * @param uiUtils UI utilities
	 * @param translations the translations
	 * @return list of task lists
	 */
	List<TaskListEntry2> getTaskListEntries(UiUtils uiUtils, ConvertTranslations translations);

	/**
	 * Get all task lists for an account.
	 * 
	 * @param account the account
	 * @return list of task lists
	 */
	List<TaskListEntry2> getTaskListEntriesFor(TasksAccount account);

	/**
	 * Are we syncing right now?
	 * 
	 * @return {@code true} if yes, {@code false} if no
	 */
	boolean isSyncing();
}
