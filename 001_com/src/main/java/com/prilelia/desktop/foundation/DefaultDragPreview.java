/*
 * Drag preview for nodes moved within the calendar views, working on the static state in
 * DragDropContainer. On drop, handleDragDropped either copies or moves right away, or shows a menu
 * offering move, copy, cancel and copy with notifications. Every path ends with
 * DragDropContainer.endDrag, which calls the current preview's onDragEnd; here that puts the node
 * into its target pane and clears the shared node and pane. applyToTask turns the dragged event
 * into a task.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.ActionBarOverlay;
import com.prilelia.desktop.view.day.DraggableEvent;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Dimension2D;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.SystemUtils;

/**
 * Standard drag preview with drop menu.
 */
public class DefaultDragPreview extends DragPreview {
    @Override
    public final void onDragEnd(boolean animated) {
        super.onDragEnd(animated);

        // The dragging flag is cleared whether or not the node changes pane.
        if (DragDropContainer.draggedNode instanceof DraggableEvent) {
            ((DraggableEvent) DragDropContainer.draggedNode).setDragging(false);
        }

        // The node is reparented only when the target differs from its current parent: it is
        // removed from the old pane and inserted into targetPane at insertIndex.
        if (DragDropContainer.targetPane != DragDropContainer.draggedNode.getParent()) {
            if (DragDropContainer.draggedNode != null && DragDropContainer.draggedNode.getParent() != null) {
                ((Pane) DragDropContainer.draggedNode.getParent()).getChildren().remove(DragDropContainer.draggedNode);
            }

            DragDropContainer.targetPane.getChildren().add(DragDropContainer.insertIndex, DragDropContainer.draggedNode);

            if (animated) {
                // When animated, the node is placed at the stored dragOffset; otherwise it keeps
                // its current layout position.
                DragDropContainer.draggedNode.relocate(DragDropContainer.dragOffset.getX(), DragDropContainer.dragOffset.getY());
            }
        }

        // Clearing the shared node and pane ends the drag, and getPreviewSize reads draggedNode,
        // so it has to be called before this.
        DragDropContainer.draggedNode = null;
        DragDropContainer.targetPane = null;
    }

    @Override
    public final Dimension2D getPreviewSize() {
        return new Dimension2D(DragDropContainer.draggedNode.getWidth(), DragDropContainer.draggedNode.getHeight());
    }

    /**
     * EditingEventDragPreview overrides this to return false.
     */
    public boolean isDropMenuEnabled() {
        return true;
    }

    public void handleDragDropped(DragEvent dragEvent,
                                  Date startTime,
                                  CalendarDataManager calendarDataManager,
                                  Pane dropParentPane,
                                  WeakReference<Pane> strongSourcePane,
                                  WeakReference<Pane> strongDraggedNodePane,
                                  CalendarActionsManager actionsManager,
                                  ResourceBundle dateFormatResource,
                                  MinutesProvider minutesProvider
    ) {
        Pane sourcePane = null;
        Pane draggedNodePane = null;
        // Either pane may already have been collected; in that case the drop falls back to the
        // parent pane and the raw event coordinates.
        if (strongSourcePane != null) sourcePane = strongSourcePane.get();
        if (strongDraggedNodePane != null) draggedNodePane = strongDraggedNodePane.get();

        double localDropX, localDropY;
        Pane dropMenuPane;

        // The menu is shown on the source pane, so the drop point is shifted by the screen
        // distance between the two panes. For example, x 50 in a pane at screen x 300 with the
        // source at 200 gives 150. Y is first offset by the preview height, or by 0 when no
        // preview is set.
        if (sourcePane != null && draggedNodePane != null) {
            // Convert the drop position into the coordinates of the source pane
            localDropX = dragEvent.getX() + draggedNodePane.localToScreen(0, 0).getX() - sourcePane.localToScreen(0, 0).getX();
            double previewHeight = (DragDropContainer.preview != null) ? DragDropContainer.preview.getPreviewSize().getHeight() : 0;
            localDropY = DialogUtils.centerOffset(dragEvent.getY(), previewHeight) +
                    draggedNodePane.localToScreen(0, 0).getY() - sourcePane.localToScreen(0, 0).getY();
            dropMenuPane = sourcePane;
        } else {
            // Use the drop position as it is
            localDropX = dragEvent.getX();
            localDropY = dragEvent.getY();
            dropMenuPane = dropParentPane;
        }

        // Shows a option dialog to insert the
        // dragged content as copy or move

        if (SystemUtils.IS_OS_WINDOWS && dragEvent.getTransferMode() == TransferMode.COPY) {
            // Drop with Ctrl
            final int eventLength = minutesProvider.getMinutes();
            // On Windows, a drop whose transfer mode is COPY copies at once without showing the
            // menu.
            DragDropContainer.handleDrop(dragEvent, DragDropContainer.MoveOrCopy.COPY, calendarDataManager, actionsManager,
                    startTime, eventLength);
            DragDropContainer.endDrag();
        } else if (PropertyUtils.getBooleanPropertyOrDefault("dragdropalwaysmove", false)) {
            // With the dragdropalwaysmove property set (it defaults to false), the menu is skipped
            // and the drop always moves.
            final int eventLength = minutesProvider.getMinutes();
            DragDropContainer.handleDrop(dragEvent, DragDropContainer.MoveOrCopy.MOVE, calendarDataManager, actionsManager,
                    startTime, eventLength);
            DragDropContainer.endDrag();
        } else {
            // Display a menu to select the drag mode
            ActionBarOverlay.showActionButtons(dropMenuPane, localDropX, localDropY, dateFormatResource,
                    e -> {
                        // The length is read when the user picks an option, not at drop time, so
                        // it reflects the provider's value at that moment.
                        final int eventLength = minutesProvider.getMinutes();
                        DragDropContainer.handleDrop(dragEvent, DragDropContainer.MoveOrCopy.MOVE, calendarDataManager, actionsManager,
                                startTime, eventLength);
                        DragDropContainer.endDrag();
                    },
                    e -> {
                        final int eventLength = minutesProvider.getMinutes();
                        DragDropContainer.handleDrop(dragEvent, DragDropContainer.MoveOrCopy.COPY, calendarDataManager, actionsManager, startTime, eventLength);
                        DragDropContainer.endDrag();
                    },
                    e -> {
                        // Cancel ends the drag without touching any event and tells the data
                        // manager that days changed.
                        DragDropContainer.endDrag();
                        calendarDataManager.notifyDaysChanged();
                    },
                    DragDropContainer.draggedEvent != null && DragDropContainer.draggedEvent.isRecurring(),
                    e -> {
                        // The flag passed just before this action is true only for a recurring
                        // dragged event; this action copies with sendNotifications set.
                        final int eventLength = minutesProvider.getMinutes();
                        DragDropContainer.handleDrop(dragEvent, DragDropContainer.MoveOrCopy.COPY, calendarDataManager, actionsManager,
                                startTime, eventLength, true);
                        DragDropContainer.endDrag();
                    }
            );
        }
    }

    @Override
    public final void applyToTask(GTasksTask task, ResourceBundle dateFormatResource) {
        // Requires a dragged event: the task takes its title, a note joined from its location and
        // comment, and a due date from its start time.
        super.applyToTask(task, dateFormatResource);

        task.setName(DragDropContainer.draggedEvent.getTitle());
        task.setNote(ContactTextUtils.joinNonBlank(DragDropContainer.draggedEvent.getLocation(), DragDropContainer.draggedEvent.getComment()));
        task.setDueDateFromDate(DragDropContainer.draggedEvent.getStartTime(), false);
    }
}
