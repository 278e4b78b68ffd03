/*
 * Orders calendars first by ascending sort order, then by display name, ignoring case and treating
 * a null name as empty.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Calendar;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Orders the calendars of one account: by their sort order, then by name.
 */
final class AccountCalendarsComparator implements Comparator<Calendar> {

	private final CalendarDataManager manager;

	AccountCalendarsComparator(CalendarDataManager manager) {
		this.manager = manager;
	}

	@Override
	public int compare(Calendar a, Calendar b) {
		int bySortOrder = Integer.compare(a.getSortOrder(), b.getSortOrder());
		// With equal sort orders, "home" sorts before "Work" because case is ignored.
		return bySortOrder != 0 ? bySortOrder : StringUtils.defaultString(a.getDisplayName()).compareToIgnoreCase(StringUtils.defaultString(b.getDisplayName()));
	}
}
