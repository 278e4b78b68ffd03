package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * A reminder that can be associated with a template.
 */
@Entity
public class TemplateReminder extends BaseReminder {

}
