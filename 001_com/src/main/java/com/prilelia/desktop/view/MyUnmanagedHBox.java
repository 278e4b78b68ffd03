package com.prilelia.desktop.view;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

/**
 * A HBox that places its children by their preferred widths and then resizes itself to fit them.
 */
public class MyUnmanagedHBox extends HBox {

	public MyUnmanagedHBox() {
		super();
	}

	public MyUnmanagedHBox(double spacing) {
		super(spacing);
	}

	public MyUnmanagedHBox(Node... children) {
		super(children);
	}

	public MyUnmanagedHBox(double i, Node... children) {
		super(i, children);
	}

	@Override
	public void layoutChildren() {
		super.layoutChildren();

		// Positions are truncated to whole pixels after each child, so fractional preferred widths
		// are dropped.
		int left = (int) getPadding().getLeft();

		for (Node n : getChildren()) {
			n.relocate(left, getPadding().getTop());
			left = (int) (left + n.prefWidth(-1));
			left += getSpacing();
		}

		// The box grows to the end of the last child plus the spacing after it and the right
		// padding. Its height is unchanged.
		resize(left + getPadding().getRight(), getHeight());
	}
}
