/*
 * Builds the settings form for one calendar as a column of rows. The Calendar object is edited in
 * place and saved to the database when a text field loses focus or an icon is picked. The rows
 * depend on calendar type: local calendars edit the name and others a display name, CalDAV
 * calendars get a read-only checkbox, and push status appears when quick-sync push is enabled or
 * the calendar is Exchange EWS. The save button hides the window and saves again; for Google
 * calendars it then creates or updates the remote calendar on a background thread.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.network.GoogleCalendarSync;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.IconsView;
import com.prilelia.desktop.view.SelectableImageView;
import com.prilelia.desktop.view.custom.BasePaneRows;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang.StringUtils;

public class CalendarSettingsController extends BasePaneRows implements Initializable {

    /**
     * Display name as it was when the form opened, so later edits can be compared against it to
     * decide whether a Google calendar needs uploading.
     */
    private String originalDisplayName;

    public CalendarSettingsController(LayoutContext context, Calendar calendar) {
        super(context.bundle);

        // Captured before any field listener can change the display name.
        originalDisplayName = calendar.getDisplayName();
        paneRows.addNodeAt(Utils.colorPickerWithColor(context.bundle.getString("color"),
                DialogUtils.toColor(calendar.getColorInt()), new ColorChangeListener(this, calendar, context)), null, 0);

        // name / textfield
        if (calendar.getCalendarType() == Calendar.CalendarType.LOCAL) {
            paneRows.addLabel(context.bundle.getString("name"));
            TextField textField = new TextField();
            textField.setText(calendar.getName());
            textField.focusedProperty().addListener((value, wasFocused, isFocused) -> {
                if (!isFocused) {
                    // A local name is trimmed to an empty string rather than null, so "  Work " is
                    // stored as "Work" and an all-blank entry as "".
                    calendar.setName(StringUtils.trimToEmpty(textField.getText()));
                    context.database.updateCalendar(calendar);
                }
            });
            paneRows.addNodeAt(textField, null, 0);
        } else {
            paneRows.addLabel(context.bundle.getString("displayas"));
            TextField textField = new TextField();
            textField.setText(calendar.getDisplayTitle());
            textField.focusedProperty().addListener((value, wasFocused, isFocused) -> {
                if (!isFocused) {
                    // Unlike the local name, a blank display name is stored as null.
                    calendar.setDisplayName(StringUtils.trimToNull(textField.getText()));
                    if (calendar.getCalendarType() == Calendar.CalendarType.GOOGLE) {
                        // Compares against the value at open, so editing and then reverting clears
                        // the flag. With an original of null: typing "Team" sets needsUpload to
                        // true, and clearing the field again (trimmed to null) sets it back to
                        // false.
                        calendar.setNeedsUpload(!StringUtils.equals(originalDisplayName, calendar.getDisplayName()));
                    }
                    context.database.updateCalendar(calendar);
                }
            });
            paneRows.addNodeAt(textField, null, 0);
        }

        // short name
        paneRows.addLabel(context.bundle.getString("shortnameforcalendarselectionbar"));
        TextField textField = new TextField();
        textField.setText(calendar.getCalbarName());
        textField.focusedProperty().addListener((value, wasFocused, isFocused) -> {
            if (!isFocused) {
                // Blank input clears the short name to null; the value is saved as soon as the
                // field loses focus.
                calendar.setCalbarName(StringUtils.trimToNull(textField.getText()));
                context.database.updateCalendar(calendar);
            }
        });
        paneRows.addNodeAt(textField, null, 0);

        // writable / checkbox
        if (calendar.getCalendarType() == Calendar.CalendarType.CALDAV) {
            paneRows.addSpacer(8);
            // The box is checked when the calendar is not writable. Checking sets READ access and
            // unchecking sets EDITOR. This is not written to the database here; it is saved only
            // by the save button's updateCalendar call.
            paneRows.addCheckBox(context.bundle.getString("readonlycalendar"),
                    () -> calendar.isWritable() ? false : true,
                    wasChecked -> { calendar.setAccesslevel(wasChecked ? Calendar.Accesslevel.READ : Calendar.Accesslevel.EDITOR); });
        }

        // icons
        paneRows.addLabel(context.bundle.getString("icon"));
        // The click callback deselects every icon and selects the clicked one. A null search
        // result clears the icon URL. The change is saved at once.
        ScrollPane scrollPane = new ScrollPane(new IconsView((selectedItem, searchResult, allItems) -> {
            // Deselect all
            for (SelectableImageView item : allItems) {
                item.setSelected(false);
            }

            // Select the item that was clicked.
            selectedItem.setSelected(true);

            if (searchResult == null) {
                calendar.setIconurl(null);
            } else {
                calendar.setIconurl(searchResult.getUrl());
            }
            context.database.updateCalendar(calendar);
        }, calendar.getIconurl()));
        // A fixed preferred height with ALWAYS vertical grow lets the icon list take any extra
        // height in the column.
        scrollPane.setPrefHeight(200);
        scrollPane.setFitToWidth(true);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        paneRows.addNodeAt(scrollPane, null, 0);

        // push connection status
        boolean pushTokenWasReceived = calendar.getChannelExpiration() != null &&
                calendar.getChannelExpiration().after(new Date())
                || calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS;
        // Push counts as configured only if quick sync (default on) and quick-sync push (default
        // off) are both enabled.
        boolean pushConfigured = PropertyUtils.getBooleanPropertyOrDefault("syncquicksync", true) && PropertyUtils.getBooleanPropertyOrDefault("syncquicksyncpush", false);
        if (pushConfigured || calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS) {
            paneRows.addLabel(context.bundle.getString("pushsyncconfigured") + ": " + (pushTokenWasReceived ? context.bundle.getString("yes") : context.bundle.getString("no")));
        }

        // save button
        Button button = new Button(context.bundle.getString("save"));
        button.setOnAction(event -> {
            button.getScene().getWindow().hide();
            // This save also persists changes that have no focus listener, such as the read-only
            // checkbox.
            context.database.updateCalendar(calendar);

            if (calendar.getCalendarType() == Calendar.CalendarType.GOOGLE) {
                Account account = context.database.getAccountOfCalendar(calendar);
                // The network calls run off the FX thread. An IOException is printed and reported
                // through DialogUtils.showError.
                new Thread(() -> {
                    try {
                        GoogleCalendarSync sync = new GoogleCalendarSync(context.database, new ConvertTranslations(), context.bundle);
                        // A calendar with no idurl is created on the account. Otherwise only
                        // updateCalendarColor is called.
                        if (calendar.getIdurl() == null) {
                            sync.createCalendar(account, calendar);
                        } else {
                            sync.updateCalendarColor(account, calendar);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        DialogUtils.showError(e);
                    }
                }).start();
            }
        });
        VBox.setMargin(button, new Insets(25, 0, 0, 0));
        paneRows.addNodeAt(button, null, 0);
    }

    /**
     * Left empty because the whole form is built in the constructor.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/vboxwithoutscrollpane.fxml";
    }
}
