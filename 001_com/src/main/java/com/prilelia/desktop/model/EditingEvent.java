/*
 * Event subtype used during editing. It can never be selected, can be dragged only when not
 * recurring, and supplies its own drag preview. It also carries a separate original start time, an
 * EditingEventWrapper and its own change notifier.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.foundation.ChangeNotifier2;
import com.prilelia.desktop.foundation.DragPreview;
import com.prilelia.desktop.foundation.EditingEventDragPreview;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.EditingEventWrapper;

import java.util.Date;

public class EditingEvent extends Event {

    public Date originalEventStartTime;

    public EditingEventWrapper editableEvent;

    public ChangeNotifier2 simpleChangeListenerManager = new ChangeNotifier2();

    @Override
    public boolean isDraggable() {
        // Cannot drag a recurring event
        return !isRecurring();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public DragPreview createDragDropContainer() {
        return new EditingEventDragPreview();
    }

    /**
     * Copies the ten editable attributes, calendar key included, from another editing event;
     * originalEventStartTime, editableEvent and the notifier keep their values.
     */
    public void updateAttributesFrom(EditingEvent e) {
        setTitle(e.getTitle());
        setStartTime(e.getStartTime());
        setEndTime(e.getEndTime());
        setAllday(e.isAllday());
        setLocation(e.getLocation());
        setComment(e.getComment());
        setRecurrence(e.getRecurrence());
        setEventColorIndex(e.getEventColorIndex());
        setIndividualColor(e.individualColor());
        setFkCalendar(e.getFkCalendar());
    }

}
