package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.TemplateAttendee;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateReminder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A template event read from a templates file, with the reminders and attendees written beside it.
 * Computed properties of the written event are not read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonTemplateEvent extends TemplateEvent {
	public List<TemplateReminder> reminders = new ArrayList<>();
	public List<TemplateAttendee> attendees = new ArrayList<>();

	/**
	 * @return a plain template event with the values of this one, as stored in the database
	 */
	public TemplateEvent asTemplateEvent() {
		TemplateEvent event = new TemplateEvent();
		try {
			for (Class<?> c = TemplateEvent.class; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(event, field.get(this));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return event;
	}
}
