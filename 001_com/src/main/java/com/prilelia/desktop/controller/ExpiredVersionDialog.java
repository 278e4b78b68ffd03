/*
 * Shows a blocking error alert saying the version has expired, with Close and Download update
 * buttons, then ends the JVM with status -1. ExpiryCheckTask posts it to the FX thread, which
 * showAndWait requires. All texts come from the resource bundle of the controller held by that
 * task, and the download path also uses the controller's program settings and the calendar pane's
 * window, so these must be set up first.
 */
package com.prilelia.desktop.controller;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Runnable that shows the version update dialog.
 */
final class ExpiredVersionDialog implements Runnable {

    /**
     * Expiry check task.
     */
    private ExpiryCheckTask checkTask;

    /**
     * Constructor that sets the expiry check task.
     *
     * @param checkTask Task.
     */
    ExpiredVersionDialog(final ExpiryCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(Controller.primaryStage);
        alert.setTitle(checkTask.controller.resourceBundle.getString("error"));
        alert.setHeaderText(checkTask.controller.resourceBundle.getString("versionexpired"));
        alert.setContentText(checkTask.controller.resourceBundle.getString("pleasedownloadupdate"));
        ButtonType buttonTypeDownloadUpdate = new ButtonType(checkTask.controller
                .resourceBundle.getString("downloadupdate"));
        alert.getButtonTypes().setAll(ButtonType.CLOSE, buttonTypeDownloadUpdate);
        Optional<ButtonType> result = alert.showAndWait();

        // Closing the alert without a button leaves the result empty, which skips the download and
        // goes straight to exit.
        if (result.isPresent()) {
            if (result.get() == buttonTypeDownloadUpdate) {
                UpdateManager.getInstance(checkTask.controller.createProgramSettings(),
                        checkTask.controller.calendarviewpane.getScene().getWindow())
                        .checkForUpdates(true, checkTask.controller.calendarviewpane.getScene().getWindow());


                // This second alert blocks until it is closed, which holds off the exit below
                // until the user dismisses it.
                Alert keepAlert = new Alert(Alert.AlertType.INFORMATION);
                keepAlert.initOwner(Controller.primaryStage);
                keepAlert.setTitle("");
                keepAlert.setHeaderText(checkTask.controller.resourceBundle
                        .getString("pleasewaitdownload"));

                keepAlert.showAndWait();
            }
        }

        // Reached after either button or an empty result, so the app ends once the dialog flow is
        // finished.
        System.exit(-1);
    }

}
