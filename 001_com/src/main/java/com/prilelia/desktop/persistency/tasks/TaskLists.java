package com.prilelia.desktop.persistency.tasks;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A page of task lists of the Google Tasks API v1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskLists {
	public List<TaskList> items;
	public String nextPageToken;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TaskList {
		public String id;
		public String title;
		/** RFC 3339 time of the last change */
		public String updated;

		public TaskList() {
		}

		public TaskList(String title) {
			this.title = title;
		}
	}
}
