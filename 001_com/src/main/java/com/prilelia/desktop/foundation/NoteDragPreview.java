/*
 * Drag preview for a list of notes. On drop, the inherited hook runs first and does nothing; then
 * the event's comment or the task's note is replaced with text that buildNoteText builds from all
 * of them. The title is left alone.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.Note;

import java.util.List;
import java.util.ResourceBundle;

final public class NoteDragPreview extends DragPreview {

    final public List<Note> notes;

    public NoteDragPreview(List<Note> notes) {
        this.notes = notes;
    }

    @Override
    public final void applyToEvent(Event event, ResourceBundle dateFormatResource, boolean isAllDay) {
        super.applyToEvent(event, dateFormatResource, isAllDay);
        event.setComment(EvernoteManager.getInstance().buildNoteText(notes));
    }

    @Override
    public final void applyToTask(GTasksTask task, ResourceBundle dateFormatResource) {
        super.applyToTask(task, dateFormatResource);
        task.setNote(EvernoteManager.getInstance().buildNoteText(notes));
    }
}
