/*
 * Places one module view in the layout tree and builds the box that stands for it while the layout
 * is edited. The box takes module drags: on drag-over it becomes the layout's single highlighted
 * node and shows the target area under the mouse; on drop it asks its parent container to insert
 * the dragged module beside it, or stacked with it in the middle. A module has no children: clear
 * does nothing, and both ways of adding throw.
 */
package com.prilelia.desktop.view.modularlayout;

import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * A module placed in the layout: its id (kind) and its view.
 */
public class ModuleLeaf<T> extends LayoutNode {
    public final String kind;
    public final Node view;
    public final T content;

    @SuppressWarnings("unchecked")
    public ModuleLeaf(ModularLayoutView layoutView, String kind, Node view) {
        super(layoutView);
        this.kind = kind;
        this.view = view;
        // The view itself is the content, cast without a runtime check, so T must match the view's
        // real type.
        this.content = (T) view;
    }

    @Override
    public Node getNode() {
        return view;
    }

    /** The module's edit box: modules dragged onto it are placed beside it, or stacked with it in the middle. */
    @Override
    public Node getExpandedNode() {
        // The view must also implement ModuleContent; a new edit box is made on every call.
        EditNode editNode = new EditNode((ModuleContent) view, layoutView.programSettings);
        // After removal, the set of used unique views is updated and the edit hierarchy is drawn
        // again.
        editNode.removeListener = () -> {
            parent.remove(this);
            layoutView.updateUsedUniqueViews();
            layoutView.showHierarchy(true);
        };
        editNode.setOnDragOver(event -> {
            if (event.getDragboard().hasContent(ModularLayoutView.moduleDataFormat)) {
                event.acceptTransferModes(TransferMode.MOVE);
                // Only one box is highlighted at a time; moving onto a new box clears the old
                // highlight first.
                if (layoutView.highlightedNode != editNode) {
                    layoutView.clearHighlightedNode();
                    layoutView.highlightedNode = editNode;
                }
                editNode.highlightArea(position(editNode, event));
            }
            event.consume();
        });
        editNode.setOnDragExited(event -> {
            if (layoutView.highlightedNode == editNode) {
                layoutView.clearHighlightedNode();
            }
        });
        editNode.setOnDragDropped(event -> {
            boolean done = false;
            if (layoutView.draggedModule != null && event.getDragboard().hasContent(ModularLayoutView.moduleDataFormat)) {
                // The drop needs the module remembered at drag start; it is cleared afterwards so
                // that it cannot be dropped twice.
                parent.insertBeside(this, layoutView.draggedModule, position(editNode, event));
                layoutView.draggedModule = null;
                layoutView.clearHighlightedNode();
                layoutView.updateUsedUniqueViews();
                layoutView.showHierarchy(true);
                done = true;
            }
            event.setDropCompleted(done);
            event.consume();
        });
        return editNode;
    }

    /** Which part of the box the mouse is over: the outer quarter of a side, or the middle. */
    private static ModularLayoutView.Position position(Node node, DragEvent event) {
        double w = node.getBoundsInLocal().getWidth();
        double h = node.getBoundsInLocal().getHeight();
        // Coordinates are scaled to the 0-1 range, and the size is at least 1 so that an empty box
        // does not divide by zero.
        double x = event.getX() / Math.max(1, w);
        double y = event.getY() / Math.max(1, h);
        // Left and right are tested first, so corners count as sides: in a 200x100 box, the point
        // (30, 10) gives x=0.15, so LEFT, although y=0.1 would be TOP.
        if (x < 0.25) {
            return ModularLayoutView.Position.LEFT;
        }
        if (x > 0.75) {
            return ModularLayoutView.Position.RIGHT;
        }
        if (y < 0.25) {
            return ModularLayoutView.Position.TOP;
        }
        if (y > 0.75) {
            return ModularLayoutView.Position.BOTTOM;
        }
        return ModularLayoutView.Position.CENTER;
    }

    /** A module holds no parts. */
    @Override
    public void clear() {
    }

    @Override
    public LayoutGroup addChild(LayoutNode child) {
        throw new UnsupportedOperationException("a module holds no parts");
    }

    @Override
    public LayoutGroup insertChild(int index, LayoutNode child) {
        throw new UnsupportedOperationException("a module holds no parts");
    }
}
