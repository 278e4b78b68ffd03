package com.prilelia.desktop.persistency.tasks;

import com.prilelia.common.formatting.ListSyncCallback;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.network.tasks.TaskListInfo;
import com.prilelia.desktop.persistency.Database;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Syncs the local task lists with the task lists found on the server.
 *
 */
final class TaskListSyncCallback implements ListSyncCallback {
	private CalDavTaskSync owner;
	private List taskLists;

	TaskListSyncCallback(CalDavTaskSync owner, List taskLists) {
		this.owner = owner;
		this.taskLists = taskLists;

	}
	
	/**
	 * Matches a {@link GTasksList} with a {@link TaskListInfo}. Compared list IDs.
	 * 
	 * @see com.prilelia.common.formatting.ListSyncCallback#matches(java.lang.Object, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final boolean matches(Object a, Object b) {
		final TaskListInfo taskListInfo = (TaskListInfo)a;
		final GTasksList gTasksList = (GTasksList)b;
		
		// Two null identifiers also count as a match.
		return StringUtils.equals(taskListInfo.identifier, gTasksList.getIdentifier());
	}

	/**
	 * Task list has been removed on the server. Remove it locally, too. 
	 * 
	 * @see com.prilelia.common.formatting.ListSyncCallback#onRemoved(java.lang.Object)
	 */
	@Override
	public final void onRemoved(Object a) {
		final GTasksList gTasksList = (GTasksList)a;
		// Only the owner's collection and the database lose the list; this.taskLists is not
		// touched.
		owner.taskLists.remove(gTasksList);
		Database.getInstance().deleteEntity(gTasksList);
	}

	/**
	 * Task list existed locally, but its name, update timestamp or ctag has changed on the server. 
	 * 
	 * @see com.prilelia.common.formatting.ListSyncCallback#onUpdated(java.lang.Object, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void onUpdated(Object a, Object b) {
		final TaskListInfo taskListInfo = (TaskListInfo)a;
		final GTasksList gTasksList = (GTasksList)b;

		// only save on change
		if (!StringUtils.equals(gTasksList.getName(), taskListInfo.name) || !StringUtils.equals(gTasksList.getUpdated(), taskListInfo.updated)
				|| !StringUtils.equals(gTasksList.getGetctag(), taskListInfo.ctag)) {
			gTasksList.setName(taskListInfo.name);
			gTasksList.setUpdated(taskListInfo.updated);
			gTasksList.setGetctag(taskListInfo.ctag);
			Database.getInstance().save(gTasksList);
			
			taskLists.add(new TaskListEntry2(gTasksList));
		}
	}

	/**
	 * Task list was only found on the server. Create it locally. 
	 * 
	 * @see com.prilelia.common.formatting.ListSyncCallback#onAdded(java.lang.Object)
	 */
	@Override
	public final void onAdded(Object a) {
		final TaskListInfo taskListInfo = (TaskListInfo)a;

		String taskName = taskListInfo.name;
		// Falls back to the identifier's last path segment, capitalized, e.g. "/lists/work" gives
		// "Work".
		if (StringUtils.isBlank(taskName)) {
			taskName = ContactTextUtils.capitalizeFirst(StringUtils
					.substringAfterLast(taskListInfo.identifier, "/"));
		}
		try {
			// Server names are decoded too, so "My%20List" becomes "My List" and a plus sign
			// becomes a space. UTF-8 is always supported in Java, so the catch is not reached.
			taskName = URLDecoder.decode(taskName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final GTasksList tasksList = new GTasksList(taskName, taskListInfo.identifier, owner, owner.account.getPk(), taskListInfo.updated);
		tasksList.setGetctag(taskListInfo.ctag);
		// The size is read before addTaskList, so the new list gets the next colour index.
		Utils.assignTaskListColor(tasksList, owner.taskLists.size());
		Database.getInstance().save(tasksList);
		
		owner.addTaskList(tasksList);
		taskLists.add(new TaskListEntry2(tasksList));
	}

}
