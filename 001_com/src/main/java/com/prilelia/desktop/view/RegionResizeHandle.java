package com.prilelia.desktop.view;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

import com.prilelia.desktop.foundation.ChangeObserver;

/**
 * Makes a region vertically resizable by dragging its bottom edge.
 */
public final class RegionResizeHandle {
	private final Region region;

	private EventHandler<? super MouseEvent> savedDragHandler;
	private float minSize;
	private float step;
	public ChangeObserver listener;

	/**
	 * Instances are created only through install.
	 */
	private RegionResizeHandle(Region region, EventHandler<? super MouseEvent> dragDetectedHandler, float minimumSize, float step) {
		this.region = region;
		savedDragHandler = dragDetectedHandler;
		minSize = minimumSize;
		this.step = step;
	}

	private double lastY;
	private boolean resizing;

	/** Whether the minimum height has already been fixed to the height at the first resize. */
	private boolean minHeightSet;

	/**
	 *
	 * @param resizableRegion Region to drag.
	 * @param dragDetectedHandler EventHandler for onDragDetected, installed once a press happens outside the resize zone.
	 * @param minimumSize Minimum size in pixels.
	 * @param step Step size that the region snaps to.
	 */
	public static RegionResizeHandle install(final Region resizableRegion, final EventHandler<? super MouseEvent> dragDetectedHandler, float minimumSize, float step) {
		final RegionResizeHandle handle = new RegionResizeHandle(resizableRegion, dragDetectedHandler, minimumSize, step);
		resizableRegion.setOnMousePressed(
				event -> {
					// A press outside the resize zone removes all resize handlers for good and
					// installs the saved drag handler instead.
					if (!handle.isInResizeZone(event)) {
						resizableRegion.setOnDragDetected(handle.savedDragHandler);
						resizableRegion.setOnMousePressed(null);
						resizableRegion.setOnMouseDragged(null);
						resizableRegion.setOnMouseMoved(null);
						resizableRegion.setOnMouseReleased(null);
						return;
					}

					handle.resizing = true;
					// On the first resize, the minimum height is pinned to the current height.
					if (!handle.minHeightSet) {
						resizableRegion.setMinHeight(resizableRegion.getHeight());
						handle.minHeightSet = true;
					}
					handle.lastY = event.getY();
				}
		);

		resizableRegion.setOnMouseDragged(
				event -> {
					if (handle.resizing) {
						double deltaY = event.getY();
						// The height follows the pointer y, snapped down to a multiple of step and
						// never below minSize. With step 20, y 137 gives 120; with minSize 40, y
						// 25 gives 40.
						double newHeight = Math.max(handle.minSize, (int)(deltaY / handle.step) * handle.step);
						System.out.println("newheight: " + newHeight);
						// Setting min, pref and max to the same value stops the parent layout from
						// choosing another height.
						resizableRegion.setMinHeight(newHeight);
						resizableRegion.setPrefHeight(newHeight);
						resizableRegion.setMaxHeight(newHeight);
						resizableRegion.resize(resizableRegion.getWidth(), newHeight);

						handle.lastY = deltaY;

						// Consumed so enclosing nodes do not also react to the resize drag.
						event.consume();
					}
				}
		);

		resizableRegion.setOnMouseMoved(
				event -> {
					// The resize cursor stays during a drag even after the pointer leaves the
					// zone.
					if (handle.isInResizeZone(event) || handle.resizing) {
						resizableRegion.setCursor(Cursor.S_RESIZE);
					} else {
						resizableRegion.setCursor(Cursor.DEFAULT);
					}
				}
		);

		resizableRegion.setOnMouseReleased(
				event -> {
					handle.resizing = false;
					resizableRegion.setCursor(Cursor.DEFAULT);

					// The listener is notified on every release, including releases without any
					// resize.
					if (handle.listener != null) {
						handle.listener.changed();
					}
				}
		);

		return handle;
	}

	private boolean isInResizeZone(MouseEvent mouseEvent) {
		// The resize zone is the bottom 10 px of the region.
		if (mouseEvent.getY() > region.getHeight() - 10) {
			return true;
		} else {
			return false;
		}
	}
}
