package com.prilelia.desktop.persistency.tasks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The fields of a Google Tasks API task that a PATCH sets (null fields are sent, so they are cleared).
 */
public class PatchTask {
	public String id;
	public String title;
	public String notes;
	public String due;
	public String status;
	public String completed;

	/** @param dueDate the due day (GMT midnight), or null for none */
	public void setDueDate(Date dueDate) {
		if (dueDate == null) {
			due = null;
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			due = format.format(dueDate);
		}
	}

	public void setCompletedFlag(boolean isCompleted) {
		status = isCompleted ? "completed" : "needsAction";
		if (!isCompleted) {
			completed = null;
		}
	}
}
