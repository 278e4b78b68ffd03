package com.prilelia.desktop.persistency.macos;

/**
 * Told when the macOS calendar store has changed outside the program.
 */
public interface MacOSChangeListener {

	void calendarDataChanged();
}
