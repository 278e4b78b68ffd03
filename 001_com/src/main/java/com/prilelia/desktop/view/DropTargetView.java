/*
 * Drop-target styling: the "drag-over" style class is added on drag enter and removed on exit.
 * makeDropTarget also accepts any transfer mode and consumes drops without acting on them.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;

/**
 * Label that acts as a drop target and is highlighted while something is dragged over it.
 */
public class DropTargetView extends Label {

	public DropTargetView(String text) {
		setText(text);
		getStyleClass().add("droptarget");

		setMaxWidth(Double.MAX_VALUE);

		setOnDragEntered(
			event -> getStyleClass().add("drag-over")
		);

		setOnDragExited(
			event -> getStyleClass().remove("drag-over")
		);
	}

	public static void makeDropTarget(final Region region) {
		region.getStyleClass().add("droptarget");

		region.setOnDragEntered(
			event -> region.getStyleClass().add("drag-over")
		);

		region.setOnDragExited(
			event -> region.getStyleClass().remove("drag-over")
		);

		region.setOnDragOver(
			event -> {
				// Accepting on drag-over is what lets JavaFX deliver the drop to this region at
				// all.
				event.acceptTransferModes(TransferMode.ANY);
				event.consume();
			}
		);

		region.setOnDragDropped(
			event -> {
				// The drop is consumed but does nothing here.
				event.consume();
			}
		);
	}

	public static void makeDropTargetOverlay(Region region, EventHandler<DragEvent> processor, LayoutContext context) {
		// Built only for its side effects on the region; the instance is not kept.
		new DropTarget(region, processor, context.bundle);
	}
}
