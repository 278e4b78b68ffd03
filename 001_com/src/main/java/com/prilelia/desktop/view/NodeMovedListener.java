package com.prilelia.desktop.view;

/**
 * Called after the user moved an item of a {@link ReorderableListView} to another position.
 */
public interface NodeMovedListener {

	void nodeMoved();
}
