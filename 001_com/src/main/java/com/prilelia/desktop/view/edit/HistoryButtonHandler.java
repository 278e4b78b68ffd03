/*
 * Opens the history window on each button press. It loads history.fxml with the bundle and hands
 * its controller the category plus a listener that copies a chosen entry's text into the field.
 * The window is shown in a new 800 by 400 stage.
 */
package com.prilelia.desktop.view.edit;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

final class HistoryButtonHandler implements EventHandler<ActionEvent> {

    private HistoryButton owner;
    private ResourceBundle bundle;
    private int category;
    private TextField field;

    HistoryButtonHandler(HistoryButton box, ResourceBundle bundle, int category, TextField field) {
        this.owner = box;
        this.bundle = bundle;
        this.category = category;
        this.field = field;
    }

    @Override
    public final void handle(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/prilelia/desktop/controller/history.fxml"), bundle);
            Parent root = loader.load();
            HistoryController controller = loader.getController();
            // setCategory reads the injected list and label, so it must follow loader.load().
            controller.setCategory(this.category);

            controller.setHistoryListener(history -> field.setText(history.getText()));

            Stage stage = new Stage();
            stage.setTitle(bundle.getString("history"));
            stage.setScene(new Scene(root, 800, 400));
            stage.show();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
