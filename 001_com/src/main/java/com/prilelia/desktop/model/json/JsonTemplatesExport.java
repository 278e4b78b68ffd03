package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;

import java.util.List;

/**
 * The templates as written to a JSON file: the folders, and the template events with their reminders and attendees.
 */
public class JsonTemplatesExport {
	public List<TemplateFolder> folders;
	public List<TemplateEvent> events;
}
