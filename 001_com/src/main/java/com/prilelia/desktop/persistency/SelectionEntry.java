package com.prilelia.desktop.persistency;

/**
 * The entry (an event or task on its day) selected in a view; {@link CalendarDataManager#selectionEntry} holds it.
 */
public class SelectionEntry {
}
