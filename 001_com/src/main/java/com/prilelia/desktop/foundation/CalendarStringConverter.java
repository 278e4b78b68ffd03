/*
 * Converts between calendars and their display titles for JavaFX controls, and looks up a title in
 * the list given at construction.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Returns calendars from the name.
 */
public final class CalendarStringConverter extends StringConverter<Calendar> {

	private List<Calendar> calendars;

	/**
	 * Creates a new {@link CalendarStringConverter}.
	 * 
	 * @param list
	 */
	public CalendarStringConverter(List<Calendar> list) {
		super();
		this.calendars = list;
	}

	@Override
	public Calendar fromString(String string) {
		String title = string;
		CalendarStringConverter converter = this;

		// The loop returns the first calendar whose title matches, so with duplicate titles the
		// earlier entry wins; StringUtils.equals treats two nulls as equal; if nothing matches,
		// the result is null.
		for (Calendar c : converter.calendars) {
			if (StringUtils.equals(c.getDisplayTitle(), title)) {
				return c;
			}
		}

		return null;
	}

	@Override
	public String toString(Calendar calendar) {
		return calendar.getDisplayTitle();
	}

}
