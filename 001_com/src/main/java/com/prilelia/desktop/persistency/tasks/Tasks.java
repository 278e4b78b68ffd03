package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.persistency.Database;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A page of tasks of the Google Tasks API v1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tasks {
	public List<Task> items;
	public String nextPageToken;

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class Task {
		public String id;
		public String title;
		public String notes;
		/** needsAction or completed */
		public String status;
		/** RFC 3339, the day only counts */
		public String due;
		public String completed;
		public String parent;
		public String position;
		public String updated;
		public Boolean deleted;

		public Task() {
		}

		/** The fields of a local task, for inserting it. */
		public Task(GTasksTask task, GTasksTask parent) {
			PatchTask fields = new PatchTask();
			fields.setDueDate(task.getDueDateAsDate(TimeZone.getTimeZone("GMT")));
			fields.setCompletedFlag(task.isCompleted());
			title = task.getName();
			notes = task.getNote();
			due = fields.due;
			status = fields.status;
			this.parent = parent != null ? parent.getIdentifier() : null;
		}

		/**
		 * Stores the downloaded task as a local task.
		 *
		 * @param connection the connection of the running transaction
		 */
		public GTasksTask createGTasksTask(Connection connection) {
			GTasksTask task = new GTasksTask();
			task.setIdentifier(id);
			task.setName(title);
			task.setNote(notes);
			task.setCompleted("completed".equals(status));
			task.setDeleted(Boolean.TRUE.equals(deleted));
			if (due != null && due.length() >= 10) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					Date day = format.parse(due.substring(0, 10));
					task.setDueDateFromGMTDate(day);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			task.setNeedsUpload(false);
			Database.getInstance().save(task);
			return task;
		}
	}
}
