/*
 * Refreshes the reminders window. Notification cleanup runs on the calling thread; then, on the FX
 * thread, the current list is read and each item is logged. On first use this loads
 * notificationslist.fxml, wires its controller with the Controller's data, stores the list
 * controller and the new stage back into Controller, and shows the popup. Later runs update the
 * existing list and show the popup only when there are items or showIfEmpty is set.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

final class ReminderRefreshTask implements Runnable {
    private Controller controller;
    private boolean showIfEmpty;

    ReminderRefreshTask(Controller controller, boolean showIfEmpty) {
        this.controller = controller;
        this.showIfEmpty = showIfEmpty;
    }
    @Override
    public final void run() {
        CalendarDataManager calendarData = controller.calendarData;
        calendarData.notificationsManager.cleanUpNotifications();

        boolean showEvenIfEmpty = showIfEmpty;

        Platform.runLater(() -> {
            List<NotificationItem> items = controller.calendarData.notificationsManager.getNotifications();
            items.forEach(item -> {
                Logger.getGlobal().info("Active notification for " + item.intentPk);
            });

            // A null stage marks the first run. The stage is assigned only after loading succeeds,
            // so a failed load is retried on the next run.
            if (controller.reminderStage == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("notificationslist.fxml"), controller.resourceBundle);
                try {
                    Region root = fxmlLoader.load();

                    controller.notificationList = fxmlLoader.getController();
                    controller.notificationList.setCalendarData(controller.calendarData);
                    controller.notificationList.setCalendarActionsManager(controller.calendarActionsManager);
                    controller.notificationList.setProgramSettings(controller.createProgramSettings());
                    controller.notificationList.setShowIfEmpty(showEvenIfEmpty);
                    controller.notificationList.setItemsToDisplay(items);

                    controller.reminderStage = new Stage();
                    controller.reminderStage.setTitle(controller.resourceBundle.getString("reminders"));
                    // The reminders window is owned by the main toolbar's window.
                    controller.reminderStage.initOwner(controller.toolbarMain.getScene().getWindow());
                    Scene scene = new Scene(root, root.getPrefWidth(), root.getPrefHeight());
                    DialogUtils.styleScene(scene);

                    controller.reminderStage.setScene(scene);

                    DialogUtils.showStage(controller.reminderStage);
                    controller.showReminderPopup();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                controller.notificationList.setShowIfEmpty(showEvenIfEmpty);
                controller.notificationList.setItemsToDisplay(items);

                // With zero items and showIfEmpty false, the list is updated but the popup is not
                // shown.
                if (items.size() > 0 || showEvenIfEmpty) {
                    controller.showReminderPopup();
                }
            }
        });
    }
}
