/*
 * Drag preview for mail messages that fills a dropped event or task from them. The title is the
 * messages' subjects joined by ContactTextUtils.joinObjects, and AppUtils builds the comment or
 * note from the whole list. Both hooks overwrite those fields and ignore the resource bundle and
 * the all-day flag.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.mails.MailMessage;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

final public class MailDragPreview extends DragPreview {
    final public List<MailMessage> messages;

    public MailDragPreview(List<MailMessage> messages) {
        this.messages = messages;
    }

    @Override
    public final void applyToEvent(Event event, ResourceBundle dateFormatResource, boolean isAllDay) {
        event.setTitle(ContactTextUtils.joinObjects(messages.stream().map(r -> r.subject).collect(Collectors.toList())));
        event.setComment(AppUtils.INSTANCE.buildMessagesComment(messages));
    }

    @Override
    public final void applyToTask(GTasksTask task, ResourceBundle dateFormatResource) {
        task.setTitle(ContactTextUtils.joinObjects(messages.stream().map(r -> r.subject).collect(Collectors.toList())));
        task.setNote(AppUtils.INSTANCE.buildMessagesComment(messages));
    }
}
