/*
 * Keeps one account's task lists and tasks in memory and syncs them with a remote tasks service
 * through apiClient. loadTaskLists fills the observable taskLists from the database, and later
 * edits are saved with needsUpload or modified flags. uploadChanges then pushes those flags to the
 * server under uploadLock, and loadAllTasks downloads each list. The per-date view in tasksByDate
 * is a lazy cache; the methods that change lists reset it to null so the next getTasksForDate
 * rebuilds it. Background uploads run on their own threads through SyncRunnable.
 */
package com.prilelia.desktop.network;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.common.http.NotFoundException;
import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.common.tasks.events.TaskChangeListener;
import com.prilelia.common.tasks.events.TaskSyncException;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ResultSupplier;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.GoogleTasksService;
import com.prilelia.desktop.network.tasks.TasksService;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.tasks.TaskListEntry2;
import com.prilelia.desktop.persistency.tasks.TasksSyncService;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.collections.ObservableList;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import java.io.IOException;

import unnamed.PrileLiaHelper;

public class GoogleTasksManager implements TasksSyncService {

	/**
	 * Observable list of the account's non-deleted lists, ordered by sortpos when loaded;
	 * loadTaskLists replaces its contents on the FX thread.
	 */
	public final ObservableList<GTasksList> taskLists = new ObservableListWrapper<GTasksList>(new ArrayList<GTasksList>());


	
	private boolean tasksChanged;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Cache of tasks grouped by due date; null means it must be rebuilt by getTasksForDate.
	 */
	public Map<Date, List<TaskItem>> tasksByDate = null;
	/**
	 * Incomplete recurring tasks, built together with tasksByDate and only valid while that cache
	 * is set.
	 */
	private List<GTasksTask> recurringTasks = null;
	
	protected TaskChangeListener updateListener;
	public boolean localOnly;
		
	public TasksAccount account;
	
	TasksService apiClient;
	
	/**
	 * Serialises uploadChanges, so background SyncRunnable threads and explicit syncs never upload
	 * at the same time.
	 */
	protected final Object uploadLock = new Object();
	
	
	/**
	 * Key under which tasks without a due date are grouped; getTasksForDate maps a null date to
	 * it.
	 */
	static final Date epochDate = new Date(1); // default date for tasks without a date

	/** Constructor.
	 * @param updateListener 
	 * @param localOnly true if we're operating in "local only" mode
	 * @param account 
	 */
	public GoogleTasksManager(TaskChangeListener updateListener, boolean localOnly, TasksAccount account) {
		this.updateListener=updateListener;
		this.localOnly = localOnly;
		this.account= account;
		// The lists are loaded before apiClient exists, so loadTaskLists must not use the API
		// client.
		loadTaskLists();
		
		this.apiClient = new GoogleTasksService(this);
	}
	
	private void loadTaskLists() {
		List<GTasksList> lists;
		synchronized (taskLists) {
			
			
			// Lists are selected first so each task can be attached to its list object in memory.
			lists = Database.getInstance().selectWhereArgs(GTasksList.class, "deleted='false' AND fkAccount=? ORDER BY sortpos ASC", account.getPk());
			for (GTasksList tlist: lists) {
				tlist.set_googleTasksManager(this);
			}
			
			// only tasks of lists that are not deleted are loaded
			List<GTasksTask> tasks =  Database.getInstance().selectWhereArgs(GTasksTask.class, "deleted='false' AND fkTasksList IN (SELECT pk FROM GTasksList WHERE deleted='false' AND fkAccount=?)",  account.getPk());
			
			// Each task is matched to its list by a linear search on pk, so the cost is tasks
			// times lists; tasks whose list is not among the loaded ones are dropped.
			for (GTasksTask task : tasks) {
				int fkTasksList = task.getFkTasksList();
				GTasksList fl = null;
				for (GTasksList l : lists) {
					if (l.getPk() == fkTasksList) {
						fl = l;
						break;
					}
				}
				if (fl != null && fl.getFkAccount() == account.getPk()) {
					fl.addTask(task);
				}
			}
			for (GTasksList tlist: lists) {
				// Tasks are added in database order, so the prev-pointer chain is applied
				// afterwards to restore the display order.
				tlist.orderTasksAccordingToPrevIds();
			}
		}
		// The observable list is changed on the FX thread, and the call blocks until that is done,
		// so callers see the new lists on return.
		DialogUtils.runAndWait((ResultSupplier<String>) ()-> {
			taskLists.setAll(lists);
			return "";
		});
		// Resets the date cache because the task objects were replaced.
		tasksByDate = null;
		
	}

	@Override
	public final GTasksList findTaskList(int localId) {
		for (GTasksList tlist: taskLists) {
			if (tlist.getPk() == localId) {
				return tlist;
			}
		}
		return null;
	}


	/**
	 * Downloads every list, or only those in taskListEntries when it is non-null, each on its own
	 * thread. Each thread starts before the previous one is joined, so at most two downloads
	 * overlap. For lists A, B, C: start A; start B and wait up to 30 s for A; start C and wait for
	 * B; then wait without limit for C.
	 */
	public void loadAllTasks(DateContext context, UiUtils uiUtils, ConvertTranslations translations, List<TaskListEntry2> taskListEntries,
			SyncListener uiListener) {
		
		Map<Integer, TaskListEntry2> taskListEntriesMap = null;
		if (taskListEntries != null) {
			taskListEntriesMap = new HashMap<Integer, TaskListEntry2>(taskListEntries.size());
			for (TaskListEntry2 tle : taskListEntries) {
				taskListEntriesMap.put(tle.taskList.getPk(), tle);
			}
		}
		
		// Iterates over a copy, because taskLists may be replaced on the FX thread during the
		// download.
		List<GTasksList> responseLocalLists = new ArrayList<GTasksList>(taskLists);
		
		if (responseLocalLists.size() > 0) {

			Thread lastThread = null;

			for (GTasksList gTasksList : responseLocalLists) {
				
				PrileLiaHelper.printInfo("Tasks: loading list " + gTasksList.getName() + " started");
				
				// Lists not in the given entries are skipped, though the start message is already
				// logged for them.
				if (taskListEntriesMap != null && !taskListEntriesMap.keySet().contains(gTasksList.getPk())) {
					continue;
				}
				
				if (uiListener != null) {
					uiListener.syncProgress(gTasksList);
				}
				
				TaskListEntry2 taskListEntry = taskListEntriesMap != null ? taskListEntriesMap.get(gTasksList.getPk()) : null;
				
				{
					Thread previousThread = null;
					previousThread = lastThread;
					Thread currentThread = apiClient.downloadTasksAsync(gTasksList);
					lastThread = currentThread;
					try {
						if (previousThread != null) {
							previousThread.join(1000*30); // only wait a maximum time
						}

						if (taskListEntry != null) {
							// The list's updated field takes the display name from the server
							// entry and is saved right away.
							gTasksList.setUpdated(taskListEntry.displayName);
							Database.getInstance().save(gTasksList);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// wait for the last thread to finish
			try {
				if (lastThread != null) {
					lastThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		PrileLiaHelper.printInfo("Tasks: loading lists finished");
		PrileLiaHelper.logInfo("PrileLia", "loadAllTasks finished loading lists");
		tasksByDate = null;

		// When enabled (the default), completed recurring tasks are advanced to their next
		// occurrence and then uploaded in the background.
		if (PropertyUtils.getBooleanPropertyOrDefault("tasksrecafterdownload", true)) {
			// complete all recurring tasks that were completed, then upload the changes
			forEachTask(new RecurringTaskCompleter(this, context));
			syncAll(uiUtils, translations, context.getTimeZone());
		}
		
		PrileLiaHelper.logInfo("PrileLia", "loadAllTasks finished");
	}


	@Override
	public final ObservableList<GTasksList> getTaskLists() {
		return taskLists;
	}


	@Override
	public final void reload() {
		loadTaskLists();
	}
	
	@Override
	public final void saveTaskList(GTasksList taskList) {
		GTasksList tlist = (GTasksList)taskList;
		// reload the tasks of the list from the database
		List<GTasksTask> tasks = Database.getInstance().selectWhereArgs(GTasksTask.class, "deleted='false' AND fkTasksList=?", tlist.getPk());
		synchronized (taskList.get_tasks()) {
			tlist.get_tasks().clear();
			tlist.get_tasks().addAll(tasks);
			tlist.orderTasksAccordingToPrevIds();
		}
		tasksByDate = null;
	}

	
	
	/**
	 * Uploads all changes.
	 * @param uiUtils
	 * @param translations
	 * @param account
	 * @param force 
	 * @param zone 
	 */
	public void uploadChanges(UiUtils uiUtils, ConvertTranslations translations, TasksAccount account, boolean force, TimeZone zone) {
		
		 // The whole upload runs under uploadLock, so a second caller waits instead of uploading
		 // the same tasks twice.
		 synchronized(uploadLock) {
		
		// With force set, the Wi-Fi-only setting is ignored.
		if (!force && PropertyUtils.getBooleanPropertyOrDefault("synconlywifi", false)) {
			// network check for the Wi-Fi-only setting
			if (!OkHttpHelper.isEnabled()) return;
		}
		
		PrileLiaHelper.printInfo("Tasks: upload lists started");
		
			// Lists are synced before tasks, so new lists exist on the server; if the list sync is
			// still pending, nothing else is uploaded.
			TaskListSyncer taskList = new TaskListSyncer(this, uiUtils, translations, account).syncTaskLists();
			if (taskList.pending) return;
		boolean anyChangesAtAll = taskList.changed; 
			boolean userRequestAlreadyShown = taskList.accountRequested;
		

		List<GTasksTask> modifiedTasks = new ArrayList<GTasksTask>();
		// Flagged tasks come from the in-memory lists, and deleted ones from the database, because
		// deleted tasks are no longer held in memory.
		forEachTaskOfAccount(account, new NeedsUploadCollector(this, modifiedTasks));
		
		PrileLiaHelper.logInfo("PrileLiaTest", "modified tasks: "  + modifiedTasks.size());
		
		List<GTasksTask> deletedTasks = Database.getInstance().selectWhereArgs(GTasksTask.class, "deleted='true' AND needsUpload='true' AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", account.getPk());
		modifiedTasks.addAll(deletedTasks);
		
		
		anyChangesAtAll |= !modifiedTasks.isEmpty();
		
		// Upload tasks
		{
			
			PrileLiaHelper.printInfo("Tasks: upload changed tasks started");
			
			List<TaskUpdate> taskUpdates = new ArrayList<TaskUpdate>();
			for (GTasksTask modifiedTask : modifiedTasks) {
				// Each task is tried up to three times. Its last-modified value is noted before
				// sending, and the flag is cleared only if the stored value still matches
				// afterwards. A task edited while its upload was in flight is sent again; after
				// three such edits the flag stays set.
				for (int i = 0; i < 3; i++) { // 3 times to update each task
					String lmod = modifiedTask.getLastmodified();
					try {
						// connection requested?
						if (!userRequestAlreadyShown && !apiClient.isAuthorized()) {
							PrileLiaHelper.printInfo("Tasks: connect");
							
							// The user is asked to connect at most once per upload; if that fails,
							// the method returns and the remaining tasks stay flagged.
							connectAccount(uiUtils, translations, account);
							userRequestAlreadyShown = true;
							
							if (!apiClient.isAuthorized()) {
								return;
							}
						}
						
						GTasksList taskListForTask = findTaskList(modifiedTask.getFkTasksList());
						if (taskListForTask != null) {
							PrileLiaHelper.printInfo("Tasks: upload: " + modifiedTask.getName());
							
							apiClient.saveTask(modifiedTask, taskListForTask);
							taskUpdates.add(new TaskUpdate(TaskUpdate.Type.MODIFY, modifiedTask, modifiedTask.getDueDateAsDate(zone)));
						}
					
					} catch (TaskSyncException e) {
						e.printStackTrace();
						// A NotFoundException instead falls through to the check below, so the
						// flag can still be cleared.
						break; // keep needsUpload set, so the task is sent on the next sync
					} catch (NotFoundException e) {
						e.printStackTrace();
					}
					GTasksTask reloadedTask = Database.getInstance().findByPk(modifiedTask.getPk(), GTasksTask.class);

					if (reloadedTask != null && StringUtils.equals(reloadedTask.getLastmodified(), lmod)) {
						// not modified in the meantime
						modifiedTask.setNeedsUpload(false);
						Database.getInstance().save(modifiedTask);
						break; // only try again, if the last modified date doesn't match
					} // else try again
				
				}
			}
			
		
		PrileLiaHelper.printInfo("Tasks: deleting task lists started");
		
		// Delete lists
		{

			// Removes lists the user deleted locally: remotely if they have a server identifier,
			// then always locally together with their tasks, even when the remote call fails.
			synchronized (this) {
				
				List<GTasksList> deletedLists = Database.getInstance().selectWhereArgs(GTasksList.class, "deleted='true' AND fkAccount=?", account.getPk());
				anyChangesAtAll |= !deletedLists.isEmpty();
				
				for (GTasksList deletedList1 : deletedLists) {

   					try {
	
						// connection requested?
						if (!userRequestAlreadyShown && !apiClient.isAuthorized()) {
							connectAccount(uiUtils, translations, account);
							userRequestAlreadyShown = true;
							if (!apiClient.isAuthorized()) {
								return;
							}
						}
					
						if (deletedList1.getIdentifier() != null) {
							apiClient.deleteList(deletedList1);
						}
						
	       				Database.getInstance().deleteEntity(deletedList1);
	       				Database.getInstance().deleteWhere("fkTasksList="+deletedList1.getPk(), GTasksTask.class, null); // also delete the tasks of the list
	       				
					} catch (IOException e) {
						e.printStackTrace();
	       				Database.getInstance().deleteEntity(deletedList1);
	       				Database.getInstance().deleteWhere("fkTasksList="+deletedList1.getPk(), GTasksTask.class, null); // also delete the tasks of the list
   					} catch (RuntimeException e) {
						e.printStackTrace();
	       				Database.getInstance().deleteEntity(deletedList1);
	       				Database.getInstance().deleteWhere("fkTasksList="+deletedList1.getPk(), GTasksTask.class, null); // also delete the tasks of the list
   					}
					taskUpdates.add(new TaskUpdate(TaskUpdate.Type.DELETE, deletedList1));
				}
			}
		}
		
		PrileLiaHelper.printInfo("Tasks: upload finished");
		
		// Listeners are only told when a list, task or list deletion was processed.
		if (anyChangesAtAll) {


			
			// Each affected list is reloaded from the database; an update that overrides the list
			// triggers a single reload of all lists instead.
			for (TaskUpdate taskUpdate : taskUpdates) {
				saveTaskList((GTasksList) taskUpdate.getTaskList(updateListener));
				if (taskUpdate.hasTaskListOverride()) {
					// reload all task lists, but only once
					reload();
					break;
				}
			}
			

			// The listener is called on the FX thread with every update collected in this run.
			DialogUtils.runOnFxThread(() -> {
				updateListener.onTasksUpdated(taskUpdates.toArray(new TaskUpdate[taskUpdates.size()]));
			});
		}	
		}
	}	
	}

	/**
	 * Connecting resets the listener and the date cache, since the available tasks may change.
	 */
	public void connectAccount(UiUtils uiUtils, ConvertTranslations translations, TasksAccount account) {
		apiClient.connect(uiUtils, account);
		updateListener.onReset();
		tasksByDate = null;
	}
	
	/**
	 * Walks copies of taskLists and of each task list, so the processor may add or remove tasks
	 * without breaking the loop.
	 */
	public final void forEachTask(TaskProcessor2 processor) {
		List<GTasksList> lists = new ArrayList<GTasksList>(taskLists);
		for (GTasksList list : lists) {
			List<GTasksTask> tasks = new ArrayList<GTasksTask>(list.get_tasks());
			for (GTasksTask task : tasks) {

				processor.process(task);
			}
		}
	}

	/**
	 * Like forEachTask, but only for lists of the given account, and each task list is copied
	 * while holding its lock.
	 */
	public final void forEachTaskOfAccount(TasksAccount account, TaskProcessor2 processor) {
		List<GTasksList> lists = new ArrayList<GTasksList>(taskLists);
		for (GTasksList list : lists) {
			if (list.getFkAccount() == account.getPk()) {
				List<GTasksTask> tasks;
				synchronized(list.get_tasks()) {
					tasks = new ArrayList<GTasksTask>(list.get_tasks());
				}
				// process the copy outside the lock
				for (GTasksTask task : tasks) {


					processor.process(task);
				}
			}
			
		}
	}
	
	

	/**
	 * Deletion is deferred: the list is flagged deleted and modified in the database and hidden at
	 * once, while uploadChanges removes it from the server and the database.
	 */
	@Override
	public final void deleteTaskList(GTasksList taskList) {
		taskList.setDeleted(true);
		taskList.setModified(true);
		Database.getInstance().save(taskList);
		taskLists.remove(taskList);
	}




	@Override
	public void syncAll(UiUtils uiUtils, ConvertTranslations translations, TimeZone zone) {
		if (PropertyUtils.getBooleanPropertyOrDefault("uploadimmediately", true)) {
			Thread thread = new Thread(new SyncRunnable(this, uiUtils, translations, zone));
			thread.start();
		}
		
	}



	@Override
	public final List<? extends TaskItem> getTasksForDate(Date date, TimeZone zone, CalendarDataManager calendarDataManager) {

		// A null date selects the tasks without a due date.
		Date day = date != null ? date : epochDate;
		
		// Reads the field once into a local variable, so a concurrent reset to null cannot affect
		// this call.
		Map<Date, List<TaskItem>> tbd = tasksByDate;
		if (tbd == null) {
			tbd = new HashMap<Date, List<TaskItem>>();
			forEachTask(new TaskDueDateGrouper(this, zone, tbd));
			List<GTasksTask> recTasks = new ArrayList<GTasksTask>();
			forEachTask(task->{
				if (!task.isCompleted() && task.isRecurring()) {
					recTasks.add(task);
				}
			});
			tasksByDate = tbd;
			recurringTasks  = recTasks;
		}
		
		List<TaskItem> list = tbd.get(day);
		if (list == null) {
			list = new ArrayList<TaskItem>();
		}
		
		// With the tasksrecfuture setting, recurring tasks due before the given day are added when
		// their recurrence has an occurrence on that day. The list is copied first so the cached
		// list is not extended.
		if (PropertyUtils.getBooleanPropertyOrDefault("tasksrecfuture", false) && recurringTasks.size() > 0) {
			list = new ArrayList<>(list);
			Date dueDate = day;
			List<TaskItem> results = list;
			for (GTasksTask rt : recurringTasks) {
				Date taskDueDate = rt.getDueDateAsDate(zone);
				if (taskDueDate != null && dueDate.after(taskDueDate)
						&& calendarDataManager.hasOccurrenceOn(dueDate, taskDueDate, rt.parseIntoRecurrenceFromNotes(calendarDataManager))) {
					results.add(rt);
				}
			}
		}

		return list;
	}

	@Override
	public void moveTaskToList(GTasksTask task, GTasksList taskList)
	{

		// The identifier is taken from the database if the object lacks one, so a moved task is
		// not later uploaded as a new task.
		task.setFkTasksList(taskList.getPk(), taskList);
		copyIdentifierFromDb(task);
		Database.getInstance().save(task);
		tasksChanged = true;
		
		// Un-complete the completed parents of a task that is not completed
		if (!task.isCompleted()) {
			int parentId = task.getParentId();
			int maxLevel = 20;
			while (maxLevel-- > 0 && parentId > 0) {
				GTasksTask parentTask = taskList.getTaskWithPk(parentId);
				if (parentTask.isCompleted()) {
					parentTask.setCompleted(false);
					parentTask.setNeedsUpload(true);
					Database.getInstance().save(parentTask);
					parentId = parentTask.getParentId();
				} else {
					break;
				}
			}
		}
			
		// Complete the children of a completed task
		if (task.isCompleted()) {
			
			List<GTasksTask> childTasks = taskList.getArrayWithChildrenOf(task);
			for (GTasksTask tempTask : childTasks) {
				if (!tempTask.isCompleted()) {
					tempTask.setCompleted(true);
					tempTask.setNeedsUpload(true);
					Database.getInstance().save(tempTask);
				}

			}
		}
	}





	/**
	 * Only for the GOOGLE_TASKS_NEW account type, this places the task after the last of the
	 * subtasks; subtasks must not be empty. The old prev pointer is set to the same value so the
	 * move is not seen as a change.
	 */
	@Override
	public void arrangeSubtasks(GTasksTask task, List<GTasksTask> subtasks) {
		if (account.getAccountType() == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW) {
			task.setPrevTaskPk(subtasks.get(subtasks.size()-1).getPk());
			task.setOldPrevTaskPk(task.getPrevTaskPk());
		}
	}

	@Override
	public final List<TaskListEntry2> getTaskListEntriesFor(TasksAccount account) {
		// Upload local taskLists; reload taskLists;
		try {
			// Pending list changes are pushed first so the downloaded entries include them;
			// failures are only logged and the download still runs.
			new TaskListSyncer(this, new UiUtils<>(), new ConvertTranslations(), account).syncTaskLists();
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		}
		return apiClient.downloadLists(account);
	}
	
	/**
	 * Fills a missing identifier from the stored row with the same pk; an existing identifier is
	 * never overwritten, and unsaved tasks (pk 0 or less) are skipped.
	 */
	protected void copyIdentifierFromDb(GTasksTask t) {
		if (t.getPk() > 0) {
			// recover the identifier from the database, if it is missing
			List<GTasksTask> existing = Database.getInstance().selectWhere(GTasksTask.class, "pk="+t.getPk(), null);
			if (existing.size()>0) {
				GTasksTask tdb = existing.get(0);
				if (tdb.getIdentifier()!=null && t.getIdentifier()==null) {
					t.setIdentifier(tdb.getIdentifier());
				}
			}
		}
	}

	/**
	 * Rebuilds the prev pointers from the in-memory order of each list: for tasks with pks 7, 3, 9
	 * they become 0, 7, 3. Only tasks whose list or prev pointer changed are saved and flagged for
	 * upload.
	 */
	@Override
	public final void flush() {

		for (GTasksList tlist : taskLists) {
			int prevTaskPk = 0;
			synchronized (tlist.get_tasks()) {
				for (GTasksTask task: tlist.get_tasks()) {
				
					if (task.getFkTasksList() != tlist.getPk() || task.getPrevTaskPk() != prevTaskPk) {
						task.setFkTasksList(tlist.getPk(), tlist);
						task.setPrevTaskPk(prevTaskPk);
						task.setNeedsUpload(true);
						Database.getInstance().save(task);
					}
					prevTaskPk = task.getPk();
				}
			}
		}
		
	}


	/** Removes the completed tasks of the given list (or of all lists, if null). */
	@Override
	public boolean syncTaskList(UiUtils uiUtils, ConvertTranslations translations, TaskList taskList) {
		PrileLiaHelper.logInfo("PrileLia", "Clear completed");
		boolean operationWasSuccessful = false;
		try {
			// LOCAL accounts need no connection, and the server call is skipped for them, which
			// counts as success.
			boolean networkRequired = account.getAccountType() != TasksAccount.TasksAccountType.LOCAL;
			if (!apiClient.isAuthorized() && networkRequired) {
				connectAccount(uiUtils, translations, account);
			}

			
			// A null taskList means all lists of the account.
			List<GTasksList> taskLists1 = taskList == null ? taskLists : AccountCleanupUtils.INSTANCE.singletonOf((GTasksList) taskList);
				
			if (!apiClient.isAuthorized() && networkRequired) {
				PrileLiaHelper.logInfo("PrileLia", "Clear completed: not connected");
			} else {

   				operationWasSuccessful = !networkRequired || apiClient.clearCompleted(taskLists1);
				
					// Completed tasks are removed from memory and the database even if the server
					// call returned false.
					for (GTasksList localList : taskLists1) {
						for (Iterator<GTasksTask> iter = localList.get_tasks().iterator(); iter.hasNext(); ) {
							GTasksTask task = iter.next();
							if (task.isCompleted()) {
								iter.remove();
								Database.getInstance().deleteEntity(task);
							}
						}
					}
					
					// The removed tasks leave gaps in the prev chains, so flush relinks the rest
					// before reloading.
					flush();
				
				reload(); // don't show completed tasks
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		PrileLiaHelper.logInfo("PrileLia", "Clear completed result="+operationWasSuccessful);
		
		return operationWasSuccessful;
	}

	/**
	 * Builds a new list on every call with TaskDueBeforeFilter; unlike getTasksForDate, nothing is
	 * cached.
	 */
	@Override
	public final List<TaskItem> getDisplayTasks(Date date, TimeZone zone, CalendarDataManager dataManager) {
		List<TaskItem> list = new ArrayList<TaskItem>();
		forEachTask(new TaskDueBeforeFilter(this, zone, date, list));
		return list;
	}


	@Override
	public final void addTaskList(GTasksList taskList2) {
		taskList2.set_googleTasksManager(this);
		taskLists.add(taskList2);
		updateListener.onReset();
	}


	/**
	 * Only the modified flag is set; nothing is sent to the server here.
	 */
	@Override
	public final void updateTaskList(GTasksList taskList) {
		taskList.setModified(true);
		Database.getInstance().save(taskList);
	}

	@Override
	public final GTasksTask findTaskByIdentifier(String identifier) {
		// Blank identifiers never match; otherwise the first match in list and task order wins.
		if (StringUtils.isBlank(identifier))
		{
			return null;
		}

		List<GTasksTask> tasks = new ArrayList<GTasksTask>();
		
		forEachTask(new TaskIdentifierFilter(this, identifier, tasks));
		
		if (tasks.size() > 0) {
			return tasks.get(0);
		}
		
		return null;
	}





	@Override
	public List<TaskListEntry2> getTaskListEntries(UiUtils uiUtils, ConvertTranslations translations) {

		return apiClient.connect(uiUtils, account);
		
	}


	/**
	 * Reports whether the API client is authorised, not whether a sync is running.
	 */
	@Override
	public final boolean isSyncing() {
		return apiClient.isAuthorized();
	}

	@Override
	public void syncTaskLists(final UiUtils uiUtils, final ConvertTranslations translations, CalendarEventStore eventStore, final List<TaskListEntry2> taskListEntries,
			boolean force, final @Nullable SyncListener uiListener, LayoutContext layoutContext) {
		// Local changes are uploaded before lists are downloaded, and the finally block reports
		// the end of the sync to uiListener even when either step throws.
		if (!force && PropertyUtils.getBooleanPropertyOrDefault("synconlywifi", false)) {
			// network check for the Wi-Fi-only setting
			if (!OkHttpHelper.isEnabled()) return;
		}
		
			// Google Tasks
			try {
				{
				if (uiListener != null) {
					uiListener.syncProgressMsg(layoutContext.bundle.getString("synctasks") + ": " + layoutContext.bundle.getString("uploadingchanges"));
				}
				uploadChanges(uiUtils, translations, account, force, eventStore.getTimeZone());
				} 
				{
				loadAllTasks(eventStore, uiUtils, translations, taskListEntries, uiListener);
				}
				
			} finally {
				// ensure syncFinished() is called even if an exception or error is thrown
				if (uiListener != null) {
					uiListener.syncFinished(true, "", false, null, false, null);
				}
			}
			
	}




	public final TaskChangeListener getUpdateListener() {
		return updateListener;
	}


	public final TasksAccount getAccount() {
		return account;
	}

}
