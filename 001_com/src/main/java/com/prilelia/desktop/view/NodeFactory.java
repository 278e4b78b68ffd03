package com.prilelia.desktop.view;

import javafx.scene.Node;

/**
 * Creates the node shown for an item of a {@link ReorderableListView}.
 */
public interface NodeFactory<T> {

	Node createNode(T item);
}
