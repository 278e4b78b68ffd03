/*
 * Builds the reminder settings page as sections of rows: default reminders for new events, sound,
 * popup fonts, general switches and an expert list of upcoming reminders. The default reminder
 * rows mirror ReminderRegistry's list. Adding, changing or deleting a reminder writes straight to
 * the database and the registry list, and a listener on that list rebuilds the rows after every
 * change. Most other controls are tied to named persistent properties through Utils helpers and
 * PersistentBooleanProperty.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.TimedReminder;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.ReminderRegistry;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.edit.ReminderRow;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class SettingsReminders extends BasePaneRowsVBox {
    private final VBox reminderBox;
    private final ResourceBundle messages;
    private final CalendarDataManager calendarData;
    /**
     * Kept in a field because the registry list holds it only through a WeakListChangeListener.
     * Without this strong reference the listener could be garbage-collected, and the rows would
     * stop refreshing.
     */
    private final ListChangeListener<Reminder> reminderListListener;
    private final LayoutContext programSettings;

    public SettingsReminders(LayoutContext programSettings) {
        super(programSettings.bundle);
        messages = programSettings.bundle;
        calendarData = programSettings.database;
        this.programSettings = programSettings;

        paneRows.addSectionHeader(messages.getString("defaultremindersfornewevents"));
        reminderBox = new VBox(5.0);
        // This box is filled from the registry now and rebuilt on every change to the registry
        // list.
        paneRows.addNodeAt(reminderBox, null, 0);
        refreshReminderRows(reminderBox);

        var buttonEdit = new Button(messages.getString("edit_reminder_add"));
        // Saves a new reminder with event key 0 first, then adds it to the registry, whose
        // listener adds its row.
        buttonEdit.setOnAction(a -> {
            ReminderRegistry registry = ReminderRegistry.getInstance();
            Reminder reminder = new Reminder();
            reminder.setFkEvent(0);
            Database.getInstance().save(reminder);
            registry.reminders.add(reminder);
        });
        paneRows.addNodeAt(buttonEdit, null, 0);
        reminderListListener = a -> {
            refreshReminderRows(reminderBox);

            // Caps the default list at five. With five reminders the add button is disabled, and
            // deleting one to leave four enables it again.
            buttonEdit.setDisable(ReminderRegistry.getInstance().reminders.size() >= 5);
        };
        ReminderRegistry.getInstance().reminders.addListener(new WeakListChangeListener<>(reminderListListener));

        paneRows.addSectionHeader(messages.getString("sound"));
        paneRows.addNodeAt(Utils.checkBox(messages.getString("sound"), "reminderssound", false), null, 0);

        paneRows.addSoundChooser("remindersoundfile", messages);

        paneRows.addSectionHeader(messages.getString("popupwindow"));
        paneRows.addNodeAt(Utils.fontPicker(messages.getString("font"), "rempoptitle", "12:0", messages), null, 0);
        // The description font defaults to the stored title font, or 12:0 if none is stored. That
        // value is read once, when the page is built.
        paneRows.addNodeAt(Utils.fontPicker(messages.getString("descriptionfont"), "rempopdescription", PropertyUtils.getPropertyOrDefault("rempoptitle", "12:0"), messages), null, 0);

        paneRows.addSectionHeader(messages.getString("general"));
        // The first callback adds the sub-rows under the activate switch, which is stored as
        // activatereminders and defaults to true. The second callback adds nothing.
        paneRows.addCheckBoxWithSubItems(messages.getString("activatereminders"),
                new PersistentBooleanProperty("activatereminders", true),
                x -> {
                    Button buttonChooseCalendars = new Button(messages.getString("choosecalendarreminders"));
                    buttonChooseCalendars.setOnAction(a -> {
                        DialogUtils.openDialog(messages.getString("reminders"), "/com/prilelia/desktop/controller/calendarlist.fxml", programSettings, r -> {}, true);
                    });
                    x.addNodeAt(buttonChooseCalendars, null, 0);
                    x.addNodeAt(Utils.timeChooser(messages.getString("alldayremindertime"), "remindersallday", "12:00"), null, 0);
                    x.addNodeAt(Utils.checkBox(messages.getString("automaticallydismissremindersofpastevents"), "remautodispastev", false), null, 0);
                }, x -> {});

        paneRows.addSectionHeader(messages.getString("expert"));
        paneRows.addButton(messages.getString("upcomingreminders"), x -> {
            // Builds one line per pending notification: the formatted time, then the event title,
            // else the task name, else the snoozed alert body, else a question mark.
            List<TimedReminder> list = programSettings.actions.pendingNotifications();
            StringBuilder b = new StringBuilder();
            list.forEach(r -> {
                b
                        .append(calendarData.formatDateTime(r.time)).append(" ")
                        .append(r.event != null ? r.event.getTitle() : (r.task != null ? r.task.getName() : r.snoozed != null ? r.snoozed.getAlertbody() : "?"))
                        .append("\n");
            });
            TextArea textArea = new TextArea(b.toString());

            DialogUtils.showNodeDialog(messages.getString("upcomingreminders"), textArea, true, getScene().getWindow());
        });
    }

    private void refreshReminderRows(VBox reminderBox) {
        // Rebuilds every row from scratch, so it is run at construction and again on each change
        // to the registry list.
        reminderBox.getChildren().clear();
        for (Reminder reminder : ReminderRegistry.getInstance().reminders) {
            var reminderRow = new ReminderRow(reminder, null, calendarData, messages)
                    .setDeletedListener(r -> {
                        ReminderRegistry registry = ReminderRegistry.getInstance();
                        Database.getInstance().deleteEntity(r);
                        registry.reminders.remove(r);
                    })
                    .setChangedListener(r -> {
                        // Edits are saved immediately. The assert, checked only when assertions
                        // are enabled, requires the reminder to still be in the registry.
                        ReminderRegistry registry = ReminderRegistry.getInstance();
                        assert registry.reminders.contains(r);
                        Database.getInstance().save(r);
                    });
            reminderBox.getChildren().add(reminderRow);
        }
    }
}
