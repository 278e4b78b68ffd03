/*
 * Lays out managed children in a single row or column and gives each an equal share of the width
 * or height, with fixed spacing in between. Unmanaged children are skipped. Each Region child also
 * gets its min, pref and max sizes pinned to its share, so its own size calculations match the
 * layout.
 */
package com.prilelia.desktop.view;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Layout pane that divides the available width or height (depending on the orientation) equally.
 */
public class EqualSizesLayout extends Pane {

	private Orientation orientation;
	private int spacing;

	public EqualSizesLayout(Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	protected double computeMinHeight(double width) {
		// With a computed min height, the min height equals the pref height, so the pane is never
		// laid out shorter than its content asks for.
		if (getMinHeight() == Region.USE_COMPUTED_SIZE) {
			return computePrefHeight(width);
		} else {
			return super.computeMinHeight(width);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();

		int start = 0;

		setSnapToPixel(true);

		final ObservableList<Node> children = getChildrenUnmodifiable();

		int visibleCount = 0;
		for (Node node : children) {
			if (node.isManaged()) {
				visibleCount++;
			}
		}

		double available;
		if (orientation == Orientation.HORIZONTAL) {
			// Example: width 300, spacing 10 and three managed children give (300 - 20) / 3 =
			// 93.33 per child. With no managed children the quotient is not a finite number, but
			// the loop below then places nothing.
			available = (getWidth() - spacing * (visibleCount - 1)) / visibleCount;
		} else {
			available = (getHeight() - spacing * (visibleCount - 1)) / visibleCount;
		}

		for (int i = 0; i < getChildren().size(); i++) {
			final Node node = children.get(i);
			if (node.isManaged()) {
				if (orientation == Orientation.HORIZONTAL) {
					// Truncated to whole pixels: children of 93 start at 0, 103 and 206, and the
					// last pixel of the 300 stays empty.
					int height = (int)available;
					node.resize(height, getHeight());
					node.relocate(start, 0);

					if (node instanceof Region) {
						((Region)node).setMinWidth(height);
						((Region)node).setPrefWidth(height);
						((Region)node).setMaxWidth(height);
					}

					start += height;
				} else {
					int height = (int)available;
					node.resize(getWidth(), height);
					node.relocate(0, start);

					if (node instanceof Region) {
						((Region)node).setMinWidth(getWidth());
						((Region)node).setPrefWidth(getWidth());
						((Region)node).setMaxWidth(getWidth());

						((Region)node).setMinHeight(height);
						((Region)node).setPrefHeight(height);
						((Region)node).setMaxHeight(height);
					}

					start += height;
				}

				// Spacing follows each managed child only, so unmanaged children leave no gap.
				start += spacing;
			}
		}
	}

	@Override
	public ObservableList<Node> getChildren() {
		return super.getChildren();
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
}
