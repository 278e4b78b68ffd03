/*
 * Horizontal row that pairs a content node with a plus button from Utils.plusButton, which runs
 * the given handler. The button sits on the left by default or on the right when asked, and only
 * the content widens to take spare space.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.Utils;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class AddableRow<T extends Node> extends HBox {

	private T content;

	/**
	 * Defaults the button to the left side.
	 */
	public AddableRow(T content, EventHandler<MouseEvent> onAdd) {
		this(content, onAdd, Position.LEFT);
	}

	public AddableRow(T content, EventHandler<MouseEvent> onAdd, Position position) {
		this.content = content;
		this.setSpacing(5);
		this.setAlignment(Pos.CENTER_LEFT);
		Node button = Utils.plusButton(onAdd);
		if (position == Position.LEFT) {
			getChildren().add(button);
			getChildren().add(content);
		} else {
			getChildren().add(content);
			getChildren().add(button);
		}

		// Only the content grows, so the button keeps its preferred width as the row widens.
		HBox.setHgrow(content, Priority.ALWAYS);
	}

	public T getContent() {
		return content;
	}

	public enum Position { LEFT, RIGHT }

}
