/*
 * Persists a calendar-list folder with its name, color and expanded and selected state, and keeps
 * its member calendars as one ";"-joined string of primary keys. getCalendarPksSet parses that
 * string into an ordered set. addCalendar and removeCalendar each parse it, change the set and
 * write it back through setCalendarPksSet, so the string is the only stored record of membership.
 */
package com.prilelia.desktop.model.db;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A folder grouping calendars in the calendar list.
 */
@Entity
public class CalendarFolder implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private String name;

	private String calbarName;

	private int color;

	private boolean expanded;

	private boolean selected;

	/**
	 * The primary keys of the calendars in this folder, separated by ";".
	 */
	@Column(length = 32000)
	private String calendarPks;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCalbarName() {
		return calbarName;
	}

	public void setCalbarName(String calbarName) {
		this.calbarName = calbarName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return the primary keys of the calendars in this folder, in their order
	 */
	public Set<Integer> getCalendarPksSet() {
		// A LinkedHashSet keeps the stored order and drops repeated keys, e.g. "4;7;4" gives [4,
		// 7].
		Set<Integer> set = new LinkedHashSet<>();
		// A null, empty or blank string yields an empty set; a part that is not an integer makes
		// parseInt throw NumberFormatException.
		if (!StringUtils.isBlank(calendarPks)) {
			for (String pk : calendarPks.split(";")) {
				set.add(Integer.parseInt(pk));
			}
		}
		return set;
	}

	private void setCalendarPksSet(Set<Integer> set) {
		// Joining an empty set gives an empty string, which getCalendarPksSet reads back as an
		// empty set.
		calendarPks = StringUtils.join(set, ";");
	}

	public void addCalendar(Calendar calendar) {
		Set<Integer> set = getCalendarPksSet();
		// Adding a calendar that is already in the folder leaves the set and its order unchanged.
		set.add(calendar.getPk());
		setCalendarPksSet(set);
	}

	public void removeCalendar(Calendar calendar) {
		Set<Integer> set = getCalendarPksSet();
		set.remove(calendar.getPk());
		setCalendarPksSet(set);
	}

	@Override
	public String toString() {
		return name;
	}
}
