/*
 * ListView whose cell factory builds a ReorderableListCell bound to this view. The node factory,
 * move listener and dragged item are package-private fields shared with code in this package, and
 * the no-arg constructor leaves the first two null until their setters are called.
 */
package com.prilelia.desktop.view;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

public class ReorderableListView<T> extends ListView<T> {
	
	NodeFactory<T> nodeForItem;
	NodeMovedListener nodeMoved;
	T draggedItem;

	public ReorderableListView() {
		super();
		
		setCellFactory(param ->
				new ReorderableListCell(ReorderableListView.this));
	}
	public ReorderableListView(ObservableList<T> items, NodeFactory<T> nodeForItem, NodeMovedListener nodeMoved) {
		super();
		
		this.nodeForItem = nodeForItem;
		this.nodeMoved = nodeMoved;
		
		setItems(items);
		
		setCellFactory(param ->
				new ReorderableListCell(ReorderableListView.this));
	}
    public void setNodeForItem(
			NodeFactory<T> nodeForItem) {
		this.nodeForItem = nodeForItem;
	}
    
    public void setNodeMoved(NodeMovedListener nodeMoved) {
		this.nodeMoved = nodeMoved;
	}

}
