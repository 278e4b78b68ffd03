/*
 * Drives the snooze dialog: show loads the FXML, passes data and the notifications to the
 * controller, and opens the stage. initialize builds one button per preset minute count, and
 * onCustomSnooze turns the typed amount and chosen unit into minutes. Both paths end in
 * snoozeForMinutes, which saves a snoozed reminder for every notification, hides the window and
 * runs the close callback.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.model.NotificationsManager;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.event.ActionEvent;

/**
 * Controller for FXML-file.
 */
public class SnoozeController implements Initializable {
    /**
     * Public so FXMLLoader can inject the matching controls by field name.
     */
    public AnchorPane anchorPaneEvent;
    public Pane panePresetButtons;
    public TextField tfCustomTime;
    public ComboBox<String> comboTimeType;
    public Button buttonCustomSnooze;

    private CalendarDataManager calendarData;
    private List<NotificationItem> notifications;
    private CalendarActionsManager actionsManager;
    private LayoutContext programSettings;
    private ResourceBundle bundle;
    private Runnable windowClosedListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for setNotification, which runs after loading and needs the bundle for the
        // notification views.
        bundle = resources;

        int[] presets = {1, 5, 10, 15, 20, 30, 60, 120};
        panePresetButtons.getChildren().clear();
        for (int p : presets) {
            // Durations are passed in milliseconds; the first character of the formatted text is
            // dropped for the label.
            Button b = new Button(ContactTextUtils.formatDuration(resources, p*60l*1000l).substring(1));
            b.setOnAction(event -> snoozeForMinutes(p));
            panePresetButtons.getChildren().add(b);
        }

        // The order minutes, hours, days must match the cases in onCustomSnooze.
        comboTimeType.setItems(new ObservableListWrapper<>(Arrays.asList(resources.getString("minutes"), resources.getString("hours"), resources.getString("days"))));

        // Only empty text disables the button; non-numeric text still reaches parseDouble and
        // throws NumberFormatException.
        buttonCustomSnooze.disableProperty().bind(tfCustomTime.textProperty().isEmpty());
    }

    private void snoozeForMinutes(int minutes) {
        for (NotificationItem notification : notifications) {
            NotificationsManager mgr = calendarData.notificationsManager;

            SnoozedReminder snoozed = new SnoozedReminder(notification);
            // The offset is computed in long; for example, 15 minutes gives now plus 900000 ms.
            snoozed.setFiredate(new Date(new Date().getTime() + minutes*60000L));
            Database.getInstance().save(snoozed);

            mgr.addReminder(notification, new ConvertTranslations());
            Logger.getGlobal().info("Snoozed SavedNotification for " + notification.intentPk + " for " + minutes + " minutes");

            mgr.changeNotifier.fireChanged(new NotificationsManager.ChangeType[]{NotificationsManager.ChangeType.OTHER});
        }
        // Runs once after all notifications, so an empty list hides the window without saving
        // anything.
        anchorPaneEvent.getScene().getWindow().hide();
        if (windowClosedListener != null) {
            windowClosedListener.run();
        }
    }

    public void setCalendarData(CalendarDataManager calendarData) {
        this.calendarData = calendarData;
    }

    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        this.actionsManager = actionsManager;
    }

    public void setProgramSettings(LayoutContext programSettings) {
        this.programSettings = programSettings;
    }

    /**
     * Needs calendarData, actionsManager, programSettings and the bundle already set, as show
     * arranges. One item is anchored directly; any other count, including zero, goes into a
     * horizontal equal-size layout.
     */
    public void setNotification(List<NotificationItem> notification) {
        this.notifications = notification;
        if (notifications.size() == 1) {
            Utils.addAnchored(anchorPaneEvent, new NotificationView(notification.get(0), calendarData, actionsManager, bundle, false, false, programSettings).buildView());
        } else {
            EqualSizesLayout layout = new EqualSizesLayout(Orientation.HORIZONTAL);
            Utils.addAnchored(anchorPaneEvent, layout);

            for (NotificationItem notificationItem : notification) {
                layout.getChildren().add(new NotificationView(notificationItem, calendarData, actionsManager, bundle, false, false, programSettings).buildView());
            }
        }
    }

    public void onCustomSnooze(ActionEvent actionEvent) {
        // With no unit selected the index is -1, no case matches and the value is taken as
        // minutes.
        int multiplier = 1;
        switch (comboTimeType.getSelectionModel().getSelectedIndex()) {
            case 0:
                multiplier = 1;
                break;
            case 1:
                multiplier = 60;
                break;
            case 2:
                multiplier = 60*24;
        }
        // For example, 1.5 with hours gives 90 minutes; the cast truncates, so 0.5 minutes becomes
        // 0.
        snoozeForMinutes((int)(Double.parseDouble(tfCustomTime.getText()) * multiplier));
    }

    public static void show(List<NotificationItem> notifications, CalendarDataManager calendarData, CalendarActionsManager actionsManager, ResourceBundle bundle, Window owner, Runnable closeCallback, LayoutContext programSettings) {
        try {
            FXMLLoader snoozeLoader = new FXMLLoader(SnoozeController.class.getResource("/com/prilelia/desktop/controller/snoozeview.fxml"), bundle);
            Region snooze = snoozeLoader.load();

            // The loader creates the controller and has already run initialize, so these setters
            // fill in the state that initialize did not need.
            SnoozeController snoozes = snoozeLoader.getController();
            snoozes.setCalendarData(calendarData);
            snoozes.setCalendarActionsManager(actionsManager);
            snoozes.setProgramSettings(programSettings);
            snoozes.setNotification(notifications);
            snoozes.setWindowClosedListener(closeCallback);

            Stage snoozeStage = new Stage();
            snoozeStage.setTitle(bundle.getString("snooze_title"));
            Scene scene = new Scene(snooze, snooze.getPrefWidth(), snooze.getPrefHeight());

            DialogUtils.styleScene(scene);

            snoozeStage.setScene(scene);
            // initOwner must be called before show, as JavaFX rejects it on a visible stage.
            snoozeStage.initOwner(owner);
            snoozeStage.show();
        } catch (IOException e) {
            // On a load failure the trace is printed and no window opens.
            e.printStackTrace();
        }
    }

    public void setWindowClosedListener(Runnable windowClosedListener) {
        this.windowClosedListener = windowClosedListener;
    }

    public Runnable getWindowClosedListener() {
        return windowClosedListener;
    }
}
