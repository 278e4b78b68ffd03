package com.prilelia.desktop.model.db;

/**
 * A listener that a task holds (softly) to hear that the due date of its recurrence changed.
 */
public interface ValueProvider {
}
