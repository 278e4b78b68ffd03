/*
 * Backs a one-button dialog: pressing it centers the stored window on the stored screen and then
 * closes the dialog. The caller must set both public fields before the button is pressed.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Screen;
import javafx.stage.Window;

public class CenterHereController implements Initializable {

    @FXML
    Button buttonCenter;

    public Screen screen;
    public Window window;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void onCenterHere(ActionEvent actionEvent) {
        DialogUtils.centerOnScreen(window, screen);
        buttonCenter.getScene().getWindow().hide();
    }
}
