/*
 * Lays out children along one axis with a size worked out per child instead of one shared item
 * size. The size is the child's computeWidth or computeHeight when it implements those views,
 * otherwise its preferred size, and never below its minimum. Each child starts where the previous
 * child currently ends, and the first starts at offset. During a shift, size changes of items
 * before the visible area are absorbed by moving offset and re-packing the earlier children, so
 * on-screen content does not jump. centerViews places a given index in the middle using the
 * children's actual sizes.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.agenda.HeightComputingView;
import com.prilelia.desktop.view.agenda.WidthComputingView;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

public abstract class ReorderIndividualSizesLayout extends ReorderLayout {
	
	private ScrollPane scrollPane;

	public ReorderIndividualSizesLayout(int minHeight, Orientation orientation, int firstDayOffset, ScrollPane scrollPane) {
		super(minHeight, orientation, firstDayOffset);
		this.scrollPane = scrollPane;
	}
	
	@Override
	protected final void layoutItem(int index, boolean updateJustVisible) {
		
		Region child = (Region)orderedChildren.get(index);
		
		Node previousChild = index > 0 ? orderedChildren.get(index - 1) : null;
		// Running coordinate along the axis (x when horizontal, y when vertical); it reads the
		// previous child's current position, so a full pass must lay children out in index order,
		// as layoutChildren does.
		int layoutX = previousChild != null ? orientation == Orientation.HORIZONTAL ? (int)(previousChild.getLayoutX() + ((Region)previousChild).getWidth()) : (int)(previousChild.getLayoutY() + ((Region)previousChild).getHeight()) : offset;
		if (orientation == Orientation.HORIZONTAL) {
			
			double extraWidth;
			if (child instanceof WidthComputingView) {
				WidthComputingView agendaView = (WidthComputingView) child;
				extraWidth = agendaView.computeWidth();
			} else {
				extraWidth = child.prefWidth(getHeight());
			}
			
			extraWidth = Math.max(extraWidth, child.getMinWidth());
			
			// Example: a child starting left of the scroll offset that grows from 100 to 120 gives
			// delta 20; offset and layoutX move back by 20 so the child's end stays put, and
			// children 0 to index-1 are relocated from the new offset.
			if(updateJustVisible && layoutX < Utils.getHorizontalScrollOffset(scrollPane)) {
				//Adjust offset to keep the current screen visible
				double delta = extraWidth - child.getWidth();
				if(delta != 0.0) {
					offset -= delta;
					layoutX -= delta;
					
					int newLayoutX = offset;
					for(int previousIndex=0;previousIndex<index;previousIndex++) {
						Region previousChildToScale = (Region)orderedChildren.get(previousIndex);
						previousChildToScale.relocate(newLayoutX, 0);
						newLayoutX += previousChildToScale.getWidth();
					}
				}
			}
			
			if(index == 0) {
				// Index 0 records the leading item's size here, as the shift methods do.
				leadingItemSize = extraWidth;
			}
			
			layoutInArea(child, layoutX, 0, extraWidth, getHeight(), 0, HPos.LEFT, VPos.TOP);
		} else {
			double extraWidth;
			if (child instanceof HeightComputingView) {
				HeightComputingView agendaView = (HeightComputingView) child;
				extraWidth = agendaView.computeHeight();
			} else {
				// Setting -1 (computed size) discards any earlier explicit preferred height so
				// prefHeight is recomputed from the content for the current width.
				child.setPrefHeight(-1);
				extraWidth = child.prefHeight(getWidth());
			}
			extraWidth = Math.max(extraWidth, child.getMinHeight());
			
			if(updateJustVisible && layoutX < Utils.getVerticalScrollOffset(scrollPane)) {
				//Adjust offset to keep the current screen visible
				double delta = extraWidth - child.getHeight();
				if(delta != 0.0) {
					offset -= delta;
					layoutX -= delta;
					
					int newLayoutX = offset;
					for(int previousIndex=0;previousIndex<index;previousIndex++) {
						Region previousChildToScale = (Region)orderedChildren.get(previousIndex);
						previousChildToScale.relocate(0, newLayoutX);
						newLayoutX += previousChildToScale.getHeight();
					}
				}
			}
			
			if(index == 0) {
				leadingItemSize = extraWidth;
			}
			
			layoutInArea(child, 0, layoutX, getWidth(), extraWidth, 0, HPos.LEFT, VPos.TOP);
		}
	}
	
	@Override
	public void centerViews(int todayIndex, double viewWidth) {
		if(orderedChildren.size() == 0)
			return;
		
		int todayIndexOffset = 0;
		for(int index=0;index<todayIndex;index++) {
			Region c = (Region)orderedChildren.get(index);
			if(c.isManaged()) {
				todayIndexOffset += orientation == Orientation.HORIZONTAL ? c.getWidth() : c.getHeight();
			}
		}
		
		// Example: MAXWIDTH 500000, viewWidth 800 and managed children before todayIndex totalling
		// 300 give offset 250000 - 400 - 300 = 249300, so that child starts at 249600, the left
		// edge of a view centred on the extent.
		offset = (int)(MAXWIDTH / 2.0 - viewWidth / 2.0 - todayIndexOffset);
		// Lays out immediately rather than requesting a layout pass, so positions are up to date
		// when this returns.
		layoutChildren();
	}

}
