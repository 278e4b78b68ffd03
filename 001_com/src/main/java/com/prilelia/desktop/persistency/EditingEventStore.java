/*
 * Tracks the events currently open in an editor and merges them into the items shown for a day, so
 * the unsaved editor state replaces the stored version on screen. The observable editingEvents
 * list is guarded by a read-write lock: setEditingEvent writes it, while mergeEventsForDate and
 * getEventsInRange read it. Merging removes stored occurrences that the edits supersede and
 * expands recurring editing events for the day through the CalendarDataManager. It then inserts
 * non-recurring ones and regroups the result.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.foundation.ChangeNotifier2;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import org.apache.commons.lang.StringUtils;

public final class EditingEventStore {
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private CalendarDataManager calendarAccess;
	/**
	 * Written here only by setEditingEvent under the write lock, and after any such call it holds
	 * at most one wrapper.
	 */
	public final ObservableList<EditingEventWrapper> editingEvents = new ObservableListWrapper<>(new ArrayList<>());

	private ChangeNotifier eventCache = new ChangeNotifier();

	public final ChangeNotifier recurrenceListeners = new ChangeNotifier();

	public EditingEventStore(CalendarDataManager calendarAccess) {
		this.calendarAccess = calendarAccess;
	}

	/**
	 * Get editing events that cross the day starting at the provided date
	 */
	private Collection<? extends SimpleEvent> getEventsInRange(Date queriedDate) {
		List editingEvents = new ArrayList<>();
		// The interval runs from queriedDate to one day later via addDays, and an editing event is
		// kept when DateUtils.crossesInterval reports that its start and end overlap it.
		Date queriedDateIntervalEnd = calendarAccess.addDays(1, queriedDate);
		Lock readLock = rwLock.readLock();
		readLock.lock();
		for (var editingEventWrapper : this.editingEvents) {
			if (DateUtils.crossesInterval(editingEventWrapper.editingEvent.getStartTime(), editingEventWrapper.editingEvent.getEndTime(), queriedDate, queriedDateIntervalEnd)) {
				editingEvents.add(editingEventWrapper.editingEvent);
			}
		}
		readLock.unlock();
		return editingEvents;
	}

	/**
	 * A null argument clears the list. If exactly one event is held and it has the same pk,
	 * recurrence text, start and end as the new one, its attributes are copied in place and its
	 * listeners are notified, so observers of that instance stay attached. Otherwise the list is
	 * replaced by the new wrapper alone.
	 */
	public final void setEditingEvent(EditingEventWrapper newEditingEvent) {
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try {
			if (newEditingEvent != null) {
				var matched = false;
				if (editingEvents.size() == 1) {
					EditingEventWrapper currentEditingEventWrapper = editingEvents.get(0);
					if (currentEditingEventWrapper.editingEvent.getPk() == newEditingEvent.editingEvent.getPk()
							&& StringUtils.equals(currentEditingEventWrapper.editingEvent.getRecurrence(), newEditingEvent.editingEvent.getRecurrence())
							&& currentEditingEventWrapper.editingEvent.getStartTime().equals(newEditingEvent.editingEvent.getStartTime())
							&& currentEditingEventWrapper.editingEvent.getEndTime().equals(newEditingEvent.editingEvent.getEndTime())) {
						// update the existing event in place, keeping its listeners
						ChangeNotifier2 changeListenerManager = currentEditingEventWrapper.editingEvent.simpleChangeListenerManager;
						// The listener manager is saved before this copy and restored after it, so
						// the listeners registered on the held event survive the attribute update.
						currentEditingEventWrapper.editingEvent.updateAttributesFrom(newEditingEvent.editingEvent);
						currentEditingEventWrapper.editingEvent.simpleChangeListenerManager = changeListenerManager;
						currentEditingEventWrapper.editor = newEditingEvent.editor;
						currentEditingEventWrapper.editingEvent.simpleChangeListenerManager.notifyListeners();
						matched = true;
					}
				}
				if (!matched) {
					editingEvents.setAll(newEditingEvent);
				}
			} else {
				editingEvents.clear();
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Edits the caller's list in place, so the list must be mutable: items are removed, inserted
	 * and finally cleared and refilled. The final order is all-day events, then non-event items,
	 * then timed events, with events ordered by the data manager's eventComparator.
	 */
	public final <T extends CalendarItem> void mergeEventsForDate(List<T> mutableEventList, Date date) {
		Lock readLock = rwLock.readLock();
		readLock.lock();
		List<EditingEvent> recurringEditingEvents;
		try {
			// remove recurring events which are being edited
			mutableEventList.removeIf(item -> {
				// Only recurring stored events are dropped here, with no date check, when any
				// editing event is the same event. Their occurrences for the day come back from
				// the expansion below.
				if (item instanceof SimpleEvent && ((SimpleEvent) item).isRecurring()) {
					for (var wrapper : editingEvents) {
						if (wrapper.editingEvent.isSameAsEvent((SimpleEvent) item)) {
							return true;
						}
					}
				}
				return false;
			});
			// remove the original occurrence of each edited event
			for (var wrapper : editingEvents) {
				var editingEvent = wrapper.editingEvent;
				mutableEventList.removeIf(it -> {
					// The stored start must also equal originalEventStartTime, so only the
					// occurrence the editor was opened from is removed.
					if (it instanceof SimpleEvent && editingEvent.isSameAsEvent((SimpleEvent) it) && DateUtils.datesEqual(((SimpleEvent) it).getStartTime(), wrapper.editingEvent.originalEventStartTime)) {
						return true;
					}
					return false;
				});
			}
			recurringEditingEvents = new ArrayList<>();
			for (var item : editingEvents) {
				EditingEventWrapper nextElement = item;
				if (nextElement.editingEvent.isRecurring()) {
					recurringEditingEvents.add(nextElement.editingEvent);
				}
			}
		} finally {
			// The lock is released before expansion, and getEventsInRange below takes its own read
			// lock.
			readLock.unlock();
		}
		Calendar calendar = calendarAccess.getCalendar();
		calendar.setTime(date);
		var expandedEvents = new ArrayList<SimpleEvent>();
		var nextDay = calendarAccess.addDays(1, date);
		// Only the recurring editing events are expanded, over the day from date to one day later
		// and limited to visible calendars. The resulting occurrences are collected in
		// expandedEvents.
		calendarAccess.expandRecurrences(date, nextDay, calendarAccess.getVisibleCalendarPks(), true, true, calendar, expandedEvents, (List) recurringEditingEvents);
		mutableEventList.addAll((Collection) expandedEvents);
		for (var item : getEventsInRange(date)) {
			var nextElement = item;
			// Recurring editing events already entered through expansion, so only one-off ones are
			// inserted here.
			if (!nextElement.isRecurring()) {
				var inserted = false;
				for (var index = 0; index < mutableEventList.size(); index++) {
					CalendarItem event = mutableEventList.get(index);
					// Inserts before the first non-event item or the first event starting after
					// this one. For example, stored events at 9:00 and 11:00 put a 10:00 edit at
					// index 1, and the sort below reorders events again.
					if (!(event instanceof SimpleEvent) || ((SimpleEvent) event).getStartTime().after(nextElement.getStartTime())) {
						((List) mutableEventList).add(index, nextElement);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					((List) mutableEventList).add(nextElement);
				}
			}
		}
		// Events and other items are split so the events can be sorted while the other items keep
		// their relative order.
		List<SimpleEvent> events = new ArrayList<>();
		List<CalendarItem> otherItems = new ArrayList<>();

		for (CalendarItem item : mutableEventList) {
			if (item instanceof SimpleEvent) {
				events.add((SimpleEvent) item);
			} else {
				otherItems.add(item);
			}
		}

		events.sort(calendarAccess.eventComparator);

		// all-day events first, then other items, then timed events
		mutableEventList.clear();
		mutableEventList.addAll((Collection) events.stream().filter(SimpleEvent::isAllday).collect(Collectors.toList()));
		mutableEventList.addAll((Collection) otherItems);
		mutableEventList.addAll((Collection) events.stream().filter(it -> !it.isAllday()).collect(Collectors.toList()));
	}

	/**
	 * True as soon as any item is an EditingEvent; a null list gives false.
	 */
	public static boolean containsEditingEvent(List<CalendarItem> events) {
		if (events != null) {
			for (var item : events) {
				if (item instanceof EditingEvent) {
					return true;
				}
			}
		}
		return false;
	}
}
