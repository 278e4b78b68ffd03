package com.prilelia.desktop.foundation;

/**
 * Provides a callback for node selection.
 *
 * @param <T> the node type
 */
public interface NodeSelectionListener<T> {
    /**
     * Called with the node that became selected.
     */
    void nodeSelected(T node);
}
