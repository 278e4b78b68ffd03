package com.prilelia.desktop.foundation;

// Supplies the length in minutes of an event dropped by drag and drop
public interface MinutesProvider {
    /**
     * Read when a drop is applied; only moving an existing event uses it.
     */
    int getMinutes();
}
