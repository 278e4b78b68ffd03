/*
 * Sidebar view whose close check always asks the user: canBeClosed shows a modal warning about
 * discarding changes and reports the answer through the callback.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.foundation.ResultCallback;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public abstract class BasePaneRowsConfirmCancelSidebarView extends BasePaneRowsSidebarView {
    protected ResourceBundle resourceBundle;

    public BasePaneRowsConfirmCancelSidebarView(ResourceBundle resourceBundle) {
        super(resourceBundle);
        this.resourceBundle = resourceBundle;
    }

    @Override
    public void canBeClosed(ResultCallback<Boolean> resultCallback) {
        // show warning please confirm modal
        Alert alert = new Alert(AlertType.WARNING);
        // Requires the view to be in a scene attached to a window, since getScene() is
        // dereferenced here.
        alert.initOwner(vBoxEntries.getScene().getWindow());
        alert.setTitle(resourceBundle.getString("warning"));
        alert.setHeaderText(resourceBundle.getString("discardchanges"));

        ButtonType okButton = new ButtonType(resourceBundle.getString("cancel"), ButtonData.CANCEL_CLOSE);
        ButtonType cancelButton = new ButtonType(resourceBundle.getString("discard"), ButtonData.APPLY);

        var alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
        alertStage.setAlwaysOnTop(true);
        alertStage.toFront();

        alert.getButtonTypes().setAll(cancelButton, okButton);
        // showAndWait blocks until the dialog closes, so this must run on the JavaFX application
        // thread.
        Optional<ButtonType> result = alert.showAndWait();
        // Only the button labelled with the discard text, held in cancelButton, yields true. The
        // cancel-labelled button, or closing the dialog with no result, yields false.
        if (result.isPresent() && result.get() == cancelButton) {
            resultCallback.finished(true);
            return;
        }

        // default return
        resultCallback.finished(false);
    }
}
