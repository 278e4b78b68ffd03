/*
 * Consumer that turns each calendar item into a row in a MultiDetailView's eventsBox. Events
 * become agenda text views, and anything else is cast to TaskItem and shown as a task list entry.
 * Each row is wrapped with a writable hint and sized from the view's width.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.WritableHintWrapper;
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.function.Consumer;

import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

final class ViewEntryAdder implements Consumer {
    private LayoutContext settings;
    private MultiDetailView view;

    ViewEntryAdder(MultiDetailView view, LayoutContext settings) {
        this.view = view;
        this.settings = settings;
    }

    @Override
    public final void accept(Object obj) {
        // A non-CalendarItem argument throws ClassCastException here, and a CalendarItem that is
        // neither an event nor a task does the same in the else branch.
        CalendarItem item = (CalendarItem) obj;
        ViewEntryAdder selfView = this;
        Pane node;
        // Only events ask the database; task rows always keep writable true.
        boolean writable = true;
        if (item instanceof SimpleEvent) {
            Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
            // Falls back to the unresolved item when resolveEventTimes returns null.
            SimpleEvent event = selfView.settings.database.resolveEventTimes((SimpleEvent) item);
            if (event == null) {
                event = ((SimpleEvent) item);
            }
            node = new AgendaViewTextEventView(event, selfView.settings.database, selfView.settings.actions, null,
                    null, false, font, selfView.settings.bundle, true, true, selfView.settings);
            writable = selfView.settings.database.isEventWritable(event);
        } else {
            node = new TaskListEntry((TaskItem) item, false, selfView.settings, null, true, true, false,
                    true, 0, selfView.settings.database.getNetworkService().getAccountForTask((TaskItem) item), true);
        }
        WritableHintWrapper wrapper = new WritableHintWrapper(node, writable, selfView.settings.bundle);
        // The binding keeps the row 16 pixels narrower than the view as it resizes.
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the view's maximum width becomes
        // its preferred width.
        wrapper.prefWidthProperty().bind(selfView.view.widthProperty().subtract(16));
        selfView.view.setMaxWidth(Double.NEGATIVE_INFINITY);
        selfView.view.eventsBox.getChildren().add(wrapper);
    }
}
