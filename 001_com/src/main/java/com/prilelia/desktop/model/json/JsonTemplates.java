package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.TemplateFolder;

import java.util.List;

/**
 * The templates as read from a JSON file written from a {@link JsonTemplatesExport}.
 */
public class JsonTemplates {
	public List<TemplateFolder> folders;
	public List<JsonTemplateEvent> events;
}
