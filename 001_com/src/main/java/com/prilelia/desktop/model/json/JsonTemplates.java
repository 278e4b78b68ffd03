package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;

import java.util.List;

/**
 * The templates file: the template folders and the templates (as imported).
 */
public class JsonTemplates {
	public List<TemplateFolder> folders;
	public List<TemplateEvent> events;
}
