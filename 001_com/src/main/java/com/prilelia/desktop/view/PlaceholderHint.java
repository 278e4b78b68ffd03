/*
 * Shows a wrapped label over a tree view, but only while the tree has no root or its root has no
 * children. The label is added to the tree's parent pane. Changes to the root, the root's
 * children, the tree's parent or the tree's bounds all call update. Update places the label 10 px
 * inside the tree's top-left corner and sets whether it is visible.
 */
package com.prilelia.desktop.view;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;

/**
 * A hint text shown over a tree view while the tree has no items, e.g. telling where to drop things.
 */
public class PlaceholderHint {
	private final TreeView<?> treeView;
	private final Label label;
	/**
	 * One shared instance, so the exact listener added to a root's children can later be removed
	 * from it.
	 */
	private final ListChangeListener<Object> childrenListener = c -> update();

	public PlaceholderHint(TreeView<?> treeView, String text) {
		this.treeView = treeView;
		this.label = new Label(text);
		label.getStyleClass().add("placeholder-hint");
		label.setWrapText(true);
		// Unmanaged, so the pane's layout leaves it alone and update sizes and places it itself.
		label.setManaged(false);
		label.setMouseTransparent(true);

		treeView.rootProperty().addListener((observable, oldRoot, newRoot) -> {
			if (oldRoot != null) {
				oldRoot.getChildren().removeListener(childrenListener);
			}
			if (newRoot != null) {
				newRoot.getChildren().addListener(childrenListener);
			}
			update();
		});
		// The root listener fires only on later root changes, so the root present now is hooked
		// here.
		if (treeView.getRoot() != null) {
			treeView.getRoot().getChildren().addListener(childrenListener);
		}
		treeView.parentProperty().addListener((observable, oldParent, newParent) -> {
			if (oldParent instanceof Pane) {
				((Pane) oldParent).getChildren().remove(label);
			}
			update();
		});
		treeView.boundsInParentProperty().addListener((observable, oldBounds, newBounds) -> update());
		update();
	}

	private void update() {
		if (!(treeView.getParent() instanceof Pane)) {
			return;
		}
		Pane parent = (Pane) treeView.getParent();
		if (!parent.getChildren().contains(label)) {
			parent.getChildren().add(label);
		}
		TreeItem<?> root = treeView.getRoot();
		label.setVisible(root == null || root.getChildren().isEmpty());
		// Example: a 300 px wide tree gives a 280 px label at x + 10, leaving 10 px on each side;
		// the max keeps narrow trees from giving a negative width.
		double width = Math.max(0, treeView.getWidth() - 20);
		label.resizeRelocate(treeView.getLayoutX() + 10, treeView.getLayoutY() + 10, width, label.prefHeight(width));
	}
}
