/*
 * Keeps local task lists and tasks in step with the Google Tasks web service, using the shared
 * TasksApi client for every request and the Database singleton for local storage. connect
 * authenticates and then runs downloadLists, which matches the server's lists against the
 * account's local lists. The tasks of each list are fetched on a separate thread by
 * TaskListDownloader, which calls back into importTasks, and importTasks uses flattenTasks to
 * order them. saveTask sends one local task to the server as a create, patch or delete, and then
 * calls moveTask when the task is flagged as moved. The httpClient field is package-visible so
 * that the downloader can use the same client.
 */
package com.prilelia.desktop.network.tasks;

import app.content.UiUtils;
import com.prilelia.common.http.NotFoundException;
import com.prilelia.common.tasks.events.TaskSyncException;
import com.prilelia.desktop.foundation.BadRequestException;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.NotAuthorizedException;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleTasksManager;
import com.prilelia.desktop.network.TasksApi;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.tasks.PatchTask;
import com.prilelia.desktop.persistency.tasks.TaskListEntry2;
import com.prilelia.desktop.persistency.tasks.TaskLists.TaskList;
import com.prilelia.desktop.persistency.tasks.Tasks;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import unnamed.PrileLiaHelper;

public final class GoogleTasksService implements TasksService {
	/**
	 * Manager passed to each GTasksList that downloadLists creates for a list found only on the
	 * server.
	 */
	private GoogleTasksManager networkContext;
	
	/**
	 * The client used to communicate with Google.
	 */
	TasksApi httpClient = new TasksApi();

	public GoogleTasksService(GoogleTasksManager networkContext) {
		this.networkContext = networkContext;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#connect(app.content.UiUtils, com.prilelia.desktop.model.db.TasksAccount)
	 */
	@Override
	public List<TaskListEntry2> connect(UiUtils uiUtils, TasksAccount account) {
	    PrileLiaHelper.logInfo("PrileLiaTasks", "Connect");
		PrileLiaHelper.printInfo("Tasks connect token " + account.getName());
		
		// The first attempt uses false as the last argument; if downloading then throws any
		// exception, the catch authenticates again with true and retries once, and an exception
		// from the retry reaches the caller.
		this.httpClient.authenticate(account, uiUtils, false);
		
		try {
			return this.downloadLists(account);
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			
			this.httpClient.authenticate(account, uiUtils, true);
			
			return this.downloadLists(account);
		}
	}
	
	/**
	 * Downloads all task lists that are new or have changed since the last
	 * update.
	 * @param account
	 *            the account to use (for getting GTasksManager etc.)
	 * @return a List of the new or changed task lists
	 * @throws NotAuthorizedException
	 *             if the auth token is expired
	 */
	@Override
	public List<TaskListEntry2> downloadLists(TasksAccount account) {
		PrileLiaHelper.printInfo("getModifiedListsByDownloadingLists");
		// Collects the lists that are new, or whose updated stamp changed, so the caller can tell
		// which lists need their tasks downloaded.
		List<TaskListEntry2> changedLists = new ArrayList<TaskListEntry2>();
		
		// local lists; lists found on the server are removed from this copy
		List<GTasksList> oldSnapshot = new ArrayList<>(account.get_tasksManager().getTaskLists());
		
		List<TaskList> newModel = this.httpClient.retrieveTaskLists();
		
		// Each server list is matched by id against the local lists not yet matched. A match is
		// reported only when its stored updated stamp is null or differs, but it is renamed and
		// saved in every case. Example: stored "A" and server "A" gives no entry; stored "A" and
		// server "B" gives one.
		for (TaskList list : newModel) {
			boolean listOld = false;
			Iterator<GTasksList> it = oldSnapshot.iterator();
			while (it.hasNext()) {
				GTasksList oldList = it.next();
				if (list.id.equals(oldList.getIdentifier())) {
					// list changed on the server
					if (oldList.getUpdated() == null || !StringUtils.equals(oldList.getUpdated(), list.updated)) {
						changedLists.add(new TaskListEntry2(oldList, list.updated));
					}
					listOld = true;
					
					// rename it
					oldList.setName(list.title);
					Database.getInstance().save(oldList);
					
					// remove the list from the old model copy
					oldSnapshot.remove(oldList);
					// The break is required because the snapshot was just changed outside the
					// iterator; iterating further would throw ConcurrentModificationException.
					break;
				}
			}
			
			if (!listOld) {
				// create it
				GTasksList newList = new GTasksList(list.title, list.id,
						this.networkContext, account.getPk(), list.updated);
				// The colour index is the account's list count before addTaskList runs two lines
				// below.
				Utils.assignTaskListColor(newList, account.get_tasksManager().getTaskLists().size());
				
				Database.getInstance().save(newList);
				account.get_tasksManager().addTaskList(newList);
				
				// A list unknown locally is always reported, carrying the server's updated stamp.
				changedLists.add(new TaskListEntry2(newList, list.updated));
			}
		}
		
		// delete the remaining old lists
		Iterator<GTasksList> it = oldSnapshot.iterator();
		while (it.hasNext()) {
			GTasksList oldList = it.next();
			// Lists still in the snapshot were not found on the server. Only those with a
			// non-blank identifier are removed from the manager and the database, so lists without
			// an identifier survive this pass.
			if (!StringUtils.isBlank(oldList.getIdentifier())) {
				account.get_tasksManager().getTaskLists().remove(oldList);
				// delete from database
				Database.getInstance().deleteEntity(oldList);
			}
		}

		// delete orphaned tasks
        Database.getInstance().deleteWhere(
                "fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class, null);
		
		return changedLists;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#downloadTasksAsync(com.prilelia.desktop.model.db.GTasksList)
	 */
	@Override
    public Thread downloadTasksAsync(GTasksList taskList) {
        // The list is downloaded and imported off the calling thread; a caller that needs the
        // tasks loaded can join the returned thread.
        Thread thread = new Thread(new TaskListDownloader(this, taskList));
        thread.start();
        return thread;
    }

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#createList(java.lang.String)
	 */
	@Override
	public String createList(String name) {
		// Only the name is supplied, and the server-assigned id of the created list is returned
		// for the caller to store.
		return this.httpClient.createTaskList(new TaskList(name)).id;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#updateList(com.prilelia.desktop.model.db.GTasksList)
	 */
	@Override
	@SneakyThrows
	public boolean updateList(GTasksList list) {
		// Only the title and the server id are set on the body; the NON_NULL setting below leaves
		// all null fields out of the JSON.
		TaskList patchList = new TaskList(list.getName());
		patchList.id = list.getIdentifier();
		PrileLiaHelper.logInfo("PrileLiaTasks", "updateTasklist");
		ObjectMapper mapper = new ObjectMapper();
		mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		String json = mapper.writeValueAsString(patchList);
		JsonNode node = mapper.readTree(this.httpClient.patch(
				"https://www.googleapis.com/tasks/v1/users/@me/lists/" + patchList.id, json));
		// Unknown properties in the response are ignored when it is mapped onto TaskList. Request
		// or parsing errors escape unchecked through @SneakyThrows, so true is returned only after
		// a successful round trip.
		mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.readValue(node, TaskList.class);
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#deleteList(com.prilelia.desktop.model.db.GTasksList)
	 */
	@Override
	public boolean deleteList(GTasksList mlist) {
		// The list is addressed by its server identifier, and true is returned whenever the
		// request does not throw.
		this.httpClient.delete("https://www.googleapis.com/tasks/v1/users/@me/lists/" + mlist.getIdentifier());
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#saveTask(com.prilelia.desktop.model.db.GTasksTask, com.prilelia.desktop.model.db.GTasksList)
	 */
	@Override
	@SneakyThrows
	public boolean saveTask(GTasksTask task, GTasksList mlist) throws TaskSyncException, NotFoundException {
		Logger.getGlobal().info("Started save");
		if (task.getIdentifier() == null && task.isDeleted()) return true; // never reached Google: nothing to send
		
		GTasksTask parent = null;
		// A parentId of 0 means a root task; otherwise the parent is found by local pk in mlist
		// and used when building the create request.
		if (task.getParentId() != 0) {
			parent = mlist.getTaskWithPk(task.getParentId());
		}
		
		boolean added = false;
		Tasks.Task addedTask = null;
		
		// Three cases follow: with no identifier the task is created, with an identifier it is
		// patched, and with an identifier and the deleted flag it is deleted on the server.
		if (task.getIdentifier() == null) {
			String pk = task.getIntentPk();

			addedTask = this.httpClient.createTask(mlist.getIdentifier(), new Tasks.Task(task, parent));
			
			task.setIdentifier(addedTask.id);
			added = true;
			
			List<String> params = new ArrayList<String>();
			params.add(addedTask.id);
			params.add(String.valueOf(task.getPk()));
			// The new server id is written to the row by pk because saveTask does not save the
			// task object itself.
			Database.getInstance().execute("UPDATE GTasksTask SET identifier=? WHERE pk=?", params);
			
			pk = task.getIntentPk();
			
			pk = task.getIntentPk();
		} else if (!task.isDeleted()) {
			// The due date is read in GMT before being placed on the patch.
			Date duedate = task.getDueDateAsDate(LabeledPart.parseTimeZone("gmt"));
			
			PatchTask patchTask = new PatchTask();
			patchTask.id = task.getIdentifier();
			patchTask.title = task.getName();
			patchTask.notes = task.getNote();
			patchTask.setDueDate(duedate);
			patchTask.setCompletedFlag(task.isCompleted());
			
			PrileLiaHelper.logInfo("PrileLiaTasks", "updateTask patch");
			patchTask.notes = TasksApi.prepareNotes(patchTask.notes);
			ObjectMapper mapper = new ObjectMapper();
			// ALWAYS inclusion serialises null fields as well, so an empty due date or notes value
			// is sent as an explicit null rather than omitted, unlike updateList's NON_NULL body.
			mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
			String json = mapper.writeValueAsString(patchTask);
			JsonNode node = mapper.readTree(this.httpClient.patch("https://www.googleapis.com/tasks/v1/lists/"
					+ mlist.getIdentifier() + "/tasks/" + patchTask.id, json));
			mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
			// The task returned by the patch becomes addedTask, so the positioning step below also
			// runs after an update.
			addedTask = mapper.readValue(node, Tasks.Task.class);
		} else {
			// After a delete addedTask stays null, so the positioning step is skipped.
			this.httpClient.deleteTask(mlist.getIdentifier(), task.getIdentifier());
		}

		// set parent
		if (addedTask != null && !task.isDeleted()) {
			// A task created just now skips moveTask only when it is a root task with no
			// predecessor. Example: added, parentId 0, prevTaskPk 0 gives no move; the same task
			// with prevTaskPk 7 is moved. A moved task that was patched is always moved.
			if (task.isMoved() && !task.isDeleted() && (!added || task.getParentId() != 0 || task.getPrevTaskPk() != 0)) {
				boolean success = this.moveTask(task, mlist);
				
				if (success) {
					// The moved flag and the source list change only when moveTask reports
					// success; otherwise the task stays flagged as moved.
					task.clearMoved();
					task.setSourcelist(mlist.getIdentifier());
				}
			} else {
				// With no move needed, mlist is recorded as the source list only when it differs
				// from the stored value.
				if (task.getSourcelist() == null || !task.getSourcelist().equals(mlist.getIdentifier())) {
					task.setSourcelist(mlist.getIdentifier());
				}
			}
		}
		
		Logger.getGlobal().info("Finished save");
		return true;
	}
	
	/**
	 * Moves the task {@code task}.
	 * @param task the task which should be moved
	 * @param mlist the list where the task should be moved to
	 * @return {@code false} if the server returned no task, otherwise {@code true}
	 */
	@SneakyThrows
    private boolean moveTask(GTasksTask task, GTasksList mlist) {
		String previousId = null;
		// The predecessor is the nearest earlier task in mlist's local order that has the same
		// parentId, and its server id becomes the "previous" parameter. Example: for the order A
		// (root), B (child of A), C (root), moving C scans B, then A, and picks A.
		int index = mlist.indexOfTaskObjectWithPk(task.getPk());
		if (index > 0) {
			for (int i = index - 1; i >= 0; i--) {
				GTasksTask previousTask = mlist.get_tasks().get(i);
				if (previousTask.getParentId() == task.getParentId()) {
					previousId = previousTask.getIdentifier();
					// When the in-memory sibling has no identifier, the row is read again by pk
					// and its identifier is used if present.
					if (previousId == null) {
						previousTask = (GTasksTask)Database.getInstance().findByPk(previousTask.getPk(), GTasksTask.class);
						if (previousTask != null) {
							previousId = previousTask.getIdentifier();
						}
					}
					break;
				}
			}
		}
		
		String parent = null;
		// The parent's server id is resolved the same way: the in-memory identifier first, then
		// the database row.
		if (task.getParentId() > 0) {
			GTasksTask parentTask = mlist.getTaskWithPk(task.getParentId());
			// If the parent pk is not in mlist, nothing is sent and true is returned.
			if (parentTask == null) {
				PrileLiaHelper.logWarning("PrileLia", "Task parent not found!");
				return true;
			}
			
			parent = parentTask.getIdentifier();
			if (parent == null) {
				parentTask = (GTasksTask) Database.getInstance().findByPk(parentTask.getPk(), GTasksTask.class);
				if (parentTask != null) {
					parent = parentTask.getIdentifier();
				}
			}
		}
		
		// Different old and current list pks mean a move between lists. The task is created in
		// mlist without a parent, deleted from its old list, and then takes the new server id.
		if (task.getOldfkTasksList() != task.getFkTasksList()) {
			PrileLiaHelper.logInfo("PrileLia", "Move task to new list " + task.getName());
			
			// move to other list -> create in new list, delete in old list
			Tasks.Task newTask = new Tasks.Task(task, null);
			newTask.id = null;
			Tasks.Task addedTask = this.httpClient.createTask(mlist.getIdentifier(), newTask);
			GTasksList oldList = (GTasksList) Database.getInstance().findByPk(task.getOldfkTasksList(), GTasksList.class);
			// The old list's identifier is looked up by its pk; if that row no longer exists, the
			// task's recorded source list identifier is used.
			this.httpClient.deleteTask(oldList != null ? oldList.getIdentifier() : task.getSourcelist(), task.getIdentifier());
			
			task.setIdentifier(addedTask.id);
			
			// success
			return true;
		} else {
			PrileLiaHelper.logInfo("PrileLia", "Move task " + task.getName());
			
			try {
				PrileLiaHelper.logInfo("PrileLiaTasks", "moveTask");
				// A TreeMap keeps the parameter order fixed. A missing parent or predecessor is
				// left out instead of being sent empty.
				Map<String, String> params = new TreeMap<>();
				if (parent != null) {
					params.put("parent", parent);
				}
				if (previousId != null) {
					params.put("previous", previousId);
				}
				String response = this.httpClient.postWithParameters("https://www.googleapis.com/tasks/v1/lists/"
						+ mlist.getIdentifier() + "/tasks/" + task.getIdentifier() + "/move", params);
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(response);
				mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
				Tasks.Task moved = mapper.readValue(node, Tasks.Task.class);
				
				// Success means the response parsed into a non-null task.
				return moved != null;
			} catch (BadRequestException e) {
				e.printStackTrace();
				// return success on bad request
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#clearCompleted(java.util.List)
	 */
	@Override
	public boolean clearCompleted(List<GTasksList> taskLists) {
		// Each list is cleared with its own request. A TaskSyncException or NotFoundException on
		// one list is logged and the loop continues, so the method returns true even when some
		// lists failed.
		for (GTasksList taskList : taskLists) {
			String identifier = taskList.getIdentifier();
			PrileLiaHelper.logInfo("PrileLiaTasks", "clearCompleted");
			try {
				this.httpClient.post("https://www.googleapis.com/tasks/v1/lists/" + identifier + "/clear", "");
			} catch (TaskSyncException | NotFoundException e) {
				e.printStackTrace();
			}
			
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.network.tasks.TasksService#isAuthorized()
	 */
	@Override
	public boolean isAuthorized() {
		TasksApi client = this.httpClient;
		// The client counts as authorized only when it has an account whose OAuth2 expiry is set
		// and still in the future; a missing account or expiry counts as not authorized.
		return client.account != null && client.account.getOauth2expireson() != null
				&& new Date().before(client.account.getOauth2expireson());
	}

	/**
     * Flattens the hierarchical tasks structure into a list, each task followed by its children
     * ordered by position.
     * @param task the parent to flatten; if {@code null} the root tasks are flattened
     * @param l the target list
     * @param tasks the tasks to flatten
     */
    void flattenTasks(Tasks.Task task, List<Tasks.Task> l, List<Tasks.Task> tasks) {
    	// get all children
    	List<Tasks.Task> children = new ArrayList<Tasks.Task>();
    	// Children are matched on parent id, or on a null parent when task is null. Every task is
    	// scanned at each level, so the cost grows with the square of the task count.
    	for (Tasks.Task task2 : tasks) {
    		if ((task == null && task2.parent == null) || (task != null && StringUtils.equals(task.id, task2.parent))) {
    			children.add(task2);
    		}
    	}
    	
    	// Positions are compared as strings, with a null position treated as empty, so it sorts
    	// before any other position.
    	Collections.sort(children, (t1, t2) -> StringUtils.defaultString(t1.position).compareTo(StringUtils.defaultString(t2.position)));

    	// add
    	for (Tasks.Task child : children) {
	    	l.add(child);
	    	// The walk is depth-first, so each child is followed directly by its whole subtree.
	    	// Example: A with children A1 and A2, plus root B, gives A, A1, A2, B.
	    	this.flattenTasks(child, l, tasks);
	    }
	}

	/**
	 * Stores downloaded tasks in the task list: links parents and predecessors and
	 * removes empty tasks at the end of the list.
	 * @param taskList the task list to fill
	 * @param tasks the downloaded tasks
	 * @param connection the database connection of the running transaction
	 */
	@SneakyThrows
	void importTasks(GTasksList taskList, List<Tasks.Task> tasks, Connection connection) {
		// flatten task list
		List<Tasks.Task> l = new ArrayList<Tasks.Task>();
		// Flattening first gives the parent-before-child order that the predecessor pass below
		// depends on.
		this.flattenTasks(null, l, tasks);

		List<Integer> result = new ArrayList<Integer>();
		Map<String, GTasksTask> taskMap = new HashMap<>();

		// insert tasks
		for (Tasks.Task task : l) {
			// The first pass creates each GTasksTask through the transaction's connection and maps
			// it by server id, so the second pass can resolve parents in any order.
			GTasksTask gtTask = task.createGTasksTask(connection);
			taskList.addTask(gtTask);
			taskMap.put(gtTask.getIdentifier(), gtTask);
		}

		// add relations
		for (Tasks.Task task : l) {
			GTasksTask gtTask = taskMap.get(task.id);
			GTasksTask parentTask = taskMap.get(task.parent);
			// Parents are stored as local pks; a task whose parent is missing from the download
			// becomes a root task with 0.
			gtTask.setParentId(parentTask != null ? parentTask.getPk() : 0);
		}

		// iterate over items
		GTasksTask previous = null;
		// Each task's predecessor is the task before it in the list's full order, whatever its
		// parent, and the old predecessor starts equal to it. Example: the order A, A1, B gives
		// predecessors 0, A, A1.
		for (GTasksTask item : taskList.get_tasks()) {
			item.setPrevTaskPk(previous != null ? previous
					.getPk() : 0);
			item.setOldPrevTaskPk(item.getPrevTaskPk());
			Database.getInstance().save(item);
			previous = item;
		}

		// Trailing tasks with empty names are removed one at a time from the end, from both the
		// list and the database. An empty-named task followed by a named task is kept.
		while (taskList.get_tasks().size() > 0
				&& StringUtils
						.isEmpty(taskList
								.get_tasks()
								.get(taskList
										.get_tasks()
										.size() - 1)
								.getName())) {
			GTasksTask tempTask = taskList
					.get_tasks().remove(
							taskList.get_tasks()
									.size() - 1);
			Database.getInstance().deleteEntity(tempTask);
		}

		PrileLiaHelper.logInfo("PrileLia", "Tasks loaded: "
				+ taskList.get_tasks().size());
	}

}
