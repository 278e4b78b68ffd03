/*
 * Wraps a content node in a horizontal row together with a minus button placed on the left or
 * right of it. Clicking the button marks the row deleted, hides it, takes it out of layout and
 * then passes the content to the listener, if one was given. The content is set to grow so it
 * takes any spare width.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.Utils;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class RemoveableRow<T extends Node> extends HBox {
	
	public enum Position {

		LEFT, RIGHT
	}
	
	private T content;
	
	/**
	 * Only the button handler shown here sets this, and only to true; the row stays in its
	 * parent's child list, so callers use isDeleted to skip removed rows.
	 */
	protected boolean deleted;
	
	public RemoveableRow(T content) {
		this(content, Position.LEFT);
	}
	
	public RemoveableRow(T content, Position position) {
		this(content, position, null);
	}
	
	public RemoveableRow(final T content, Position position, final RowRemovalListener<T> listener) {
		// Rows built without an explicit spacing use 5 pixels between button and content.
		this(5, content, position, listener);
	}
	
	public RemoveableRow(int spacing, final T content, Position position, final RowRemovalListener<T> listener) {
		
		this.content = content;
		
		setSpacing(spacing);
		setAlignment(Pos.CENTER_LEFT);
		
		addRemoveButton(content, position, listener);

		HBox.setHgrow(content, Priority.ALWAYS);
	}

	protected void addRemoveButton(T content, Position position,
			RowRemovalListener<T> listener) {
		Node removeButton = Utils.minusButton(event -> {
            deleted = true;
            setVisible(false);
            // Turning off managed as well as visible makes the parent layout stop reserving space
            // for the hidden row.
            setManaged(false);

            if(listener != null) {
                listener.rowRemoved(content);
            }
        });
		if(position == Position.LEFT) {
			getChildren().add(removeButton);
			getChildren().add(content);
		} else {
			getChildren().add(content);
			getChildren().add(removeButton);
		}
	}
	
	public T getContent() {
		return content;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
}
