/*
 * Drag preview for the event open in the editor. A drop neither saves nor shows the move or copy
 * menu. It sets the editor's start time to the drop time when the dragged event is an
 * EditingEvent, and does nothing otherwise.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.scene.input.DragEvent;
import javafx.scene.layout.Pane;

final public class EditingEventDragPreview extends DefaultDragPreview {
    @Override
    public final void handleDragDropped(DragEvent dragEvent, Date startTime, CalendarDataManager calendarDataManager, Pane dropParentPane, WeakReference<Pane> strongDraggedNodePane, WeakReference<Pane> strongTargetPane, CalendarActionsManager actionsManager, ResourceBundle dateFormatResource, MinutesProvider minutesProvider) {
        if (DragDropContainer.draggedEvent instanceof EditingEvent) {
            ((EditingEvent) DragDropContainer.draggedEvent).editableEvent.editor.setEventStartTime(startTime);
        }
    }

    @Override
    public final boolean isDropMenuEnabled() {
        return false;
    }
}
