package com.prilelia.desktop.model.db;

/**
 * Provides a value on demand: the templates ask it for the item their sync id refers to; a task holds such
 * providers (softly) as listeners of a change of its recurring due date.
 */
public interface ValueProvider {

    /**
     * @return the value
     */
    Object get();
}
