/*
 * Side panel for a multi-item selection that runs bulk actions on the shared events list: delete,
 * e-mail, move or copy SimpleEvents to a date, and template creation. Calendar, color and
 * individual-color controls appear only when at least one SimpleEvent is in the list, and they are
 * seeded from one such event. Each action writes through context.database, then calls
 * notifyDaysChanged with an empty day array, then refreshViews, and most of them end with
 * clearSelectionUnlessKept. The constructor builds the rows top to bottom and registers the view
 * as a data listener last. From then on calendarDataChanged rebuilds the entry list.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.foundation.AppThrowable;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ResultCallback;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.ViewLifecycle;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.edit.HBoxCalendarEventColors;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

/**
 * A detailed view for multiple events simultaneously
 */
public class MultiDetailView extends BasePaneRowsVBox implements ViewLifecycle, CalendarDataListener {

    /**
     * Holds one row per item; refreshEventList clears it and refills it through ViewEntryAdder on
     * every data change.
     */
    final VBox eventsBox;
    /**
     * The caller's list itself, not a copy, since only the reference is stored; the delete action
     * clears it, so the caller sees it empty.
     */
    private ObservableList<CalendarItem> events;
    private LayoutContext context;
    /**
     * The two individual-color fields stay null unless the proprietarycolors property is true and
     * a SimpleEvent is present.
     */
    private CheckBox individualColorCheckBox;
    private ColorPicker individualColorPicker;
    /**
     * Null when the list holds no SimpleEvent; the color callback reads this field only when it
     * fires, after the constructor has assigned it.
     */
    private HBoxCalendarEventColors eventColorsBox;

    public MultiDetailView(final ObservableList<CalendarItem> events, final LayoutContext context) {
        super(context.bundle);
        this.events = events;
        this.context = context;

        paneRows.addSectionHeader(context.bundle.getString("actions"));
        // delete button
        Button btnDelete = paneRows.addButton(context.bundle.getString("delete"), actionEvent -> {
            // The cancel button type is listed first, so it appears before delete in the dialog.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(this.context.bundle.getString("reallydeleteevents"));
            ButtonType btnOk = new ButtonType(this.context.bundle.getString("delete"));
            ButtonType btnCancel = new ButtonType(this.context.bundle.getString("cancel"));
            alert.getButtonTypes().setAll(btnCancel, btnOk);
            Optional<ButtonType> res = alert.showAndWait();
            // Only the delete button proceeds; closing the dialog or pressing cancel changes
            // nothing.
            if (res.isPresent() && res.get() == btnOk) {
                // Each item, of any type, is passed to updateEntry with false before the shared
                // list is emptied.
                this.events.forEach(e -> this.context.database.updateEntry(e, false));
                this.events.clear();
                this.context.database.notifyDaysChanged(new DayEntry[0]);
                this.context.actions.refreshViews();
                clearSelectionUnlessKept();
            }
        });
        btnDelete.getStyleClass().add("delete"); // special styling for the delete button
        // send via e-mail button
        paneRows.addButton(context.bundle.getString("sendasemail"), actionEvent -> {
            // The body is built from the items in list order, since forEachOrdered keeps that
            // order.
            StringBuilder body = new StringBuilder();
            this.events.stream().map(e -> {
                // Produces "startDate startTime - endDate endTime (duration)", a newline and the
                // title, then the optional location and comment lines, then a blank line that
                // separates entries.
                if (e instanceof SimpleEvent) {
                    SimpleEvent ev = (SimpleEvent) e;
                    // Despite the variable name, the database's short date format is used; both
                    // formats are rebuilt for every event, and times use the database time zone.
                    DateFormat mediumDateFormat = this.context.database.getShortDateFormat();
                    DateFormat timeFormat = CalendarEventStore.createTimeFormat(this.context.database.getTimeZone());
                    String result = mediumDateFormat.format(ev.getStartTime()) + " " + timeFormat.format(ev.getStartTime()) + " - "
                            + mediumDateFormat.format(ev.getEndTime()) + " " + timeFormat.format(ev.getEndTime()) + " ("
                            + EventDisplayHelper.formatDuration(ev.getStartTime(), ev.getEndTime()) + ")\n"
                            + ev.getDisplayTitle(this.context.database) + "\n";
                    if (ev.isHasLocation()) {
                        result += ev.getLocation() + "\n";
                    }
                    if (ev.isHasComment()) {
                        result += ev.getComment() + "\n";
                    }
                    result += "\n";
                    return result;
                } else if (e instanceof TaskItem) {
                    TaskItem t = (TaskItem) e;
                    // The task line is a checkbox marker and then the title; a completed task
                    // titled "Report" with no due date gives "[x] Report\n", and with a due date
                    // the formatted date and a space come before the title.
                    String result = "[" + (t.isCompleted() ? "x" : " ") + "] ";
                    if (t.isHasDueDate()) {
                        DateFormat mediumDateFormat = this.context.database.getShortDateFormat();
                        result += mediumDateFormat.format(t.getDueDateAsDate(this.context.database.getTimeZone())) + " ";
                    }
                    result += t.getDisplayTitle(this.context.database) + "\n";
                    return result;
                } else {
                    // Items that are neither events nor tasks add nothing to the mail.
                    return "";
                }
            }).forEachOrdered(body::append);
            // The two leading arguments are passed as empty strings; only the body carries
            // content.
            Browser.createEmail("", "", body.toString(), this.context);
        });
        // move to date button
        paneRows.addButton(context.bundle.getString("movetodate"), actionEvent -> {
            // The picker starts at the first item's date, computed in the database time zone.
            SimpleObjectProperty<Date> date = new SimpleObjectProperty<>(this.events.get(0).getDate(this.context.database.getTimeZone()));
            DatePickerDialog dialog = new DatePickerDialog(this.context.database, this.context.bundle, date);
            // The work runs when the dialog's refresher fires; tasks and other non-event items are
            // skipped.
            dialog.refresher.addListener(() -> {
                this.events.stream().filter(e -> e instanceof SimpleEvent).map(e -> (SimpleEvent) e).forEach(e -> {
                    try {
                        // Each event goes to rescheduleEvent together with getEventsInRange for
                        // the chosen date and its own start time; the notification flag comes from
                        // dragdropsendsnotifications, which defaults to false.
                        this.context.database.rescheduleEvent(e, this.context.database.getEventsInRange(date.get(), e.getStartTime()),
                                PropertyUtils.getBooleanPropertyOrDefault("dragdropsendsnotifications", false), false, null);
                    } catch (AppThrowable appThrowable) {
                        // A failure shows an error for that event, and the loop goes on with the
                        // remaining events.
                        appThrowable.printStackTrace();
                        DialogUtils.showError(this.context.bundle.getString("recurrence_cannot_create_exception"), this.context.bundle, getScene().getWindow());
                    }
                });
                this.context.database.notifyDaysChanged(new DayEntry[0]);
                this.context.actions.refreshViews();
                clearSelectionUnlessKept();
            });
            dialog.showDatePicker(getScene().getWindow());
        });
        // copy to date button
        paneRows.addButton(context.bundle.getString("copytodate"), actionEvent -> {
            SimpleObjectProperty<Date> date = new SimpleObjectProperty<>(this.events.get(0).getDate(this.context.database.getTimeZone()));
            DatePickerDialog dialog = new DatePickerDialog(this.context.database, this.context.bundle, date);
            dialog.refresher.addListener(() -> {
                // Same shape as the move action, but it calls moveEventToDate, which declares no
                // checked exception, so there is no per-event error handling.
                this.events.stream().filter(e -> e instanceof SimpleEvent).map(e -> (SimpleEvent) e).forEach(e ->
                        this.context.database.moveEventToDate(e, this.context.database.getEventsInRange(date.get(), e.getStartTime())));
                this.context.database.notifyDaysChanged(new DayEntry[0]);
                this.context.actions.refreshViews();
                clearSelectionUnlessKept();
            });
            dialog.showDatePicker(getScene().getWindow());
        });
        // create template button
        paneRows.addButton(context.bundle.getString("createtemplate"), actionEvent -> {
            // With an empty list the button does nothing.
            if (this.events.size() != 0) {
                // A single folder is named after the first item's title, marked as linked events,
                // and registered through addOrder before any template is created in it.
                TemplateFolder newFolder = new TemplateFolder();
                newFolder.setName(this.events.get(0).getDisplayTitle(this.context.database));
                newFolder.setLinkedEvents(true);
                TemplatesManager.getInstance().addOrder(null, newFolder);
                // Only SimpleEvents become templates, each one resolved to its full Event first.
                this.events.filtered(e -> e instanceof SimpleEvent).forEach(e -> {
                    Event newTemplate = this.context.database.resolveEvent((SimpleEvent) e);
                    TemplatesManager.getInstance().createTemplate(newTemplate, newFolder, this.context.database);
                });
                // One confirmation is shown after all templates exist, not one per event.
                DialogUtils.showMessage(this.context.bundle.getString("templatecreated"), "information", this.context.bundle, null, null);
            }
        });

        Optional<CalendarItem> first = events.stream().filter(e -> e instanceof SimpleEvent).findAny();
        if (first.isPresent()) {
            SimpleEvent firstEvent = (SimpleEvent) first.get();
            // calendar combo box
            HBox calendarCombo = Utils.labeledCalendarCombo(context.bundle.getString("calendar"), context.database.getVisibleCalendars(true),
                    context.database.getCalendarOf(firstEvent), null);
            ComboBox<Calendar> combo = Utils.findChild(ComboBox.class, calendarCombo);
            SimpleEvent simpleEvent = (SimpleEvent) this.events.stream().filter(e -> e instanceof SimpleEvent).findAny().get();
            // Non-event items count as matching. If two events sit in calendars 3 and 5, the
            // result is true and the combo is blanked.
            boolean eventsBelongToDifferentCalendars = !this.events.stream().allMatch(e -> {
                if (e instanceof SimpleEvent) {
                    SimpleEvent ev = (SimpleEvent) e;
                    return ev.getFkCalendar() == simpleEvent.getFkCalendar();
                }
                return true;
            });
            // This runs before the selection listener is attached, so clearing the value does not
            // open the confirmation dialog.
            if (eventsBelongToDifferentCalendars) {
                combo.setValue(null); // clear the preselected calendar
                combo.setPromptText(context.bundle.getString("eventsbelongtodifferentcalendars"));
            }
            // Any selection change asks once for confirmation and then moves every SimpleEvent in
            // the list to the new calendar.
            combo.getSelectionModel().selectedItemProperty().addListener((observableValue, oldCalendar, newCalendar) -> {
                // confirm
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setContentText(context.bundle.getString("reallyallchangecalendar"));
                ButtonType btnOk = new ButtonType(context.bundle.getString("ok"));
                ButtonType btnCancel = new ButtonType(context.bundle.getString("cancel"));
                alert.getButtonTypes().setAll(btnCancel, btnOk);
                Optional<ButtonType> res = alert.showAndWait();
                if (res.isPresent() && res.get() == btnOk) {
                    events.stream().filter(e -> e instanceof SimpleEvent).map(e -> (SimpleEvent) e).forEach(ev -> {
                        // Work is done on the resolved Event, which is what ends up saved.
                        Event r = context.database.resolveEvent(ev);
                        // remember orig calendar id to find the event again if it is moved to another account
                        if (r.getOrigCalendarId() == null) {
                            Calendar origCalendar = context.database.getCalendarOf(ev);
                            r.setOrigCalendarId(origCalendar.getIdurl());
                        }
                        // If the orig calendar ID is set, then find the original calendar, which may belong to a different account.
                        if (!StringUtils.isBlank(r.getOrigCalendarId())) {
                            Calendar c = CalendarDataManager.instance.getCalendarOf((SimpleEvent) r);
                            // When the original calendar's account differs from the target's, the
                            // event is recreated. A copy is built with the user's data, the old
                            // event is deleted, and the copy is saved before its calendar is set
                            // below.
                            if (c.getFkAccount() != newCalendar.getFkAccount()) {
                                Event oldEvent = r;
                                r = Event.eventInitWithUserDataOfEvent(r, new ConvertTranslations(), CalendarDataManager.instance);
                                CalendarDataManager.instance.deleteEvent(oldEvent);
                                Database.getInstance().save(r);
                            }
                        }
                        // Applies to whichever object r now refers to, the original or the
                        // recreated copy, and marks it for upload.
                        r.setFkCalendar(newCalendar.getPk());
                        r.setNeedsUpload(true);
                        context.database.saveEventChanges(r, false, true, true);
                    });
                    context.database.notifyDaysChanged(new DayEntry[0]);
                    context.actions.refreshViews();
                    clearSelectionUnlessKept();
                }
            });
            paneRows.addNodeAt(calendarCombo, null, 0);

            // colors
            Calendar cal = context.database.getCalendarOf(firstEvent);
            // The callback acts only when it receives false. It then writes the box's selected
            // color index to every writable SimpleEvent; unwritable events are skipped.
            eventColorsBox = new HBoxCalendarEventColors(enabled -> {
                if (!enabled) {
                    events.forEach(e -> {
                        if (e instanceof SimpleEvent) {
                            try {
                                SimpleEvent ev = (SimpleEvent) e;
                                if (context.database.isEventWritable(ev)) {
                                    Event resolved = context.database.resolveEventTimes(ev);
                                    // A recurring event is replaced by the result of
                                    // createOccurrenceException before the color is set, and that
                                    // result is what gets saved.
                                    if (resolved.isRecurring()) {
                                        resolved = context.database.createOccurrenceException(resolved, false);
                                    }
                                    resolved.setEventColorIndex(eventColorsBox.getSelectedEventColor());
                                    context.database.saveEvent(resolved);
                                }
                            } catch (Throwable appThrowable) {
                                // The occurrence exception is thrown undeclared; anything else goes on.
                                if (!(appThrowable instanceof AppThrowable)) throw appThrowable;
                                appThrowable.printStackTrace();
                                DialogUtils.showError(appThrowable);
                            }
                        }
                    });
                    // Refreshes once after the loop rather than per event; the selection is kept
                    // here.
                    context.database.notifyDaysChanged(new DayEntry[0]);
                    context.actions.refreshViews();
                }
                // The callback has a Kotlin function type, so it must return Unit.
                return Unit.INSTANCE;
            }, cal, firstEvent);
            paneRows.addRegionWithTopMargin(eventColorsBox, 8);

            eventColorsBox.setTriggerAllChanges(true);
            // The color box is enabled only when the seed event's calendar is a Google calendar.
            DialogUtils.setEnabledForGoogle(eventColorsBox, cal.getCalendarType() == Calendar.CalendarType.GOOGLE);
            if (PropertyUtils.getBooleanPropertyOrDefault("proprietarycolors", false)) {
                HBox colorHBox = new HBox(5);
                individualColorCheckBox = new CheckBox(context.bundle.getString("color"));
                // The checkbox starts from the seed event only; other events' individual colors
                // are not consulted.
                individualColorCheckBox.setSelected(firstEvent.individualColor() != null);
                individualColorCheckBox.selectedProperty().addListener(new ViewToggleListener(this, events, context));
                colorHBox.getChildren().add(individualColorCheckBox);
                colorHBox.setAlignment(Pos.CENTER_LEFT);
                // The picker starts at the event's displayed color and is then overridden by its
                // individual color when one is set.
                individualColorPicker = new ColorPicker(DialogUtils.toColor(EventDisplayHelper.getEventColor(firstEvent,
                        true, cal, false)));
                if (firstEvent.individualColor() != null) {
                    individualColorPicker.setValue(DialogUtils.toColor(firstEvent.individualColor().intValue()));
                }
                // The picker is visible only while the checkbox is ticked.
                individualColorPicker.visibleProperty().bind(individualColorCheckBox.selectedProperty());
                // Every color change reapplies to all events, using the checkbox's current state.
                individualColorPicker.valueProperty().addListener((observableValue, oldColor, newColor) ->
                        applyIndividualColors(individualColorCheckBox.isSelected(), events, context));
                colorHBox.getChildren().add(individualColorPicker);
                paneRows.addRegionWithTopMargin(colorHBox, 5);
            }
        }
        // The keep-selection checkbox uses the same key, mulkeepsel, that clearSelectionUnlessKept
        // reads.
        paneRows.addNodeAt(Utils.checkBox(context.bundle.getString("keepselectionafterperformingaction"), "mulkeepsel", false),
                null, 0);
        paneRows.addSectionHeader(context.bundle.getString("events"));
        eventsBox = new VBox(5);
        paneRows.addNodeAt(eventsBox, null, 0);
        refreshEventList(events, context);
        // Registered only after eventsBox is filled, so calendarDataChanged never sees an unbuilt
        // view.
        context.database.addListener(this);
    }

    private void refreshEventList(ObservableList<CalendarItem> events, LayoutContext context) {
        eventsBox.getChildren().clear();
        // ViewEntryAdder serves as the Consumer that builds each item's row, given this view and
        // the context.
        events.forEach(new ViewEntryAdder(this, context));
    }

    /**
     * Example: enabled true stores the picker's color as an int on each writable SimpleEvent;
     * false stores null, which removes the individual color. Recurring events get an occurrence
     * exception first.
     */
    final void applyIndividualColors(Boolean enabled, ObservableList<CalendarItem> events, LayoutContext context) {
        events.forEach(item -> {
            if (item instanceof SimpleEvent) {
                try {
                    SimpleEvent e = (SimpleEvent) item;
                    if (context.database.isEventWritable(e)) {
                        Event resolved = context.database.resolveEventTimes(e);
                        if (resolved.isRecurring()) {
                            resolved = context.database.createOccurrenceException(resolved, false);
                        }
                        resolved.setIndividualColor(enabled ? DialogUtils.colorToInt(individualColorPicker.getValue()) : null);
                        context.database.saveEvent(resolved);
                    }
                } catch (Throwable appThrowable) {
                    // The occurrence exception is thrown undeclared; anything else goes on.
                    if (!(appThrowable instanceof AppThrowable)) throw appThrowable;
                    appThrowable.printStackTrace();
                    DialogUtils.showError(appThrowable);
                }
            }
        });
        // Refreshes once after all events are saved.
        context.database.notifyDaysChanged(new DayEntry[0]);
        context.actions.refreshViews();
    }

    private void clearSelectionUnlessKept() {
        // The property defaults to false, so the selection is cleared unless the user ticked the
        // keep option.
        if (!PropertyUtils.getBooleanPropertyOrDefault("mulkeepsel", false)) {
            context.actions.setSelectedEvent((SimpleEvent) null);
        }
    }

    @Override
    public void leaveView() {
    }

    @Override
    public void canBeClosed(ResultCallback<Boolean> result) {
        // Closing is always allowed at once; the view holds no unsaved state.
        result.finished(Boolean.TRUE);
    }

    @Override
    public void setIsInPopUpWindow(boolean isInPopUpWindow) {
    }

    public void onClose() {
        // Unlike clearSelectionUnlessKept, this clears the selection whatever the keep setting is.
        context.actions.setSelectedEvent((SimpleEvent) null);
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/multidetailview.fxml";
    }

    @Override
    public void calendarDataChanged() {
        // The rebuild runs through runLater because eventsBox is a scene node, and JavaFX requires
        // changes to live scene nodes on the application thread.
        Platform.runLater(() -> refreshEventList(events, context));
    }

    @Override
    public void calendarDataFilterChanged() {
    }
}
