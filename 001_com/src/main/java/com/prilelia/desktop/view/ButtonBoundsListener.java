/*
 * Keeps ActionBarOverlay.activeBox sized for a fixed row of buttons each time the observed bounds
 * change, and pulls the box back inside the container when it would stick out past the right edge.
 */
package com.prilelia.desktop.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

final class ButtonBoundsListener implements ChangeListener<Bounds> {
	// CHECKSTYLE.OFF
	private Button button;
	private boolean wide;
	private Pane container;

	ButtonBoundsListener(Button button, boolean wide, Pane container) {
		this.button = button;
		this.wide = wide;
		this.container = container;
	}


	@Override
	public final void changed(ObservableValue<? extends Bounds> arg0, Bounds arg1, Bounds arg2) {
		// Size the box for a fixed number of buttons (15 when wide, 5 otherwise).
		ActionBarOverlay.activeBox.resize(
			button.prefWidth(-1) * (wide ? 15 : 5) + ActionBarOverlay.activeBox.getPadding().getLeft() + ActionBarOverlay.activeBox.getPadding().getRight(),
			button.prefHeight(-1) + ActionBarOverlay.activeBox.getPadding().getTop() + ActionBarOverlay.activeBox.getPadding().getBottom());

		// Lays out the children at once, so they are placed at the size just set rather than at
		// the next layout pulse.
		ActionBarOverlay.activeBox.layoutChildren();

		double right = ActionBarOverlay.activeBox.getLayoutX() + ActionBarOverlay.activeBox.getWidth();
		// Example: container width 400, box at x 300 with width 150 gives right 450, so the box
		// moves to x 250 and its right edge meets the container's.
		if (right > container.getWidth()) {
			final double overlap = container.getWidth() - ActionBarOverlay.activeBox.getWidth();
			ActionBarOverlay.activeBox.setLayoutX(overlap);
		}
	}
}
