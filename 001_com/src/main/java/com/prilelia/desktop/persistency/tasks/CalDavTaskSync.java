package com.prilelia.desktop.persistency.tasks;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.common.formatting.ListSyncer;
import com.prilelia.common.http.AuthenticatedHttpClient;
import com.prilelia.common.http.HttpStatusException;
import com.prilelia.common.tasks.events.TaskChangeListener;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleTasksManager;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.tasks.CalDavClient;
import com.prilelia.desktop.network.tasks.TaskListInfo;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Syncs the task lists (VTODO collections) of a CalDAV account.
 */
public final class CalDavTaskSync extends GoogleTasksManager {

	private static final String XML = "application/xml; charset=utf-8";

	private final CalDavClient client;

	public CalDavTaskSync(TaskChangeListener listener, TasksAccount account, UiUtils credentials, CalendarDataManager dataStore) {
		super(listener, false, account);
		this.client = new CalDavClient(account.getUsername(), account.getPassword(credentials), account.getUrl(),
				account.getAccountSubType(), account.isIgnoreSSLHostProblems(), dataStore);
	}

	private AuthenticatedHttpClient http(String href) {
		return new AuthenticatedHttpClient(URI.create(client.url).resolve(href).toString(), client.trustAllCertificates,
				client.username, client.password);
	}

	/**
	 * Reads the task lists of the server and brings the local lists in line.
	 *
	 * @return the lists that are new or changed
	 */
	@Override
	public List<TaskListEntry2> getTaskListEntries(UiUtils uiUtils, ConvertTranslations translations) {
		List<TaskListEntry2> changed = new ArrayList<>();
		// Any failure is only printed, and the caller gets the lists collected up to that point,
		// possibly none.
		try {
			List<TaskListInfo> lists = client.fetchTaskLists();
			// A copy of taskLists is passed so the syncer's input stays fixed even if the local
			// lists change while it runs.
			ListSyncer.syncLists(lists, new ArrayList<>(taskLists), new TaskListSyncCallback(this, changed));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changed;
	}

	/**
	 * Downloads the tasks of the given lists (all lists when null).
	 */
	@Override
	public void loadAllTasks(DateContext context, UiUtils uiUtils, ConvertTranslations translations, List<TaskListEntry2> taskListEntries,
			SyncListener uiListener) {
		List<GTasksList> lists = new ArrayList<>();
		if (taskListEntries == null) {
			lists.addAll(taskLists);
		} else {
			for (TaskListEntry2 entry : taskListEntries) {
				lists.add(entry.taskList);
			}
		}
		// Without a context the due dates of the downloaded tasks are read in the JVM's default
		// time zone.
		TimeZone timeZone = context != null ? context.getTimeZone() : TimeZone.getDefault();
		for (GTasksList list : lists) {
			try {
				if (uiListener != null) {
					uiListener.syncProgress(list);
				}
				// Depth 1 limits the REPORT to the list and its direct members; the filter asks
				// only for VTODO components, with their etag and iCalendar data.
				String response = http(list.getIdentifier()).addHeader("Depth", "1").report(XML,
						"<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><d:getetag /><c:calendar-data /></d:prop>"
						+ "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VTODO\" /></c:comp-filter></c:filter></c:calendar-query>");
				List<GTasksTask> remoteTasks = new ArrayList<>();
				// A null response is parsed as empty input instead of being handed to the reader
				// as null.
				Utils.newSaxParser().parse(new InputSource(new StringReader(StringUtils.defaultString(response))),
						new com.prilelia.desktop.network.tasks.TasksXmlHandler(client, new StringBuilder(), remoteTasks, timeZone));
				// Each list gets its own empty set, so nothing carries over from one list to the
				// next.
				new TaskListImporter(this, list, remoteTasks, new HashSet<>()).run();
			} catch (Exception e) {
				e.printStackTrace();
				if (uiListener != null) {
					uiListener.syncProgressMsg(list.getName() + ": " + e.getLocalizedMessage());
				}
			}
		}
		// Reloads once after all lists, including when some of them failed.
		reload();
	}

	/**
	 * Writes the changed tasks to the server (PUT of a VTODO, DELETE of deleted ones).
	 */
	@Override
	public void uploadChanges(UiUtils uiUtils, ConvertTranslations translations, TasksAccount account, boolean force, TimeZone zone) {
		// Only one upload runs at a time, so a task is never PUT twice or given two identifiers
		// concurrently.
		synchronized (uploadLock) {
			List<GTasksTask> pending = new ArrayList<>();
			forEachTaskOfAccount(account, new PendingUploadCollector(this, pending));
			// deleted tasks are no longer in their list
			pending.addAll(Database.getInstance().selectWhereArgs(GTasksTask.class,
					"deleted='true' AND needsUpload='true' AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", account.getPk()));
			for (GTasksTask task : pending) {
				GTasksList list = findTaskList(task.getFkTasksList());
				// Tasks whose list no longer exists are skipped and keep their needsUpload flag.
				if (list == null) {
					continue;
				}
				try {
					if (task.isDeleted()) {
						if (task.getUrl() != null) {
							try {
								http(task.getUrl()).delete();
							} catch (HttpStatusException e) {
								// A 404 means the task is already gone on the server, so it counts
								// as deleted; any other status is rethrown.
								if (e.getStatusCode() != 404) {
									throw e;
								}
							}
						}
						// The local row goes only after the server DELETE succeeded or returned
						// 404.
						deleteTask(task);
						continue;
					}
					// The identifier is both the UID and the file name, so it has to exist before
					// the URL is built.
					if (StringUtils.isBlank(task.getIdentifier())) {
						task.setIdentifier(UUID.randomUUID().toString());
					}
					if (task.getUrl() == null) {
						// removeEnd avoids a double slash: list "/cal/tasks/" and identifier "abc"
						// give "/cal/tasks/abc.ics".
						task.setUrl(StringUtils.removeEnd(list.getIdentifier(), "/") + "/" + task.getIdentifier() + ".ics");
					}
					http(task.getUrl()).put(RequestBody.create(MediaType.parse("text/calendar; charset=utf-8"), toIcs(task, list)));
					// Cleared only after the PUT went through, so a failed upload is retried on
					// the next run.
					task.setNeedsUpload(false);
					Database.getInstance().save(task);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Removes the task here (after it was deleted on the server, or is gone there). */
	public void deleteTask(GTasksTask task) {
		Database.getInstance().deleteEntity(task);
		GTasksList list = findTaskList(task.getFkTasksList());
		if (list != null) {
			list.get_tasks().remove(task);
		}
	}

	private static String toIcs(GTasksTask task, GTasksList list) {
		// A new SimpleDateFormat is created per call, since instances are not thread-safe.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		// iCalendar lines end in CRLF.
		StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//PrileLia//Desktop//EN\r\nBEGIN:VTODO\r\n");
		ics.append("UID:").append(task.getIdentifier()).append("\r\n");
		ics.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
		ics.append("SUMMARY:").append(escape(task.getName())).append("\r\n");
		if (!StringUtils.isEmpty(task.getNote())) {
			ics.append("DESCRIPTION:").append(escape(task.getNote())).append("\r\n");
		}
		// Priority 0 means "undefined" in iCalendar, so the property is left out.
		if (task.getPriority() != 0) {
			ics.append("PRIORITY:").append(task.getPriority()).append("\r\n");
		}
		// The due date is written as a date without time, taking the day in GMT.
		Date due = task.getDueDateAsDate(TimeZone.getTimeZone("GMT"));
		if (due != null) {
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			day.setTimeZone(TimeZone.getTimeZone("GMT"));
			ics.append("DUE;VALUE=DATE:").append(day.format(due)).append("\r\n");
		}
		if (task.isCompleted()) {
			// The COMPLETED timestamp is the time of the upload, not the time the task was checked
			// off.
			ics.append("STATUS:COMPLETED\r\nCOMPLETED:").append(utc.format(new Date())).append("\r\n");
		} else {
			ics.append("STATUS:NEEDS-ACTION\r\n");
		}
		if (!StringUtils.isBlank(task.get_relatedTo())) {
			ics.append("RELATED-TO:").append(task.get_relatedTo()).append("\r\n");
		}
		ics.append("END:VTODO\r\nEND:VCALENDAR\r\n");
		return ics.toString();
	}

	private static String escape(String value) {
		// Backslashes are escaped first; otherwise the backslashes added for ";" and "," would be
		// doubled. "a;b\c" becomes "a\;b\\c", and a newline becomes the two characters "\n".
		return StringUtils.defaultString(value).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
	}
}
