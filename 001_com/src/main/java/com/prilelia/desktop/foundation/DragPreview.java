/*
 * Base for drag previews: the hooks for drag end and for filling a dropped event or task do
 * nothing, and the size stays zero unless a subclass overrides it.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;

import java.util.ResourceBundle;

import javafx.geometry.Dimension2D;

/**
 * Describes a generic drag preview.
 */
public class DragPreview {
    public void onDragEnd(boolean animated) {    }

    public void applyToEvent(Event event, ResourceBundle dateFormatResource, boolean isAllDay) {    }

    public Dimension2D getPreviewSize() {
        return new Dimension2D(0, 0);
    }

    public void applyToTask(GTasksTask task, ResourceBundle dateFormatResource) {

    }
}
