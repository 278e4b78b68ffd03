/*
 * Keeps a fixed set of children on a very large virtual axis (MAXWIDTH) and recycles them as the
 * visible range moves. orderedChildren holds layout order separately from the scene child list,
 * and offset is the coordinate where the first item starts. viewedRange rotates items: shiftLeft
 * moves the last item to the front and lowers offset, and shiftRight moves the first item to the
 * end and raises offset. Each shift tells the subclass through itemHasBeenMovedToPosition and then
 * lays out only the moved item. The base layout gives every item the same itemSize, and subclasses
 * may override layoutItem.
 */
package com.prilelia.desktop.view;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public abstract class ReorderLayout extends Pane {
    /**
     * Preferred size along the layout axis; offset starts at its middle so items can move in
     * either direction.
     */
    public static final int MAXWIDTH = 500000;
    protected Orientation orientation;
    protected int offset;
    protected double leadingItemSize = -1;
    protected List<Node> orderedChildren = new ArrayList<Node>();
    private int itemSize;
    private int fixedSize;

    public ReorderLayout(int itemSize, Orientation orientation, int fixedSize) {
        this.itemSize = itemSize;
        this.orientation = orientation;
        this.fixedSize = fixedSize;
        if (orientation == Orientation.HORIZONTAL) {
            setPrefWidth(MAXWIDTH);
        } else {
            setPrefHeight(MAXWIDTH);
        }
        offset = MAXWIDTH / 2;
    }

    public void shiftRight(Node node) {
        //Remove first child and move it to the end
        Node nodeLeftMostNode = orderedChildren.remove(0);
        orderedChildren.add(nodeLeftMostNode);
        Node nextLeftMostNode = orderedChildren.get(0);
        leadingItemSize = orientation == Orientation.HORIZONTAL ? ((Region)nextLeftMostNode).getWidth() : ((Region)nextLeftMostNode).getHeight();
        // Offset grows by the removed first item's size so the remaining items keep their
        // coordinates; e.g. offset 1000 and a first item 100 wide give 1100.
        offset += orientation == Orientation.HORIZONTAL ? ((Region)nodeLeftMostNode).getWidth() : ((Region)nodeLeftMostNode).getHeight();

        itemHasBeenMovedToPosition(nodeLeftMostNode, orderedChildren.size() - 1);

        layoutItem(orderedChildren.size() - 1, true);
    }

    public void shiftLeft(Node node) {
        //Move last child to the start
        Node nodeRightmostNode = orderedChildren.remove(orderedChildren.size() - 1);
        orderedChildren.add(0, nodeRightmostNode);
        leadingItemSize = orientation == Orientation.HORIZONTAL ? ((Region)nodeRightmostNode).getWidth() : ((Region)nodeRightmostNode).getHeight();
        // Offset shrinks by the moved item's size so it sits directly before the previous first
        // item.
        offset -= leadingItemSize;

        itemHasBeenMovedToPosition(nodeRightmostNode, 0);

        layoutItem(0, true);
    }

    protected abstract void itemHasBeenMovedToPosition(Node node, int i);

    @Override
    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

    @Override
    protected void layoutChildren() {
        for (int i = 0; i < orderedChildren.size(); i++) {
            layoutItem(i, false);
        }
    }

    protected void layoutItem(int index, boolean updateJustVisible) {
        Node child = orderedChildren.get(index);
        if (orientation == Orientation.HORIZONTAL) {
            layoutInArea(child, offset + (index * itemSize), 0, itemSize, getHeight(), 0, HPos.LEFT, VPos.TOP);
        } else {
            layoutInArea(child, 0, offset + (index * itemSize), getWidth(), itemSize, 0, HPos.LEFT, VPos.TOP);
        }
    }

    /**
     * Re-centres only when the size actually changes.
     */
    public void setItemSize(int newSize, int todayIndex, double viewWidth) {
        if (newSize == itemSize)
            return;

        itemSize = newSize;
        centerViews(todayIndex, viewWidth);
    }

    public void viewedRange(double startLayoutX, double endLayoutX) {
        if (orderedChildren.size() == 0)
            return;

        // While the view start lies before the end of the first item, items are pulled from the
        // end to the front; each shift lowers offset, moving the first item's end back.
        while (startLayoutX < offset + (orientation == Orientation.HORIZONTAL ? ((Region)orderedChildren.get(0)).getWidth() : ((Region)orderedChildren.get(0)).getHeight())) {
            shiftLeft(orderedChildren.get(orderedChildren.size() - 1));
        }

        // While the view end lies past the start of the last item, items move from the front to
        // the end; getLayoutX/Y reflect the position set by the last layoutItem call.
        while (endLayoutX > (orientation == Orientation.HORIZONTAL ? orderedChildren.get(orderedChildren.size() - 1).getLayoutX() : orderedChildren.get(orderedChildren.size() - 1).getLayoutY())) {
            shiftRight(orderedChildren.get(0));
        }
    }

    public void centerViews(int todayIndex, double viewWidth) {
        // Example: 7 items of 100 give 250000 - 350 = 249650, centring the block; layout happens
        // on the next pass.
        offset = MAXWIDTH / 2 - (orderedChildren.size() * itemSize) / 2;
        requestLayout();
    }

    /**
     * Children must be added here, not only through getChildren, because layout walks
     * orderedChildren.
     */
    public <T extends Region & CalendarDisplay> void addChild(T child) {
        orderedChildren.add(child);
        this.getChildren().add(child);
    }

    public List<Node> getOrderedChildren() {
        return orderedChildren;
    }

}
